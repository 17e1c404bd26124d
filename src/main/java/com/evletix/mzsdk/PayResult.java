/*
 * Payment result passed to IMZSDKPayListener.onPaySuccess through MZSDK. It carries an extension,
 * a product id and a product name, each null until set.
 */
package com.evletix.mzsdk;

public class PayResult {
	private String mExtension;
	private String mProductID;
	private String mProductName;

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public String getProductID() {
		return mProductID;
	}

	public void setProductID(String productID) {
		mProductID = productID;
	}

	public String getProductName() {
		return mProductName;
	}

	public void setProductName(String productName) {
		mProductName = productName;
	}
}
