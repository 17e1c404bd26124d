/*
 * Builds Apache HttpClient instances with 20-second connect and socket timeouts; the download
 * thread calls getThreadSafeClient once per attempt.
 */
package com.zm.download;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory extends DefaultHttpClient {
	public HttpClientFactory() {
		super();
		setConnetTime();
		setProxy();
	}
	public HttpClientFactory(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
		setConnetTime();
		setProxy();
	}
	 
	public void setConnetTime(){  
		getParams().setIntParameter(  
		        HttpConnectionParams.SO_TIMEOUT, TIME_OUT_DELAY);  
		getParams().setIntParameter(  
		        HttpConnectionParams.CONNECTION_TIMEOUT, TIME_OUT_DELAY);  
	}
	public void setProxy(){

	}
	
	/**
	 * A default client supplies the parameters and scheme registry, and a second client is then
	 * built around a ThreadSafeClientConnManager, so each call creates a new connection manager.
	 */
	public  static DefaultHttpClient getThreadSafeClient() {  
		  
	    DefaultHttpClient client = new DefaultHttpClient();  
	    ClientConnectionManager mgr = client.getConnectionManager();  
	    HttpParams params = client.getParams();  
	    params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, TIME_OUT_DELAY);  
	    params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,TIME_OUT_DELAY);  
	    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,mgr.getSchemeRegistry()), params);  
	    return client;  
	}  

	/**
	 * Milliseconds, used for both timeouts; on expiry the client raises the timeout exceptions the
	 * download retries on.
	 */
	private static int TIME_OUT_DELAY = 20000;  
}
