/*
 * Runs each download on its own thread, which fetches a URL over HTTP into "<path>_tmp", resumes
 * from the temp file's length with a Range header, and finally renames the file into place. The
 * manager keeps a list of tasks keyed by URL, guarded by mMutex for start, query and removal.
 * Stopping and completion both post message 0 to a main-looper Handler, which removes the task on
 * the main thread. A task first asks for the content length, then opens a ranged request, follows
 * one Location header by hand, and retries timeouts.
 */
package com.zm.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class AEEDownloadTasksMgr {
    private static AEEDownloadTasksMgr mInstance = null;
    private Context mCtx = null;
    /**
     * Lock for m_download_list in StartDownload, QueryDownloadStatus and RemoveTask.
     */
    private Object mMutex = new Object();
    private ArrayList<AEEDownloadTask> m_download_list = null;
    /**
     * Bound to the main looper, so list removals requested from worker threads run later on the UI
     * thread.
     */
    private Handler mTaskHandler = null;
    /**
     * Only the Context from the first call is kept.
     */
    public static AEEDownloadTasksMgr GetInstance(Context mCtx) {
        if (mInstance == null) {
            mInstance = new AEEDownloadTasksMgr(mCtx);
        }
        return mInstance;
    }

    private int GetTotalbyte(DefaultHttpClient httpClient, String url)
            throws Exception {
        // Spaces are the only characters escaped before the request is built.
        url = url.replaceAll(" ", "%20");
        HttpGet httpget = new HttpGet(url);
        httpClient.setRedirectHandler(new AppooleRedirectHandler());
        HttpResponse httpresponse = httpClient.execute(httpget);

        Header header = httpresponse.getLastHeader("Location");
        if (header != null) {
            String newurl = header.getValue().contains("://") ? header.getValue() : "http://" + header.getValue();
            newurl = newurl.replaceAll(" ", "%20");
            httpget.abort();
            httpget = new HttpGet(newurl);
            httpresponse = httpClient.execute(httpget);
        }
        int totalBytes = 0;
        header = httpresponse.getLastHeader("Content-Length");
        if (header != null) {
            totalBytes = Integer.parseInt(header.getValue());
        }
        // only the headers are wanted: this gives the pooled connection back
        httpget.abort();
        return totalBytes;
    }

    /**
     * Opens the ranged request and returns the body stream, or null unless the status is 200 or
     * 206. On a 200, truncating the file also moves its pointer back to 0, so writing restarts at
     * the beginning.
     */
    private InputStream ExcuteDownload(DefaultHttpClient httpClient,
                                       String url, String range, RandomAccessFile file) throws Exception {
        InputStream input = null;
        url = url.replaceAll(" ", "%20");
        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=GBK");
        httpget.addHeader("Range", range);
        httpClient.getParams().setParameter("http.protocol.content-charset", "GBK");
        httpClient.setRedirectHandler(new AppooleRedirectHandler());
        HttpResponse httpresponse = httpClient.execute(httpget);

        Header header = httpresponse.getLastHeader("Location");
        if (header != null) {
            String newurl = header.getValue().contains("://") ? header.getValue() : "http://" + header.getValue();
            newurl = newurl.replaceAll(" ", "%20");

            httpget.abort();
            httpget = new HttpGet(newurl);
            // Only the Range header is carried over to the redirected request; the Content-Type
            // header is not.
            httpget.addHeader("Range", range);
            httpresponse = httpClient.execute(httpget);
        }

        int statusCode = httpresponse.getStatusLine().getStatusCode();
        if (statusCode == 200 || statusCode == 206) {
            if (statusCode == 200 && file.length() > 0) {
                // the server ignored the range and sends the whole file
                file.setLength(0);
            }
            HttpEntity entity = httpresponse.getEntity();
            if (entity != null) {
                input = entity.getContent();
            }
        }
        return input;
    }

    /**
     * Builds an open-ended range from the current file length, so a 1,000-byte temp file gives
     * "bytes=1000-". It also seeks to the end so received bytes are appended. If length or seek
     * throws, the trace is printed and the string built so far is returned.
     */
    private String GetRequestRange(RandomAccessFile file) {
        StringBuilder builder = new StringBuilder();
        builder.append("bytes=");
        try {
            builder.append(file.length()).append("-");
            file.seek(file.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Message 0 carries a URL in obj and removes that task; both StopDownload and a finished task
     * send it.
     */
    private AEEDownloadTasksMgr(Context mCtx) {
        m_download_list = new ArrayList<AEEDownloadTask>();
        this.mCtx = mCtx;
        mTaskHandler = new Handler(mCtx.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        String url = (String) msg.obj;
                        RemoveTask(url);
                        break;
                }
            }
        };
    }

    /**
     * Linear scan by exact URL equality that returns the first match, or null when none is found.
     */
    private AEEDownloadTask GetTask(String url) {
        for (int i = 0; i < m_download_list.size(); i++) {
            AEEDownloadTask task = m_download_list.get(i);
            if (task.GetUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    private boolean DownloadTaskIsExsit(String url) {
        for (int i = 0; i < m_download_list.size(); i++) {
            AEEDownloadTask task = m_download_list.get(i);
            if (task.GetUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the task at once but leaves the list removal to the handler, so QueryDownloadStatus
     * still finds the task until the main thread handles the message. Unknown URLs are ignored.
     */
    public void StopDownload(String url) {
        AEEDownloadTask task = GetTask(url);
        if (task != null) {
            task.Stop();
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = url;
            GetTaskHandler().sendMessage(msg);
        }
    }

    public Handler GetTaskHandler() {
        return mTaskHandler;
    }

    /**
     * A URL is started only once. A later call for a known URL does nothing unless that task is in
     * the error state; then Restart resets its state to -1, so its still-looping thread calls
     * RunDownload again. completetip is stored only when it is longer than one character.
     */
    public void StartDownload(String url, String saveDir, String dispTitle,
                              String saveas, int state_notify, String completetip, int completeremove) {
        synchronized (this.mMutex) {
            AEEDownloadTask task = GetTask(url);
            if (task == null) {
                task = new AEEDownloadTask(url, saveDir, dispTitle, saveas,
                        state_notify);
                if (task != null) {
                    if (completetip != null && completetip.length() > 1) {
                        task.setCompletetip(completetip);
                    }
                    task.SetCompleteRemove(completeremove);
                    // The thread is started before the task is listed, but both happen while
                    // holding the mutex, so a concurrent query cannot miss the task.
                    task.Start();
                    m_download_list.add(task);
                }
            } else {
                if (task.getStatus() == AEEDownloadTask.DOWNLOAD_CODE_ERROR) {
                    task.Restart();
                }
            }
        }
    }

    /**
     * For example, "1|42" means downloading at 42 percent. An unknown URL, including one already
     * removed after completion, gives "0|0", and a task whose worker has not begun yet can read
     * "-1|-1".
     */
    public String QueryDownloadStatus(String url) {
        synchronized (this.mMutex) {
            AEEDownloadTask task = GetTask(url);
            if (task != null) {
                return task.getStatus() + "|" + task.getPercent();
            }
            return "0|0";
        }
    }

    /**
     * Stops the task before removing the first matching entry; calling Stop again on an already
     * stopped task only resets the same flags.
     */
    public void RemoveTask(String url) {
        synchronized (this.mMutex) {
            for (int i = 0; i < m_download_list.size(); i++) {
                if (m_download_list.get(i).GetUrl().equals(url)) {
                    Log.i("aee", "RemoveTask :" + url);
                    AEEDownloadTask task = m_download_list.get(i);
                    task.Stop();
                    m_download_list.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * One thread per URL. mDownloadState is -1 before an attempt, 1 while downloading and 2 after
     * a failure, and run() starts RunDownload only when it sees -1.
     */
    private class AEEDownloadTask extends Thread {
        private final static int DOWNLOAD_CODE_DOWNLOADING = 1;
        private final static int DOWNLOAD_CODE_ERROR = 2;

        private String m_save_dir = null;
        private String m_disp_title = null;
        private String m_url = null;
        private String m_saveas = null;
        private String m_completeTip = null;

        private int m_current_bytes;
        private int m_total_bytes;
        private int m_retry_times;

        private float m_init_percent = 0;

        /**
         * Applies to timeouts. It is reset to 0 after every chunk written, so it limits
         * consecutive failures without progress.
         */
        private final int MAX_RETRY_TIMES = 5;
        /**
         * Stays -1 until the first attempt computes a percentage.
         */
        private int m_complete_percent = -1;
        private volatile int mDownloadState = -1;
        private volatile boolean mStarted = false;
        private volatile boolean m_restart = false;
        /**
         * When false, the first attempt deletes an existing temp file instead of resuming from it.
         */
        private volatile boolean mCotinueDownload = true;
        /**
         * Checked after each read, so a cancel takes effect within one 20 KB chunk.
         */
        private volatile boolean mCanceled = false;
        /**
         * 1 means completion posts a removal message to the manager.
         */
        private int mCompleteRemoveTask = 1;

        private String m_download_path;

        private boolean m_bComplete;

        /**
         * Creates the save directory eagerly. Paths are joined by plain concatenation, so saveDir
         * must end with "/" for the file to land inside it.
         */
        public AEEDownloadTask(String url, String saveDir, String dispTitle,
                               String saveas, int notify) {
            super();
            this.m_save_dir = saveDir;
            this.m_disp_title = dispTitle;
            this.m_url = url;
            this.m_saveas = saveas;

            CreateDownloadFolder(m_save_dir);
            m_download_path = m_save_dir + GetFileName();
            m_bComplete = false;
        }

        private void CreateDownloadFolder(String saveDir) {
            Log.i("aee", "CreateDownloadFolder  begin" + saveDir);
            File exsit_file = new File(saveDir);
            if (!exsit_file.exists()) {
                exsit_file.mkdirs();
            }
        }

        /**
         * Renames the downloaded file to m_saveas in the same directory. For a ".pkg" name in a
         * directory containing "update/", it also deletes a version file; for example, saveDir
         * "/data/x/update/" with saveas "game.pkg" deletes "/data/x/game/version.dat".
         */
        private void saveAs() {
            if (m_saveas == null || m_saveas.length() <= 0) {
                return;
            }

            String srcPath = m_save_dir + GetFileName();
            String targetPath = m_save_dir + m_saveas;
            AEEFileUtil.Rename(srcPath, targetPath);

            int pos = m_saveas.lastIndexOf(".pkg");
            if (pos > 0) {
                String strline = m_saveas.substring(0, pos);
                int pos2 = m_save_dir.lastIndexOf("update/");
                if (pos2 > 0) {
                    String remove_file_name = m_save_dir.substring(0, pos2) + strline + "/version.dat";
                    Log.i("aee", "saveAs del  " + remove_file_name);
                    File file = new File(remove_file_name);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }
        }


        /**
         * Any previous file at the final path is deleted before the temp file takes its name, and
         * only then is saveAs applied.
         */
        private void OnDownloadFinish() {
            AEEFileUtil.Delete(GetDownloadPath());
            AEEFileUtil.Rename(GetDownloadPath() + "_tmp", GetDownloadPath());
            saveAs();
            m_bComplete = true;
        }

        /**
         * Each pass of the loop is one attempt: read the total size, open the temp file, request
         * from its current length, then append 20 KB chunks with a 50 ms sleep after each. Connect
         * and socket timeouts count toward MAX_RETRY_TIMES and loop again. Any other exception
         * sets the error state, and below 100 percent it also ends the loop. Returns whether the
         * byte count reached the reported total.
         */
        private synchronized boolean RunDownload() {
            DefaultHttpClient httpclient;
            String range;
            InputStream input;
            byte[] buffer;
            int len;

            m_retry_times = 0;
            m_restart = false;
            while (m_retry_times < MAX_RETRY_TIMES && !m_restart) {
                input = null;
                RandomAccessFile outputfile = null;
                httpclient = HttpClientFactory.getThreadSafeClient();
                try {
                    m_total_bytes = GetTotalbyte(httpclient, GetUrl());
                    httpclient.getConnectionManager()
                            .closeExpiredConnections();
                    mDownloadState = DOWNLOAD_CODE_DOWNLOADING;
                    // Only the first attempt may discard old data; retries always resume.
                    if (m_retry_times == 0) {
                        File file = new File(GetDownloadPath() + "_tmp");
                        if (file.exists() && !mCotinueDownload) {
                            file.delete();
                        }
                    }
                    outputfile = new RandomAccessFile(
                            GetDownloadPath() + "_tmp", "rw");
                    // The existing temp length is the resume point.
                    m_current_bytes = (int) outputfile.length();
                    range = GetRequestRange(outputfile);
                    if (range == null) {
                        if (outputfile != null) {
                            outputfile.close();
                            outputfile = null;
                        }
                        return false;
                    }
                    input = ExcuteDownload(httpclient, GetUrl(), range, outputfile);
                    // Read again because a 200 response may have just truncated the file to 0.
                    m_current_bytes = (int) outputfile.length();
                    Log.i("aee", "ExcuteDownload  " + GetUrl());

                    if (m_total_bytes > 0) {
                        // The integer division happens before the value becomes a float; for
                        // example, 1,500 of 4,000 bytes gives 37.
                        m_init_percent = outputfile.length() * 100 / m_total_bytes;
                    }

                    m_complete_percent = (int) m_init_percent;
                    buffer = new byte[20480];
                    while ((len = input.read(buffer)) != -1) {
                        if (mCanceled) {
                            Log.i("aee", "Cancel RunDownload:" + m_url);
                            // Forcing the retry count to the limit makes the while condition end
                            // the loop after cleanup; the chunk just read is not written.
                            m_retry_times = MAX_RETRY_TIMES;
                            break;
                        }
                        m_current_bytes += len;
                        outputfile.write(buffer, 0, len);
                        m_retry_times = 0;

                        if (m_total_bytes > 0) {
                            m_complete_percent = (int) (outputfile.length()
                                    * 100 / m_total_bytes);
                        }
                        // An interruption here lands in the generic Exception handler.
                        sleep(50);
                    }
                } catch (ConnectTimeoutException cte) {
                    m_retry_times++;
                    if (m_retry_times >= MAX_RETRY_TIMES) {
                        mDownloadState = DOWNLOAD_CODE_ERROR;
                        Log.i("aee", "mDownloadState  1  :" + mDownloadState);
                    }
                } catch (SocketTimeoutException ste) {
                    m_retry_times++;
                    if (m_retry_times >= MAX_RETRY_TIMES) {
                        mDownloadState = DOWNLOAD_CODE_ERROR;
                        Log.i("aee", "mDownloadState  2  :" + mDownloadState);
                    }
                } catch (Exception e) {
                    if (m_init_percent < 100) {
                        e.printStackTrace();
                        m_retry_times = MAX_RETRY_TIMES;
                        if (httpclient != null) {
                            httpclient.getConnectionManager()
                                    .closeExpiredConnections();
                        }
                    }
                    mDownloadState = DOWNLOAD_CODE_ERROR;
                    Log.i("aee", "mDownloadState  3  :" + mDownloadState);

                }

                // When no Content-Length arrives, m_total_bytes is 0, so any pass that ends
                // without the error state counts as complete.
                if (mDownloadState != DOWNLOAD_CODE_ERROR && m_current_bytes >= m_total_bytes) {
                    OnDownloadFinish();
                    // The manager's RemoveTask calls Stop, which clears mStarted and lets run()
                    // exit.
                    if (mCompleteRemoveTask == 1) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = m_url;
                        AEEDownloadTasksMgr.this.GetTaskHandler().sendMessage(
                                msg);
                        Log.i("aee", "mCompleteRemoveTask ");
                    }
                }
                try {
                    if (outputfile != null) {
                        outputfile.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (httpclient != null) {
                    httpclient.getConnectionManager()
                            .closeExpiredConnections();
                }

                // Ends the loop after a finished transfer; otherwise the while condition decides
                // whether another attempt follows.
                if (m_retry_times > MAX_RETRY_TIMES
                        || m_current_bytes >= m_total_bytes) {
                    break;
                }
            }
            return m_current_bytes >= m_total_bytes;
        }

        public String GetUrl() {
            return m_url;
        }

        public String GetSaveDir() {
            return m_save_dir;
        }

        public String GetTitle() {
            return m_disp_title;
        }

        public String GetFileName() {
            return m_url.substring(m_url.lastIndexOf("/") + 1, m_url.length());
        }

        public String GetSaveas() {
            return m_saveas;
        }

        public int IsNotify() {
            return 0;
        }

        public boolean IsComplete() {
            return m_bComplete;
        }

        public String GetDownloadPath() {
            return m_download_path;
        }

        public int getStatus() {
            return mDownloadState;
        }

        public void SetCompleteRemove(int completeRemoveTask) {
            mCompleteRemoveTask = completeRemoveTask;
        }

        /**
         * Polls continuously while mStarted is set. After an attempt the state is 1 or 2, so the
         * loop idles until Stop clears mStarted or Restart sets the state back to -1.
         */
        @Override
        public void run() {
            while (mStarted) {
                if (mDownloadState == -1) {
                    mDownloadState = DOWNLOAD_CODE_DOWNLOADING;
                    RunDownload();
                }

            }
        }

        /**
         * mStarted must be set before start() so run() enters its loop.
         */
        public void Start() {
            mStarted = true;
            m_retry_times = 0;
            start();
        }

        /**
         * mStarted is left unchanged, so this only has an effect while the thread has not been
         * stopped. RunDownload clears m_restart when it begins, so the flag ends only an attempt
         * already in progress.
         */
        public void Restart() {
            m_restart = true;
            mDownloadState = -1;
            m_retry_times = 0;
            mCotinueDownload = true;
            mCanceled = false;

            Log.i("aee", "AEEDownloadTask restart:" + m_url);
        }

        /**
         * Clearing mStarted ends run() once RunDownload returns, and mCanceled makes an active
         * read loop quit at its next chunk.
         */
        public void Stop() {
            mStarted = false;
            mCanceled = true;
        }

        public int getPercent() {
            return m_complete_percent;
        }

        public void setCompletetip(String completetip) {
            m_completeTip = completetip;
        }

        public String getCompletetip() {
            return m_completeTip;
        }
    }
}
