/*
 * Receives the answer the QQ wallet app sends back after a payment started by ZMPAYSDK.qqPay, and
 * reports success or failure to MZSDK before closing. Both onCreate and onNewIntent pass the
 * current intent to handleIntent, which calls onOpenResponse on this listener. A successful result
 * becomes a PayResult built from the payParams that ZMPAYSDK.pay stored, so pay must have run in
 * the same process first.
 */
package com.evletix.mzsdk.zmwebpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.PayResult;

public class QQCallbackActivity extends Activity implements IOpenApiListener {
	private static final String TAG = QQCallbackActivity.class.getSimpleName();
	IOpenApi openApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("activity_callback", "layout", getPackageName()));
		// The app id comes from the same "qqappid" SDK parameter that ZMPAYSDK uses to start the
		// payment, so both sides address one registered QQ app.
		openApi = OpenApiFactory.getInstance(this, MZSDK.getInstance().getSDKParams().getString("qqappid"));
		// 得到Intent中的数据，并回调onOpenResponse()方法
		openApi.handleIntent(getIntent(), this);
	}
	
	/**
     * 处理财付通支付结果
     */
	@Override
	public void onOpenResponse(BaseResponse response) {
		// A null response is ignored and the activity stays open.
		if (response != null){
			String message;
			if (response instanceof PayResponse){
				PayResponse payResponse = (PayResponse) response;
				message =  " apiName:" + payResponse.apiName + " serialnumber:" + payResponse.serialNumber + " isSucess:" +payResponse.isSuccess()+
						" retCode:" +payResponse.retCode + " retMsg:" + payResponse.retMsg;
				
				if (payResponse.isSuccess()){
					//支付渠道不同，部分参数不存在，进行了相应处理
					if (!payResponse.isPayByWeChat()){
						message += " transactionId:" + payResponse.transactionId +
								" payTime:" + payResponse.payTime +
								" callbackUrl:" + payResponse.callbackUrl +
								" totalFee:" + payResponse.totalFee +
								" spData:" + payResponse.spData;
					}
					
					PayResult pr = new PayResult();
					pr.setExtension(ZMPAYSDK.getInstance().payParams.getExtension());
					pr.setProductID(ZMPAYSDK.getInstance().payParams.getProductId());
					pr.setProductName(ZMPAYSDK.getInstance().payParams.getProductName());
					MZSDK.getInstance().onPaySuccess(pr);
				}else{
					// Failure code 11 here differs from the 0 that the web flow uses for its
					// failures.
					MZSDK.getInstance().onPayFail(11, "pay failed");
				}
			} else{
				message = "response is not PayResponse.";
			}
			
			Log.e(TAG, message);
			// Both a pay result and a non-pay response end the activity.
			finish();
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest delivery, so a later read sees this
		// result rather than the first one.
		setIntent(intent);
		openApi.handleIntent(intent, this);
	}
	
	
}
