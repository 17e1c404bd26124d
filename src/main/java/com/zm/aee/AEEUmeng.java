/*
 * Forwards analytics events to MobclickAgent. The Context-taking methods log and pass straight
 * through. The Bundle-taking methods read "evid" and use the Context stored by SetContext; they
 * return silently when either is missing or evid is empty.
 */
package com.zm.aee;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AEEUmeng {
	public static Context mCtx = null;
	
	public static void SetContext(Context context){
		mCtx = context;
	}
	
	public static void onUmEvent(Context context, String eventId, String label) {
    	
		Log.i("aee", "AEEUmeng ::onUmEvent label" + eventId + label);
		MobclickAgent.onEvent(context, eventId, label);
    
    }

	public static void onUmEventBegin(Context context, String eventId) {
    	
		Log.i("aee", "AEEUmeng ::onUmEventBegin " + eventId);
		MobclickAgent.onEventBegin(context, eventId);
    
    }

	public static void onUmEventEnd(Context context, String eventId) {
    	
		Log.i("aee", "AEEUmeng ::onUmEventEnd " + eventId);
		MobclickAgent.onEventEnd(context, eventId);
    
    }

	public static void onUmEvent(Context context, String eventId, HashMap<String,String> map) {

		Log.i("aee", "AEEUmeng ::onUmEvent map" + eventId);
		MobclickAgent.onEvent(context, eventId, map);
    
    }

	public static void onUmEvent(Context context, String eventId) {
    	
		Log.i("aee", "AEEUmeng ::onUmEvent" + eventId);
		MobclickAgent.onEvent(context, eventId);
    
    }

	public static void OnEventEnd(Bundle config) {
    	
		String evid = config.getString("evid");
		
		if(null == evid || evid.length() == 0 || mCtx == null)
			return;

		AEEUmeng.onUmEventEnd(mCtx, evid);
	}

	public static void OnEventBegin(Bundle config) {
    	
		String evid = config.getString("evid");
		
		if(null == evid || evid.length() == 0 || mCtx == null)
			return;

		AEEUmeng.onUmEventBegin(mCtx, evid);
	}

	/**
	 * A non-empty label wins and sends a labelled event. Failing that, a non-empty key and value
	 * send an attribute map. Otherwise a plain event is sent.
	 */
	public static void OnEvent(Bundle config) {
    	
		String evid = config.getString("evid");
		String label = config.getString("label");
		String key = config.getString("key");
		String value = config.getString("value");
		if(null == evid || evid.length() == 0 || mCtx == null)
			return;
		
		if(null != label && label.length() > 0){
			AEEUmeng.onUmEvent(mCtx, evid, label);
		} else if(null != key && key.length() > 0 &&  null != value && value.length() > 0){
			// A value in braces is parsed as JSON, and each of its fields becomes a map entry,
			// while key is ignored. For example, {"a":"1","b":2} gives a=1 and b=2, because
			// getString turns the number into text. Malformed JSON is logged and no event is sent.
			if(value.startsWith("{")&&value.endsWith("}")){
				HashMap<String, String> map = new HashMap<String, String>();		
				JSONObject jObject;
				try {
					jObject = new JSONObject(value);	            
		            
					if (jObject != null) {    
	    				JSONArray keys = jObject.names();
	    				for (int i = 0; keys != null && i < keys.length(); ++i) {
	    					String name = keys.getString(i);
	    					String v = jObject.getString(name);
	    					map.put(name, v);
	    				}   
		            
		            
	            	AEEUmeng.onUmEvent(mCtx, evid, map);		            
	    			}
	    	  
	            } catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	        } else {
	        	// A plain value is sent as the single entry key=value.
	        	HashMap<String, String> map = new HashMap<String, String>();
	        	map.put(key, value);
	        	AEEUmeng.onUmEvent(mCtx, evid, map);
	        }	     
		} else {
			AEEUmeng.onUmEvent(mCtx, evid);
		}
		
	}
}
