// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay): a payment order to hand to mobile QQ.
package com.tencent.mobileqq.openpay.data.pay;

import android.text.TextUtils;

public class PayApi {
	public String appId;
	public String serialNumber;
	public String callbackScheme;
	public String tokenId;
	public String pubAcc;
	public String pubAccHint;
	public String nonce;
	public long timeStamp;
	public String bargainorId;
	public String sig;
	public String sigType;

	// The order can be sent only with every field the wallet needs to find and verify it
	// (the public account and its hint are optional).
	public boolean checkParams() {
		return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serialNumber) && !TextUtils.isEmpty(callbackScheme)
				&& !TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(nonce) && timeStamp > 0
				&& !TextUtils.isEmpty(bargainorId) && !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(sigType);
	}
}
