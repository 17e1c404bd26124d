// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay): the answer to a payment, as
// OpenApiFactory's handleIntent reads it from the intent.
package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public class PayResponse extends BaseResponse {
	public String serialNumber;
	public String transactionId;
	public String payTime;
	public String callbackUrl;
	public String totalFee;
	public String spData;

	// The stand-in wallet pays only from the QQ wallet itself, never through WeChat.
	public boolean isPayByWeChat() {
		return false;
	}
}
