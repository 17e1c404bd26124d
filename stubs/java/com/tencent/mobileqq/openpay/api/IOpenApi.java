// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay): the wallet API; see OpenApiFactory.
package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
	boolean isMobileQQSupportApi(String apiName);

	boolean isMobileQQInstalled();

	boolean execApi(PayApi api);

	boolean handleIntent(Intent intent, IOpenApiListener listener);
}
