/*
 * Parses a JSON text once, at construction, and keeps the top-level value as either an array or an
 * object. A parse error or a scalar top-level value leaves both null, which isEmpty reports as
 * empty; callers use isList to choose between getArray and getObject.
 */
package com.zm.push.jsonrpc;

import com.zm.push.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonBean {

	private JSONArray array;
	private JSONObject obj;
	private JSONTokener tokener;

	public JsonBean(String s) {
		tokener = new JSONTokener(s);	    
		Object object = null;
		try {
			object = tokener.nextValue();
		} catch (JSONException e) {
			LogUtil.i("JsonBean JSONException" + e);
			e.printStackTrace();
		}
		 if (object instanceof JSONArray) {
			 array = (JSONArray) object;
		 } else if (object instanceof JSONObject) {
			 obj = (JSONObject) object;
		 }
	}

	public Object get(String key) {
		try {
			// Yields null both when no object was parsed and when the key is missing, so callers
			// cannot tell these apart.
			return obj != null ? obj.get(key) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getArray() {
		return array;
	}

	public JSONObject getObject() {
		return obj;
	}

	public boolean isEmpty() {
		if (obj == null && array == null) {
			return true;
		} else if (obj != null && obj.length() <= 0) {
			return true;
		} else if (array != null && array.length() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isList() {
		if (array != null) {
			return true;
		} else {
			return false;
		}
	}

	public void setArray(JSONArray it) {
		array = it;
	}

}
