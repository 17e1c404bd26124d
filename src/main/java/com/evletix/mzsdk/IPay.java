/*
 * Contract of a pay plugin. MZPay builds the plugin by reflection from MZ_PAY_PLUGIN and sends pay
 * calls to it.
 */
package com.evletix.mzsdk;

public interface IPay {
	boolean isSupportMethod(String methodName);

	void pay(PayParams payParams);
}
