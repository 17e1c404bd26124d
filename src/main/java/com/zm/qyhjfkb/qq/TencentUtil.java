package com.zm.qyhjfkb.qq;

import android.content.Context;

import com.evletix.mzsdk.MZSDK;
import com.tencent.tauth.Tencent;

public class TencentUtil {
	private static Tencent mTencent;

	// The one Tencent instance, made with the SDK param qqappid.
	public static Tencent getTencentInstans(Context context) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance(MZSDK.getInstance().getSDKParams().getString("qqappid"), context);
		}
		return mTencent;
	}
}
