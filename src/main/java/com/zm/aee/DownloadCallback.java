/*
 * Handles one OkHttp download reply by writing the body into a local file at the resume offset and
 * reporting progress to an OnHttpListener. It does the same transfer as the inline callback in
 * AEEResManager.downloadFile, but with no retry or MD5 check. The creator supplies the bytes
 * already on disk and the full remote length, which fix the seek position and the percentage base.
 */
package com.zm.aee;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class DownloadCallback implements Callback {
    final AEEResManager.OnHttpListener listener;
    final String dstFilePath;
    final long downloadedLength;
    final long contentLength;
    final AEEResManager owner;

    DownloadCallback(AEEResManager owner,AEEResManager.OnHttpListener listener, String dstFilePath, long downloadedLength, long contentLength) {
        this.owner = owner;
        this.listener = listener;
        this.dstFilePath = dstFilePath;
        this.downloadedLength = downloadedLength;
        this.contentLength = contentLength;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(AEEResManager.TAG, "下载失败:" + e.getMessage());
        e.printStackTrace();
        // Transport failures report -100 at once, with no retry.
        listener.onDownloading(-100);
    }

    @Override
    public void onResponse(Call call, Response response) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        RandomAccessFile randomFile = null;
        try {
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            // 206 continues the file; 200 is the whole file, so it is written from the start
            final long from = response.code() == 206 ? downloadedLength : 0;
            is = response.body().byteStream();
            randomFile = new RandomAccessFile(dstFilePath, "rw");
            randomFile.seek(from); //跳过已下载的字节, 从后面开始读
            long sum = 0;
            while ((len = is.read(buf)) != -1) {
                randomFile.write(buf, 0, len);
                sum += len;
                // contentLength is the whole file size, so 2000 bytes resumed plus 1000 new of
                // 6000 reports 50.
                int progress = (int) ((from + sum) * 1.0f / contentLength * 100);
                Log.i(AEEResManager.TAG,"正在下载："+progress);
                listener.onDownloading(progress);
            }
            response.body().close();
            randomFile.close();
            Log.i(AEEResManager.TAG, "下载完成");
            listener.onDownloading(200);
        } catch (Exception e) {
            Log.e(AEEResManager.TAG, "下载失败1:" + e.getMessage());
            e.printStackTrace();
            // Any failure in the transfer, including a non-2xx status, ends with -200 and leaves
            // whatever bytes were already written in the file.
            listener.onDownloading(-200);
        } finally {
            try {
                if (is != null)
                    is.close();
                if (randomFile != null)
                    randomFile.close();
            } catch (IOException e) {
            }
        }
    }
}
