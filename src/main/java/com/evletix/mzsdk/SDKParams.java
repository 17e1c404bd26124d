/*
 * Loads key-value settings once, at construction, and then answers lookups. A missing or
 * unreadable file is only logged and leaves an empty set, so every getString then returns null.
 */
package com.evletix.mzsdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

// The SDK params: the assets file mzsdk.properties (UTF-8).
public class SDKParams {
	private Properties mProps = new Properties();

	public SDKParams(Context context) {
		// Reading through a UTF-8 reader keeps non-Latin values intact. Properties.load on a raw
		// stream would read them as ISO-8859-1.
		try (Reader reader = new InputStreamReader(context.getAssets().open("mzsdk.properties"), StandardCharsets.UTF_8)) {
			mProps.load(reader);
		} catch (IOException e) {
			Log.e("aee", "mzsdk.properties not read: " + e);
		}
	}

	public String getString(String key) {
		return mProps.getProperty(key);
	}

	public boolean getBoolean(String key) {
		String value = mProps.getProperty(key);
		// Only "true" or "1" count as true. "TRUE", "yes" or a missing key all give false.
		return "true".equals(value) || "1".equals(value);
	}

	@Override
	public String toString() {
		return "SDKParams" + mProps;
	}
}
