// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay): billing, so it answers unpaid.
// Mobile QQ is not installed here: isMobileQQInstalled() and isMobileQQSupportApi() answer false and execApi()
// hands the order to nobody (false).
// handleIntent(intent, listener) builds a PayResponse from the intent's extras and hands it to the listener
// (returns true; false for a null intent). Extras read:
//   int "retCode"        0 = paid; any other value, or none, = failed payment (-1)
//   String "retMsg", "apiName", "serialNumber", "transactionId", "payTime", "callbackUrl", "totalFee", "spData"
// Only a test's own intent carries retCode 0.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {
	public static IOpenApi getInstance(Context context, String appId) {
		return new OpenApi();
	}

	private static class OpenApi implements IOpenApi {
		@Override
		public boolean isMobileQQSupportApi(String apiName) {
			return false;
		}

		@Override
		public boolean isMobileQQInstalled() {
			return false;
		}

		@Override
		public boolean execApi(PayApi api) {
			Log.i("qqpay", "execApi " + api.serialNumber + ": no mobile QQ to pay with");
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IOpenApiListener listener) {
			if (intent == null)
				return false;
			PayResponse response = new PayResponse();
			response.retCode = intent.getIntExtra("retCode", -1);
			response.retMsg = intent.getStringExtra("retMsg");
			response.apiName = intent.getStringExtra("apiName");
			response.serialNumber = intent.getStringExtra("serialNumber");
			response.transactionId = intent.getStringExtra("transactionId");
			response.payTime = intent.getStringExtra("payTime");
			response.callbackUrl = intent.getStringExtra("callbackUrl");
			response.totalFee = intent.getStringExtra("totalFee");
			response.spData = intent.getStringExtra("spData");
			listener.onOpenResponse(response);
			return true;
		}
	}
}
