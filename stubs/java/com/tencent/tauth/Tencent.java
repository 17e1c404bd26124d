// Stand-in for the Tencent QQ open SDK (QQ sign-in, com.tencent.tauth.Tencent): there is no QQ app here,
// so no sign-in result ever comes back.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;

public class Tencent {
	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	// Hands a QQ sign-in result to the listener; none ever comes back here, so this answers false.
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
