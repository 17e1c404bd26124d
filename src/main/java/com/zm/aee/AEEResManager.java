/*
 * Manages resource packages: it reports the local versions of the resource bundle and splash
 * images, fetches remote version text, downloads packages over HTTP with resume and optional MD5
 * checks, copies bundled files from the assets reszip folder to external storage, and extracts zip
 * archives. Before any request, downloads and version fetches poll network availability.
 * downloadFile blocks its caller while it waits for the network and the file size, then hands the
 * body transfer to an asynchronous OkHttp callback; it retries by calling itself with a smaller
 * retry count. Results reach callers as OnHttpListener codes and IProgress events.
 */
package com.zm.aee;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zm.download.NetworkUtil;
import com.evletix.mzsdk.MZSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared instance holds the Context used for assets access and one OkHttp client reused by
 * downloads and version fetches.
 */
public class AEEResManager {
    /**
     * Sub-folder name under the data folder where the splash version file V is read.
     */
    public static final String SPLASHDIR = "splash";
    /**
     * Also used by DownloadCallback so both classes log under one tag.
     */
    static final String TAG = "GB" + AEEResManager.class.getSimpleName();
    /**
     * Created by the first getInstance call; later calls return it and ignore the Context they
     * pass.
     */
    private static AEEResManager instance;
    /**
     * getContentLength builds its own client instead of using this one.
     */
    private final OkHttpClient okHttpClient;
    private Context context;

    private AEEResManager(Context context) {
        this.context = context;
        okHttpClient = new OkHttpClient();
    }

