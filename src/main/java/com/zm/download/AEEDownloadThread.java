/*
 * Queues file downloads and runs them one at a time on a single background thread, resuming
 * interrupted transfers with HTTP Range requests. addDownloadTask rejects a URL or save-as name
 * already queued, appends a request and starts the thread on the first call. run() takes the head
 * of the list whenever the status is idle and hands it to RunDownload. RunDownload asks the server
 * for the size and streams the body into a "<path>_tmp" file, retrying on timeouts. On success the
 * inner request renames the file, applies the save-as name, writes an MD5 of the URL for apks and
 * opens the package installer.
 */
package com.zm.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zm.aee.AEEActivity;
import com.zm.aee.AEEToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class AEEDownloadThread extends Thread {
	/**
	 * Lazily created singleton; run() sets it back to null when its loop ends, so the next
	 * GetInstance call builds a fresh thread object.
	 */
	private static AEEDownloadThread m_instance = null;
    /**
     * Limit on consecutive timeouts for one request; every chunk read successfully resets the
     * count to 0.
     */
    private final int MAX_RETRY_TIMES = 5;
    private final int STATUS_IDLE = 0;
    private final int STATUS_DOWNLOAD_ING = 1;
    /**
     * run() starts the next request only while this is STATUS_IDLE; it is set to
     * STATUS_DOWNLOAD_ING there and back to idle by SetThreadIdle.
     */
    private int m_ThreadStatus = STATUS_IDLE;

    private NotificationManager m_notification_manager = null;
    private final int INFO_DUPLICATE = 1;
    private final int INFO_QUEUE = 2;
    private Context mActivityCtx = null;
    /**
     * Milliseconds slept after each chunk; with 20 KB chunks this caps throughput at about 20480
     * bytes / 0.05 s = 409600 bytes per second.
     */
    private final int SLEEP_TIMES = 50; 

    private int m_total_bytes;
    private int m_current_bytes;

    /**
     * Set true once, by the first accepted addDownloadTask, which also calls start(); run() loops
     * while it stays true.
     */
    private boolean bStarted = false;
    private int m_error_code;
    AEEDownloadRequest mDownloadRequest = null;

    
    private int m_retry_times = 0;
    /**
     * Percentage already on disk when an attempt begins, rounded down; stays 0 when the size is
     * unknown.
     */
    private float m_init_percent;
    
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E','F' };  
    
    /**
     * FIFO queue shared by the caller's thread and the download thread; the request being
     * downloaded stays at index 0.
     */
    private ArrayList<AEEDownloadRequest> m_download_list = new ArrayList<AEEDownloadRequest>();

    private AEEDownloadThread(Context context) {        
        mActivityCtx = context;
        m_ThreadStatus = STATUS_IDLE;
        if (m_notification_manager == null) {
            m_notification_manager = (NotificationManager) mActivityCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Not synchronized; the context from the first call is kept for notifications, toasts and
     * installs, and later contexts are ignored.
     */
    static public AEEDownloadThread GetInstance(Context context) {
        if (m_instance == null) {
            m_instance = new AEEDownloadThread(context);
        }
        return m_instance;
    }


    private void CreateDownloadFolder(String strURL) {
    	Log.i("aee", "CreateDownloadFolder  begin" + strURL);
        File download_dir = new File(strURL);
        if (!download_dir.exists()) {
            download_dir.mkdirs();
        }
    }
    
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; masking before the unsigned
     * shift keeps negative bytes from giving a negative index, e.g. (byte)0xAB gives "AB". An
     * empty array gives "".
     */
    public static String toHexString(byte[] b) {  
        StringBuilder sb = new StringBuilder(b.length * 2);  
        for (int i = 0; i < b.length; i++) {  
           sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);  
           sb.append(HEX_DIGITS[b[i] & 0x0f]);  
        }  
        return sb.toString();  
    } 
    
	public void InstallApk(String strPath)
	{

		// A substring test, so any path containing ".apk" qualifies, not only one ending in it.
		if (strPath.contains(".apk") )
		{
	        try {
	            	Context context = mActivityCtx;
	            	Log.i("aee", "InstallApk" + strPath);
	            	Uri uri = Uri.fromFile(new File(strPath));
	        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        		// The explicit class name targets the system package installer activity; if it
	        		// cannot be started, the exception is printed and the install is skipped.
	        		intent.setClassName("com.android.packageinstaller","com.android.packageinstaller.PackageInstallerActivity");
	        		intent.setDataAndType(uri,"application/vnd.android.package-archive");
	        		context.startActivity(intent);
	        	} 
	        	catch (Exception e) {
	    			e.printStackTrace();
	    		}		
		}

	}
	
    /**
     * Toasts must be shown on the main thread, so the code goes into a field that a Runnable
     * posted to the main looper reads when it runs; codes other than INFO_DUPLICATE and INFO_QUEUE
     * show nothing.
     */
    private void ErrorNotify(int error_code) {
        m_error_code = error_code;
        Handler mainHandler = new Handler(mActivityCtx.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                if (m_error_code == INFO_DUPLICATE) {
                    AEEToast.getToast(mActivityCtx.getApplicationContext(), "已在下载队列", Toast.LENGTH_SHORT).show();
                } else if (m_error_code == INFO_QUEUE) {
                    AEEToast.getToast(mActivityCtx.getApplicationContext(), "加入下载队列", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Sends one ranged GET and returns the body stream only for status 200 or 206; any other
     * status, or a response without an entity, yields null, which RunDownload turns into a failed
     * attempt. Client exceptions, including the timeouts RunDownload retries on, pass through.
     */
    private InputStream ExcuteDownload(DefaultHttpClient client, String url, String request_range, RandomAccessFile tmp_file) throws Exception {
    	InputStream input_stream = null;
    	// Only spaces are percent-encoded; the rest of the URL must already be valid.
    	url = url.replaceAll(" ", "%20");
        HttpGet get = new HttpGet(url);
        get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=GBK");
        get.addHeader("Range", request_range);
        
        client.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,"GBK");
        client.setRedirectHandler (new AppooleRedirectHandler ());
        HttpResponse resp = client.execute(get);
        // redirects are followed by hand, prefixing a Location value without a scheme with "http://"
        Header header = resp.getLastHeader("Location");
        if (header!=null){
        	url = header.getValue().contains("://") ? header.getValue() : "http://"+ header.getValue();
        	url = url.replaceAll(" ", "%20");
        	get.abort();
        	get = new HttpGet(url);
        	get.addHeader("Range", request_range);
        	resp = client.execute(get);
        }
        int ret = resp.getStatusLine().getStatusCode();

        if (ret == 200||ret == 206) {
            // Truncating also pulls the file pointer, which GetRequestRange left at the old end,
            // back to 0, so the whole body is written from the start of the file.
            if (ret == 200 && tmp_file.length() > 0) {
                // the server ignored the range and sends the whole file
                tmp_file.setLength(0);
            }
            HttpEntity httpEntity = resp.getEntity();
            if (httpEntity != null) {
                input_stream = httpEntity.getContent();
            }
        }
        return input_stream;
    }

    /*
     * Builds a "bytes=<length>-" range header and moves the file pointer to the end
     */
    private String GetRequestRange(RandomAccessFile file) {
        // Example: a 4096-byte partial file gives "bytes=4096-", and an empty one gives
        // "bytes=0-", which asks for the whole resource.
        StringBuilder request_range = new StringBuilder("bytes=");

        try {
            request_range.append(file.length()).append("-");
            file.seek(file.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request_range.toString();
    }


    /**
     * Issues a full GET only to read Content-Length, following one Location redirect by hand as
     * ExcuteDownload does. It returns 0 when the header is absent. A length above
     * Integer.MAX_VALUE makes parseInt throw, and RunDownload's generic catch treats that as
     * fatal.
     */
    private int GetTotalbyte(DefaultHttpClient client, String url) throws Exception{
    	HttpResponse resp = null;
    	int nbytes = 0;
    	url = url.replaceAll(" ", "%20");
        HttpGet get = new HttpGet(url);
        client.setRedirectHandler (new AppooleRedirectHandler ());
        resp = client.execute(get);       
		
		Header header = resp.getLastHeader("Location");
		if (header!=null){
        	url = header.getValue().contains("://") ? header.getValue() : "http://"+ header.getValue();
        	url = url.replaceAll(" ", "%20");
        	get.abort();
        	get = new HttpGet(url);
        	resp = client.execute(get);
        }

		Header head = resp.getLastHeader("Content-Length");
		// only the headers are wanted: this gives the pooled connection back
		get.abort();
		if (head != null){
			nbytes = Integer.parseInt(head.getValue());
			return nbytes;
		} else {
			return 0;
		}
    }

    private boolean IsThreadIdle() {
        return m_ThreadStatus == STATUS_IDLE;
    }

    /**
     * Downloads mDownloadRequest, looping over attempts until one finishes or MAX_RETRY_TIMES
     * timeouts accumulate. Another exception also ends it while less than 100% was on disk.
     * Returns true only when the limit was not reached and the bytes written reach the reported
     * total; run() drops the request from the queue on false.
     */
    private synchronized boolean RunDownload() {

    	if (mDownloadRequest != null) {

            m_retry_times = 0;
            m_init_percent = 0;
            while (m_retry_times < MAX_RETRY_TIMES) {

            	RandomAccessFile tmp_file = null;
            	InputStream input_stream = null;
            	
            	// A new client with its own connection manager and 20 s timeouts is built for each
            	// attempt.
            	DefaultHttpClient client = HttpClientFactory.getThreadSafeClient();
                try {
            		// The size is queried again on each attempt; 0 means unknown, and then any
            		// amount of data counts as complete.
            		m_total_bytes = GetTotalbyte(client, mDownloadRequest.GetUrl());

            		Log.i("aee", "RunDownload  total_bytes: " + m_total_bytes + "Url:" + mDownloadRequest.GetUrl()); 
            		client.getConnectionManager().closeExpiredConnections();

                    // The count is 0 on the first attempt and also on a repeat after a stream that
                    // ended short of the total, so those start from byte 0; after a timeout the
                    // count is at least 1 and the partial file is resumed.
                    if (m_retry_times == 0) 
                    {
                        File init_file = new File(mDownloadRequest.GetDownloadPath() + "_tmp");
                        if (init_file.exists()) {
                            init_file.delete();
                        }
                    }

                	tmp_file = new RandomAccessFile(mDownloadRequest.GetDownloadPath() + "_tmp", "rw");
                	m_current_bytes = (int) tmp_file.length();
                	String request_range = GetRequestRange(tmp_file);                    
                    if (request_range == null) {
                        if (tmp_file != null) {
                            tmp_file.close();
                        }
                        SetThreadIdle();
                        return false;
                    }

                    input_stream = ExcuteDownload(client, mDownloadRequest.GetUrl(), request_range, tmp_file);
                    Log.i("aee", "ExcuteDownload  " + mDownloadRequest.GetUrl()); 
                    // Re-read because ExcuteDownload truncates the file to 0 on a 200 answer.
                    m_current_bytes = (int) tmp_file.length();
                    if (m_total_bytes > 0) {
                        // Guarded because this is long integer division, which would throw on a
                        // total of 0; e.g. 512000 bytes on disk of 1024000 gives 50.
                        m_init_percent = ((tmp_file.length() * 100L) / m_total_bytes);
                    }
                    mDownloadRequest.UpdateStatusNotification(mActivityCtx, m_notification_manager, m_init_percent);
                    if (input_stream == null) {
                        // an error answer is a failed attempt, not an empty file
                        throw new IOException("no content for " + mDownloadRequest.GetUrl());
                    }

                    final int BUFFERSIZE = 1024 * 20;
                    byte buf[] = new byte[BUFFERSIZE];
                    while (input_stream != null) {
                        int bytes_read = input_stream.read(buf);
                        if (bytes_read == -1) {
                            break;
                        } 
                        else {
                        	m_current_bytes += bytes_read;
                            tmp_file.write(buf, 0, bytes_read);
                            // The limit therefore counts consecutive failed attempts, not failures
                            // over the whole download.
                            m_retry_times = 0;
                            
                            // Float division by a total of 0 gives Infinity rather than throwing,
                            // so an unknown size does not stop the copy.
                            float percent = (tmp_file.length() * 100.0f / m_total_bytes);
                            mDownloadRequest.UpdateStatusNotification(mActivityCtx, m_notification_manager, percent);
                            sleep(SLEEP_TIMES);
                        }
                    }

                	// When the stream ended before the reported size, the status goes idle and the
                	// notification is removed. The attempt loop still goes on, and because the
                	// count is 0 the next attempt restarts the file.
                	if (m_current_bytes < m_total_bytes) 
                	{
                		SetThreadIdle();
                		Log.i("aee", "cancel  src 1 ");
                        mDownloadRequest.DestroyStatusNotification(m_notification_manager);
                	}
                } 
           		catch (ConnectTimeoutException e) {
           			// Connect and read timeouts are the only retried failures; once the count
           			// reaches MAX_RETRY_TIMES the request is abandoned and the while condition
           			// ends the loop.
           			m_retry_times++;
                    if (m_retry_times >= MAX_RETRY_TIMES) {
                        SetThreadIdle();
                    	Log.i("aee", "cancel  src 2");
                        mDownloadRequest.DestroyStatusNotification(m_notification_manager);
                    }
                } 
                catch (SocketTimeoutException e) {
                    m_retry_times++;
                    if (m_retry_times >= MAX_RETRY_TIMES) {
                        SetThreadIdle();
                		Log.i("aee", "cancel  src 3");
                        mDownloadRequest.DestroyStatusNotification(m_notification_manager);
                    }
                } catch (Exception e) {
                    // Any other exception ends the request by forcing the count to
                    // MAX_RETRY_TIMES, unless m_init_percent had reached 100, in which case the
                    // count is left as it is.
                    if (m_init_percent < 100) {
                        e.printStackTrace();
                        SetThreadIdle();
                        m_retry_times = MAX_RETRY_TIMES;
                		Log.i("aee", "cancel  src 4");
                        mDownloadRequest.DestroyStatusNotification(m_notification_manager);
                        if(client != null)
                        client.getConnectionManager().closeExpiredConnections();
                    }
                }
                
                // The completion tip is shown only when it is longer than one character.
                if (m_retry_times < MAX_RETRY_TIMES && m_current_bytes >= m_total_bytes) {
                	mDownloadRequest.OnDownloadFinish();
                	SetThreadIdle();
                    String com_tip = mDownloadRequest.getCompletetip();
                    if(null != com_tip && com_tip.length() > 1)
                    	Showtip(com_tip);
                }

				try {
					if (tmp_file != null) {
						tmp_file.close();
					}

					if (input_stream != null) {
						input_stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
                
                if(client != null)
                	client.getConnectionManager().closeExpiredConnections();
                
                // Leaves the attempt loop after a finished download; after a fatal error the while
                // condition ends it instead.
                if (m_retry_times > MAX_RETRY_TIMES || m_current_bytes >= m_total_bytes) {
            		Log.i("aee", "cancel  src 5");
                    mDownloadRequest.DestroyStatusNotification(m_notification_manager);
                	SetThreadIdle();
                    break;
                }
            }

            if(m_retry_times < MAX_RETRY_TIMES && m_current_bytes >= m_total_bytes){
            	SetThreadIdle();
            	return true;
            }
            else
            	return false;
        } 
    	else {
            return false;
        }
    }

    @Override
    public void run() {
        // Polls once a second while the queue is empty.
        while (bStarted) {


            if (m_download_list.size() > 0) {
                if (IsThreadIdle()) {
                	m_ThreadStatus = STATUS_DOWNLOAD_ING;
                    AEEDownloadRequest tmp_request = null;
                    // Completed requests at the head are dropped here. If that empties the queue,
                    // tmp_request is null and the break below leaves the outer loop, ending the
                    // thread and clearing the singleton.
                    do { 
                        tmp_request = m_download_list.get(0);

                        //下载已完成
                        if (tmp_request.IsComplete()) {
                            m_download_list.remove(0);
                            tmp_request = null;
                            if (m_download_list.size() <= 0) {
                                break;
                            }
                        } 
                        else {
                            break;
                        }
                    } 
                    while (true);

                    mDownloadRequest = tmp_request;
                    if (mDownloadRequest == null){
                    	break;
                    }

                    // On failure the head, which is the request just tried, is removed; on success
                    // it stays until the next pass sees it complete.
                    if (RunDownload() == false) {
               		 	Log.i("aee", "cancel  src 0 ");
               		 	mDownloadRequest.DestroyStatusNotification(m_notification_manager);
                        m_download_list.remove(0);
                        mDownloadRequest = null;
                    }
                }
            }
            else
            {
                    try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            }
        }
        SetThreadIdle();
        m_instance = null;
    }

    private void SetThreadIdle() {
        m_ThreadStatus = STATUS_IDLE;

    }


    /**
     * Rejects a task whose URL, or non-empty save-as name, matches any queued request, and shows
     * the "already queued" toast only when bNotify is 1. A tip is stored only when it is longer
     * than one character.
     */
    public void addDownloadTask(String url, String save_dir_path, String disp_title, String saveas, int bNotify, String tip) {
        for (int i = 0; i < m_download_list.size(); i++) {
            AEEDownloadRequest tmp_request = m_download_list.get(i);
            if (tmp_request.GetUrl().equals(url) || (saveas != null && saveas.length() > 0 && saveas.equals(tmp_request.GetSaveas()))) {
                if(bNotify == 1)
                	ErrorNotify(INFO_DUPLICATE);
                return;
            }

        }
        AEEDownloadRequest request = new AEEDownloadRequest(url, save_dir_path, disp_title, saveas, bNotify);
        if (request != null) {

           if(null != tip && tip.length() > 1)
        	   request.setCompletetip(tip); 
           
            m_download_list.add(request);
            if (request.IsNotify() == 1) {
            	boolean candownload = false;
            	if(IsThreadIdle())
            	{
            		candownload = true;
            	}
                Log.i("aee", "candownload" +candownload); 
            	ErrorNotify(INFO_QUEUE);
                request.CreateStatusNofification(mActivityCtx, m_notification_manager, candownload);
            }
            // A Thread may be started only once, which bStarted guards.
            if (bStarted == false) {
                bStarted = true;
                start();
            }
        }

    }

    /**
     * Uppercase hex MD5 (32 characters) of the string's bytes in the platform default charset;
     * returns "" if MD5 is unavailable.
     */
    public String md5(String str){
        MessageDigest messageDigest = null;

        try
        {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(str.getBytes());

            return toHexString(messageDigest.digest());

        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The same digest as raw 16 bytes, or null if MD5 is unavailable; writeCheckCode stores these
     * bytes unchanged.
     */
    public byte[] md5Ex(String str){
        MessageDigest messageDigest = null;

        try
        {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(str.getBytes());

            return messageDigest.digest();

        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return null;
    }

   
    /**
     * Like ErrorNotify, the text passes through a field that a Runnable on the main looper reads.
     */
    private void Showtip(String comctip)
    {
    	
    	if(null != comctip && comctip.length() > 1)
    	{
    		m_completetip = comctip;
	    	Handler mainHandler = new Handler(mActivityCtx.getMainLooper());
	        mainHandler.post(new Runnable() {
	            public void run() {

	                    Toast.makeText(mActivityCtx.getApplicationContext(), m_completetip, Toast.LENGTH_SHORT).show();
	                }
	        });
    	}
    }
    private String m_completetip ="";

    /**
     * One queued download: it derives the target path from the URL, owns its status notification
     * and performs the renames, the checksum and the install after the transfer.
     */
    private class AEEDownloadRequest {
        private String m_save_dir = null;
        private String m_disp_title = null;
        private String m_url = null;
        private String m_saveas = null;
        private String m_completeTip = null;

        private String m_download_path;
        private boolean m_bComplete;

        private Notification m_notification = null;
        private PendingIntent m_pending_intent = null;
        private int m_notification_id = 0;
        private int m_bNotify = 0;
        public AEEDownloadRequest(String url, String save_dir, String disp_title, String saveas, int bNotify) {
            m_save_dir = save_dir;
            m_disp_title = disp_title;
            m_url = url;
            m_bNotify = bNotify;
            m_notification = null;
            m_pending_intent = null;
            m_saveas = saveas;
            CreateDownloadFolder(m_save_dir);
            m_download_path = m_save_dir + GetFileName();            
            m_bComplete = false;   
        }

        public int IsNotify() {
            return 0;
        }
        public String GetSaveas() {
            return m_saveas;
        }

        public String GetDownloadPath() {
            return m_download_path;
        }

        public String GetUrl() {
            return m_url;
        }

        public String GetFileName() {
            // Everything after the last '/', query string included; a URL without '/' is returned
            // whole, since lastIndexOf gives -1.
            return m_url.substring(m_url.lastIndexOf("/") + 1, m_url.length());
        }

        public String GetTitle() {
            return m_disp_title;
        }

        public String GetSaveDir() {
            return m_save_dir;
        }

        public boolean IsComplete() {
            return m_bComplete;
        }

        public String getCompletetip() {
			return m_completeTip;
		}

		public void setCompletetip(String m_completeTip) {
			this.m_completeTip = m_completeTip;
		}


		/**
		 * Builds the notification once and posts it as persistent, with auto-cancel cleared and
		 * FLAG_NO_CLEAR set; the context must be an AEEActivity for the icon. The id is the
		 * current time truncated to int, so each call posts under a new id.
		 */
		public synchronized void CreateStatusNofification(Context context, NotificationManager manager, boolean isidle) {
            if (m_notification == null) {
                m_notification = new Notification();
                m_notification.tickerText = m_disp_title;
                m_notification.icon = ((AEEActivity) context).getAppIconID();
                m_notification.when = System.currentTimeMillis();            
                m_notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
                m_notification.flags |= Notification.FLAG_NO_CLEAR;
            }
            if (m_pending_intent == null) {
                Intent intent = new Intent();
                m_pending_intent = PendingIntent.getBroadcast(context, (int) m_notification.when, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            m_notification_id = (int) System.currentTimeMillis();

            manager.notify(m_notification_id, m_notification);

        }

        /**
         * Nulling the notification makes later UpdateStatusNotification calls do nothing until it
         * is created again.
         */
        public synchronized void DestroyStatusNotification(NotificationManager manager) {
			Log.i("aee", "DestroyStatusNotification ");
            if (m_notification != null) {
                if (manager != null) {
                    manager.cancel(m_notification_id);
                }
                m_notification = null;
                m_pending_intent = null;
            }
        }

        /**
         * Re-posts the existing notification under the same id, replacing it; errors from the
         * manager are logged and ignored.
         */
        public synchronized void UpdateStatusNotification(Context context, NotificationManager manager, float value) {
            if (m_notification != null) {
               try 
               {
                   manager.notify(m_notification_id, m_notification);
               }catch(Exception e)
               {
            	   e.printStackTrace();
                   Log.i("aee", e.toString());
               }
            }
        }

        private synchronized void DownloadReport() {
        }

        
        /**
         * Clears any earlier file at the final path before the _tmp file is moved onto it. Marking
         * the request complete last lets run() drop it from the queue on its next pass.
         */
        private synchronized void OnDownloadFinish() {
        	AEEFileUtil.Delete(GetDownloadPath());
            AEEFileUtil.Rename(GetDownloadPath() + "_tmp", GetDownloadPath());
            
            saveAs();
            writeCheckCode();
           	// the file is under its save-as name once saveAs has renamed it
           	InstallApk(m_saveas != null && m_saveas.length() > 0 ? m_save_dir + m_saveas : GetDownloadPath());
            m_bComplete = true;
            
        }
        
        private void saveAs(){
        	int index;
        	if (m_saveas!=null&&m_saveas.length()>0)
        	{
		        AEEFileUtil.Rename(m_save_dir+GetFileName(), m_save_dir +m_saveas);
		        // Example: save dir "/sdcard/g/update/" and save-as "game.pkg" delete
		        // "/sdcard/g/game/version.dat"; the index > 0 tests skip a name that starts with
		        // ".pkg" and a dir that starts with "update/".
		        index = m_saveas.lastIndexOf(".pkg");
		        if (index>0){
					File del = null;
					String delpath = m_saveas.substring(0,index);
					String head = m_save_dir;
					
					// drop the package's version.dat that sits next to the "update/" directory
					index = head.lastIndexOf("update/");
					if (index>0)
					{
						delpath = head.substring(0,index)+delpath+"/version.dat";
		        		Log.i("aee",  "saveAs del  " + delpath);    
						del = new File(delpath);
						if(del!=null&&del.exists())
							del.delete();							
					}
 
		        } 
        	}
        }

        // writes the MD5 of the download URL next to the apk as "<name>.dat"
        private void writeCheckCode(){
        	// Only for names containing ".apk"; the file holds the 16 raw digest bytes, not hex,
        	// and nothing is written if it cannot be opened.
        	if (GetFileName().contains(".apk"))
        	{
	        	byte[] checkCode = md5Ex(GetUrl());
	        	String md5path = m_save_dir+GetFileName()+".dat";
	        	File md5 = new File(md5path);
	        	if (md5.exists())
	        		md5.delete();
	    		FileOutputStream fOS = null;
	        	if (md5!=null){
					try {
						fOS = new FileOutputStream(md5);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					}
					try {
						fOS.write(checkCode,0,checkCode.length);
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						fOS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}		
	        	}
        	}
        }
    }
}
