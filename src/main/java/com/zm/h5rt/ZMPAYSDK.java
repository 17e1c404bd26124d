/*
 * Adapts a web payment singleton to the IPay plugin interface: construction reports initialisation
 * success to MZSDK at once, every method name counts as supported, and pay forwards to that
 * singleton with the stored activity.
 */
package com.zm.h5rt;

import android.app.Activity;
import android.util.Log;

import com.evletix.mzsdk.IPay;
import com.evletix.mzsdk.InitResult;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.PayParams;

public class ZMPAYSDK implements IPay
{
    private Activity context;
    public ZMPAYSDK(Activity context)
    {
        this.context = context;
        Log.i("h5rt","初始化支付插件");
        MZSDK.getInstance().onInitSuccess(new InitResult(false));
    }
    @Override
    public boolean isSupportMethod(String methodName) {
        return true;
    }

    @Override
    public void pay(PayParams payParams) {
        com.evletix.mzsdk.zmwebpay.ZMPAYSDK.getInstance().pay(context, payParams);
    }
}
