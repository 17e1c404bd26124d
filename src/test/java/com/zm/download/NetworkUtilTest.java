/*
 * Checks three NetworkUtil answers (is a network available, is Wi-Fi active, and the type name)
 * against three shadowed connectivity states: Wi-Fi up, mobile up, and nothing active. Each pass
 * sets both network entries and the active one. It then joins the three results into one string,
 * so all cases are compared in a single assertion.
 */
package com.zm.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
	@Test
	public void wifiMobileAndNone() {
		Context c = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));
		String[] seen = new String[3];
		for (int n = 0; n < 3; n++) {
			NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, n == 0), mobile = info(ConnectivityManager.TYPE_MOBILE, n == 1);
			cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
			cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
			// A null active network is the no-connection case.
			cm.setActiveNetworkInfo(n == 0 ? wifi : n == 1 ? mobile : null);
			seen[n] = NetworkUtil.checkNetworkAvailable(c) + " " + NetworkUtil.isWiFiActive(c) + " " + NetworkUtil.getNetWorkType(c);
		}
		// A mobile connection is reported as GPRS, and no connection as Unknown with both flags
		// false.
		assertArrayEquals(new String[] {"true true WIFI", "true false GPRS", "false false Unknown"}, seen);
	}

	/**
	 * Builds a connected or disconnected NetworkInfo of the given type. newInstance takes no type
	 * name, so mTypeName is set by reflection to WIFI or MOBILE.
	 */
	static NetworkInfo info(int type, boolean up) {
		NetworkInfo i = ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, up,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(i, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		return i;
	}
}
