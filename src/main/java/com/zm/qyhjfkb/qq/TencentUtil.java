package com.zm.qyhjfkb.qq;

import android.content.Context;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.SDKParams;
import com.tencent.tauth.Tencent;

public class TencentUtil {
	private static Tencent mTencent;

	// The one Tencent instance, made with the SDK param qqappid.
	public static Tencent getTencentInstans(Context context) {
		if (mTencent == null) {
			SDKParams params = MZSDK.getInstance().getSDKParams();
			if (params == null) {
				params = new SDKParams(context);
			}
			mTencent = Tencent.createInstance(params.getString("qqappid"), context);
		}
		return mTencent;
	}
}
