// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay): the common part of a wallet answer.
package com.tencent.mobileqq.openpay.data.base;

public abstract class BaseResponse {
	public String apiName;
	public int retCode = -1;
	public String retMsg;

	public boolean isSuccess() {
		return retCode == 0;
	}
}
