/*
 * Forwards download requests, stop requests and status queries for a URL to the download backends,
 * keyed by the URL string. AddDownload hands work to AEEDownloadThread. AddDownloadEx,
 * StopDownload and GetDownloadStatus all go through the AEEDownloadTasksMgr singleton.
 */
package com.zm.download;

import android.content.Context;
import android.util.Log;

public class AEEDownloadManager
{
    private static AEEDownloadManager m_instance = null;
    private Context mCtx = null;
    private AEEDownloadManager(Context mCtx)
    {
        this.mCtx = mCtx;
    }
    /**
     * Lazily creates the single instance. Only the Context from the first call is kept, and later
     * arguments are ignored.
     */
    public static AEEDownloadManager GetInstance(Context mCtx)
    {
        if (AEEDownloadManager.m_instance == null)
        {
            AEEDownloadManager.m_instance = new AEEDownloadManager(mCtx);
        }
        return AEEDownloadManager.m_instance;
    }

    public void AddDownload(String url, String saveDir, String dispTitle, String saveas, int stateNotify, String completetip)
    {
        AEEDownloadThread.GetInstance(mCtx).addDownloadTask(url, saveDir, dispTitle, saveas, stateNotify, completetip);
        Log.i("aee", "AddDownload url:" + url);
    }

    public void AddDownloadEx(String url, String saveDir, String dispTitle, String saveas, int notify ,String completetip, int completeremove)
    {
        AEEDownloadTasksMgr.GetInstance(mCtx).StartDownload(url, saveDir, dispTitle, saveas, notify,completetip, completeremove);
        Log.i("aee", "AddDownload url:" + url);
    }

    public void StopDownload(String url)
    {
        AEEDownloadTasksMgr.GetInstance(mCtx).StopDownload(url);
    }

    public void PauseDownload(String url)
    {
    }

    /**
     * Returns the "state|percent" string built by the tasks manager.
     */
    public String GetDownloadStatus(String url)
    {
        return AEEDownloadTasksMgr.GetInstance(mCtx).QueryDownloadStatus(url);
    }

}