    /**
     * 下载文件
     *
     * @param srcFileUrl  完整的下载地址
     * @param dstFilePath 下载到本地的完整文件路径
     * @param md5         可以为空，文件md5
     * @param listener    下载线程回调
     * @param maxReTryNum 最大重试次数
     */
    private void downloadFile(final String srcFileUrl, final String dstFilePath, final String md5, final
    OnHttpListener listener, final int maxReTryNum) {
        // The length of an existing file counts as bytes already received and becomes the Range
        // start. For a missing file the count is zero and its parent folders are created first.
        File file = new File(dstFilePath);
        final long downloadedLength;//已下载内存
        if (file.exists()) {
            downloadedLength = file.length();
        } else {
            downloadedLength = 0;
            file.getParentFile().mkdirs();
        }
        Log.i(TAG, "已经下载大小:" + downloadedLength);
        // After a fixed 2 s pause, network is checked once per second; the counter fails only once
        // it is below zero, so failure comes after 31 one-second sleeps, reported as -100.
        int checkNetAvailableTime = 30;
        Log.i(TAG, "检测网络start");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (!NetworkUtil.checkNetworkAvailable(MZSDK.getInstance().getContext())) {
            if (checkNetAvailableTime < 0) {
                showToast();
                listener.onDownloading(-100);
                return;
            }
            checkNetAvailableTime--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "暂无网络1...");
        }
        Log.i(TAG, "检测网络end");
        //服务器未返回文件大小时，每2秒重试
        int checkServerTime = 30;
        // Only a reported length of 0 loops back here; every other path ends in a return.
        while (true) {
            final long fileLength = getContentLength(srcFileUrl);
            Log.i(TAG, "当前下载资源大小:" + fileLength);
            // 0 means getContentLength failed or got a non-2xx reply. checkServerTime drops by 2
            // per 2 s sleep, so from 30 there are 15 sleeps before the 16th zero reply fails with
            // -100.
            if (fileLength == 0) {
                if (checkServerTime <= 0) {
                    showToast();
                    listener.onDownloading(-100);
                    return;
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkServerTime -= 2;
            } else {
                // A local file as long as the remote one counts as complete. If an MD5 is given
                // and does not match, the file is deleted and downloadFile restarts with one fewer
                // retry, now from byte zero.
                if (fileLength == downloadedLength) {
                    //文件md5是否校验
                    if (!TextUtils.isEmpty(md5)) {
                        String fmd5 = AEEMd5.md5sum(dstFilePath);
                        if (!md5.equals(fmd5)) {
                            Log.e(TAG, "MD5不对重新下载！！！");
                            if (maxReTryNum > 0) {
                                Log.i(TAG, "开始重试：" + maxReTryNum);
                                file.delete();
                                downloadFile(srcFileUrl, dstFilePath, md5, listener, maxReTryNum - 1);
                            } else {
                                showToast();
                                listener.onDownloading(-100);
                            }
                            return;
                        }
                    }
                    listener.onDownloading(200);
                    return;
                }

                // A second network wait with the same 31-second budget runs just before the ranged
                // request.
                int checkNetAvailableTime2 = 30;
                while (!NetworkUtil.checkNetworkAvailable(MZSDK.getInstance().getContext())) {
                    if (checkNetAvailableTime2 < 0) {
                        showToast();
                        listener.onDownloading(-100);
                        return;
                    }
                    checkNetAvailableTime2--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "暂无网络2...");
                }

                //开始下载
                final Request req = new Request.Builder()
                        .addHeader("RANGE", "bytes=" + downloadedLength + "-")
                        .url(srcFileUrl)
                        .build();
                // The request asks for bytes from downloadedLength on, e.g. a 4096-byte partial
                // file sends bytes=4096-. It is enqueued and this method returns at once. Listener
                // calls and retries then run on OkHttp's callback thread, and each retry repeats
                // the network and length checks.
                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure retries with one fewer attempt. Once attempts reach
                        // zero it shows the toast and reports -100.
                        Log.e(TAG, "下载失败:" + e.getMessage());
                        e.printStackTrace();
                        if (maxReTryNum > 0) {
                            Log.i(TAG, "开始重试：" + maxReTryNum);
                            downloadFile(srcFileUrl, dstFilePath, md5, listener, maxReTryNum - 1);
                        } else {
                            showToast();
                            listener.onDownloading(-100);
                        }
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
                            // Mode rw keeps existing bytes, so data from a 206 reply lands after
                            // the partial file, while a 200 reply overwrites it from the start.
                            randomFile = new RandomAccessFile(dstFilePath, "rw");
                            randomFile.seek(from); //跳过已下载的字节, 从后面开始读
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                randomFile.write(buf, 0, len);
                                sum += len;
                                // fileLength is the full remote size from an unranged request, so
                                // progress covers the whole file: from 1000 bytes plus 500 new
                                // bytes of 3000 gives 50.
                                int progress = (int) ((from + sum) * 1.0f / fileLength * 100);
                                listener.onDownloading(progress);
                            }
                            response.body().close();
                            randomFile.close();
                            // An MD5 mismatch after a full write goes to the catch. A retry then
                            // finds the lengths equal, checks the MD5 again, deletes the file and
                            // starts over.
                            if (!TextUtils.isEmpty(md5) && !md5.equals(AEEMd5.md5sum(dstFilePath))) {
                                throw new IOException("MD5不对");
                            }
                            Log.i(TAG, "下载完成");
                            listener.onDownloading(200);
                        } catch (Exception e) {
                            Log.e(TAG, "下载失败1:" + e.getMessage());
                            e.printStackTrace();
                            if (maxReTryNum > 0) {
                                Log.i(TAG, "开始重试：" + maxReTryNum);
                                downloadFile(srcFileUrl, dstFilePath, md5, listener, maxReTryNum - 1);
                            } else {
                                showToast();
                                listener.onDownloading(-200);
                            }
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
                });
                return;
            }
        }

    }

    /**
     * 获取网络文件大小
     *
     * @param url 完整url
     * @return 网络文件大小
     */
    private long getContentLength(String url) {
        // Performs a full GET but only reads the length header before closing the body. OkHttp
        // gives -1 when the header is absent, and this method returns 0 for a non-2xx reply or an
        // IOException.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                long contentLength = response.body().contentLength();
                response.body().close();
                return contentLength;
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Lazily creates the single instance; there is no locking, so the first call should happen on
     * one thread.
     */
    public static AEEResManager getInstance(Context context) {
        if (instance == null) {
            instance = new AEEResManager(context);
        }
        return instance;
    }

    /**
     * Sums the uncompressed sizes listed in the archive directory, for use as the progress base in
     * unZip; any IOException makes the total 0.
     */
    private static long getZipSize(String zippath) {
        long allcontent = 0;
        try {
            ZipFile zf = new ZipFile(zippath);
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                allcontent += entry.getSize();
            }
            zf.close();
        } catch (IOException e) {
            allcontent = 0;
        }
        return allcontent;
    }

    //给assets提供的接口
    public String cpAssetsToSd(String fileName) {
        // Copies assets reszip/fileName into the data folder under external storage, creating
        // folders and overwriting any existing file. It returns the absolute path, or an empty
        // string on any exception.
        try {
            File outfile = new File(Environment.getExternalStorageDirectory(), "/zmaee/data/qyhjfkb/" + fileName);
            if (!outfile.exists()) {
                outfile.getParentFile().mkdirs();
                outfile.createNewFile();
            }
            InputStream is = context.getAssets().open("reszip/" + fileName);
            FileOutputStream fos = new FileOutputStream(outfile);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            is.close();
            fos.close();
            return outfile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Blocking call that must run off the main thread, since it sleeps and executes a synchronous
     * request. It returns "-1" if the network never appears and an empty string once retries run
     * out. Any other response body is returned whatever its status code. With reconnectTime 5
     * there are up to six attempts, each repeating the pause and network wait.
     */
    public String fetchVersion(String url, final int reconnectTime) {
        Request req = new Request.Builder().url(url).build();
        String body;
        int checkNetAvailableTime = 30;
        Log.i(TAG, "检测网络start");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (!NetworkUtil.checkNetworkAvailable(MZSDK.getInstance().getContext())) {
            if (checkNetAvailableTime < 0) {
                showToast();
                return "-1";
            }
            checkNetAvailableTime--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "暂无网络1...");
        }
        try {
            Response response = okHttpClient.newCall(req).execute();
            body = response.body().string();
            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "异常=" + e.getMessage());
            if (reconnectTime > 0) {
                Log.i(TAG, "重试time=" + (reconnectTime - 1));
                return fetchVersion(url, reconnectTime - 1);
            } else {
                body = "";
            }
        }
        return body;
    }

    //获取assets中资源组合包res
    public String getAssetsResFileName() {
        // Returns the first asset name with the res_ prefix in listing order, or an empty string
        // if there is none or listing fails.
        try {
            String[] listPath = context.getAssets().list("reszip");
            for (int i = 0; i < listPath.length; i++) {
                if (listPath[i].startsWith("res_")) {
                    return listPath[i];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    //获取当前res资源组合版本
    public String getCurrResVersion() {
        // Prefers the extracted cfg.zobj file. A first line longer than 10 characters loses its
        // first 8 characters and its last one, so a 12-character line yields its characters 8 to
        // 10; a shorter or empty line yields an empty string.
        String tmpv = "";
        File file = new File(Environment.getExternalStorageDirectory(), "/zmaee/data/qyhjfkb/res/cfg.zobj");
        if (file.exists() && file.isFile()) {
            try {
                if (file.length() != 0) {
                    InputStream inputStream = new FileInputStream(file);
                    InputStreamReader streamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(streamReader);
                    tmpv = reader.readLine();
                    Log.i(TAG, "从文件读取tmpv=" + tmpv);
                    if (!TextUtils.isEmpty(tmpv) &&
                            (tmpv.length() > 10))
                        tmpv = tmpv.substring(8, tmpv.length() - 1);
                    else
                        tmpv = "";
                    reader.close();
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "res文件还没解压到sd卡");
            // Before extraction the version comes from the asset name: res_1.2.3.cs.zip minus 4
            // leading and 7 trailing characters gives 1.2.3. Unlike getAssetsResFileName, the last
            // matching name wins.
            try {
                String[] list = context.getAssets().list("reszip");
                for (int i = 0; i < list.length; i++) {
                    if (list[i].startsWith("res_")) {
                        // 去掉前缀"res_"和后缀".cs.zip"
                        tmpv = list[i].substring(4, list[i].length() - 7);
                    }
                }
                if (TextUtils.isEmpty(tmpv))
                    Log.e(TAG, "assets中没有检测到res_x.x.x.cs.zip 资源文件");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "当前version=" + tmpv);
        return tmpv;
    }

    /**
     * 获取当前splash版本
     *
     * @return
     */
    public String getCurrSplashImgVersion() {
        // Returns the first line of the splash V file as is, or an empty string when the file is
        // missing, empty or unreadable.
        String tmpv = "";
        File file = new File(Environment.getExternalStorageDirectory(), "/zmaee/data/qyhjfkb/" + SPLASHDIR + "/" + "V");
        if (file.exists() && file.isFile()) {
            try {
                if (file.length() != 0) {
                    InputStream inputStream = new FileInputStream(file);
                    InputStreamReader streamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(streamReader);
                    tmpv = reader.readLine();
                    reader.close();
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "当前spversion=" + tmpv);
        return tmpv;
    }

    //如下载服务器有资源更新提供的接口
    public void getHttpAssets(String fileName, OnHttpListener listener) {
        // An empty md5 skips every checksum step in downloadFile.
        getHttpAssets(fileName, "", listener);
    }

    public void getHttpAssets(String fileName, String md5, OnHttpListener listener) {
        // Defaults to five retries.
        getHttpAssets(fileName, md5, listener, 5);
    }

    public void getHttpAssets(String fileName, String md5, OnHttpListener listener, int retryTime) {
        // The local path mirrors the remote name under the data folder. The call blocks during
        // downloadFile's network and size waits, so it must not run on the main thread.
        String filePath = Environment.getExternalStorageDirectory() + "/zmaee/data/qyhjfkb/" + fileName;
        downloadFile("http://res-host.example/qyhjfkb/update/" + fileName, filePath, md5, listener, retryTime);
    }

    //splashImgs服务器获取版本号
    public String getHttpSplashImgsVer(String newver) {
        // The remote version file name is sinew, then newver, then Ver.txt, in the update folder;
        // fetchVersion gets five retries.
        String url = "http://res-host.example/qyhjfkb/update/" + "sinew" + newver + "Ver.txt";
        return fetchVersion(url, 5);
    }

    /**
     * 如下载服务器有资源更新提供的接口
     *
     * @param child    splashXXX
     * @param md5
     * @param listener
     */
    public void getHttpSplashimg(String child, String md5, OnHttpListener listener) {
        // child names both the remote file and its path under the data folder, with five retries.
        String filePath = Environment.getExternalStorageDirectory() + "/zmaee/data/qyhjfkb/" + child;
        downloadFile("http://res-host.example/qyhjfkb/update/" + child, filePath, md5, listener, 5);
    }

    //服务器获取版本号
    public String getHttpAssetsVer(String newtype) {
        // Same as the splash version fetch but with the name new, then newtype, then Ver.txt.
        String url = "http://res-host.example/qyhjfkb/update/" + "new" + newtype + "Ver.txt";
        return fetchVersion(url, 5);
    }


    public void getLocalAssets(String fileName) {
        try {
            // Like cpAssetsToSd but creates no folders and returns nothing; a missing parent
            // folder makes the copy fail with only a printed stack trace.
            File outfile = new File(Environment.getExternalStorageDirectory(), "/zmaee/data/qyhjfkb/" + fileName);
            InputStream is = context.getAssets().open("reszip/" + fileName);
            FileOutputStream fos = new FileOutputStream(outfile);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            is.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasLocalAssets(String checkfName) {
        try {
            // Compares asset names exactly against the trimmed argument; a listing failure returns
            // false.
            String[] listPath = context.getAssets().list("reszip");
            for (int i = 0; i < listPath.length; i++) {
                if (listPath[i].equals(checkfName.trim()))
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * 解压文件
     *
     * @param zobj
     * @param upzipfile
     * @param iProgress
     */
    public void unZip(String zobj, String upzipfile, IProgress iProgress) {
        // A missing archive is reported through onError before any size scan or stream is opened.
        final File file = new File(zobj);
        if (!file.exists()) {
            iProgress.onError("zip不存在 " + zobj);
            return;
        }
        // Total uncompressed size, the divisor for the cumulative percentage below.
        final long zipSize = getZipSize(zobj);
        ZipInputStream zipIm = null;
        try {
            zipIm = new ZipInputStream(new FileInputStream(zobj));
            // A stream reporting nothing available is treated as a broken archive before any entry
            // is read.
            if (zipIm == null || zipIm.available() == 0) {
                iProgress.onError("zip错误");
                return;
            }
            //开始解压
            Log.i(TAG, "开始解压");
            ZipEntry zipEntry = null;
            File zipFile = null;
            long allsize = 0;
            final File baseDir = new File(upzipfile + File.separator);
            while ((zipEntry = zipIm.getNextEntry()) != null) {
                String zipName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Directory entry names end with a slash, which is stripped before the folder
                    // is built.
                    String dirName = zipName.substring(0, zipName.length() - 1);
                    String path = upzipfile + File.separator + dirName;
                    File dir = new File(path);
                    // An entry whose resolved path falls outside the target folder aborts the
                    // whole extraction through the catch. Files written before it stay on disk.
                    if (!isInsideDir(baseDir, dir)) {
                        throw new IOException("zip条目路径非法 " + zipName);
                    }
                    dir.mkdirs();
                    continue;
                }
                zipFile = new File(upzipfile + "/" + zipName);
                if (!isInsideDir(baseDir, zipFile)) {
                    throw new IOException("zip条目路径非法 " + zipName);
                }
                if (!zipFile.exists()) {//解压文件夹
                    zipFile.getParentFile().mkdirs();
                    zipFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(zipFile);
                int len = 0;
                byte[] buf = new byte[1024];
                while ((len = zipIm.read(buf)) != -1) {
                    allsize += len;
                    // allsize accumulates across all entries, so 512 bytes written of a 2048-byte
                    // total reports 25 whatever entry is current.
                    int p = (int) ((allsize * 100) / zipSize);
                    iProgress.onProgress(p);
                    fos.write(buf, 0, len);
                    fos.flush();
                }
                fos.close();
            }
            Log.i(TAG, "解压完成...");
            // Reached only after every entry has been written.
            iProgress.onDone();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "解压异常=" + e.getMessage());
            iProgress.onError(e.getMessage());
        } finally {
            try {
                if (zipIm != null)
                    zipIm.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Canonical paths resolve dot-dot segments and symbolic links. Appending the separator stops a
     * base of /a/b from matching /a/bc, and the base folder itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    //解压回调
    public interface IProgress {
        /**
         * Receives the exception message or a short description when the archive is missing,
         * unreadable, holds an out-of-folder entry or an I/O step throws.
         */
        void onError(String msg);

        void onDone();

        /**
         * 解压进度（百分比）
         *
         * @param percent
         */
        void onProgress(int percent);
    }

    //下载线程回调
    public interface OnHttpListener {
        /**
         * Values 0 to 100 are progress, 200 means finished and verified, -100 means network,
         * server-size or transport failure, and -200 means the transfer failed after retries.
         */
        void onDownloading(int percent);
    }

    /**
     * Posts to the main thread through the SDK because the download and fetch paths call this from
     * worker threads.
     */
    public void showToast() {
        MZSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MZSDK.getInstance().getContext(), "下载失败，请检查网络！", Toast.LENGTH_LONG).show();
            }
        });
    }
}
