/*
 * Order request that a game hands to the pay plugin. It holds price, product, server, role and
 * order fields plus an extension and a check string. Only some fields have getters; the rest leave
 * the object only through toString, which prints all fourteen in a fixed order.
 */
package com.evletix.mzsdk;

public class PayParams {
	/**
	 * Int field, so it defaults to 0 until set. The test passes 600 and reads it back as
	 * price=600.
	 */
	private int mPrice;
	private String mProductId;
	private String mProductName;
	private String mProductDesc;
	private String mServerId;
	private String mServerName;
	private String mRoleId;
	private String mRoleName;
	private int mRoleLevel;
	/**
	 * Null until set; toString prints it as vip=null.
	 */
	private String mVip;
	private int mBuyNum;
	private String mOrderID;
	private String mExtension;
	private String mCheck;

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int price) {
		mPrice = price;
	}

	public String getProductId() {
		return mProductId;
	}

	public void setProductId(String productId) {
		mProductId = productId;
	}

	public String getProductName() {
		return mProductName;
	}

	public void setProductName(String productName) {
		mProductName = productName;
	}

	public void setProductDesc(String productDesc) {
		mProductDesc = productDesc;
	}

	public void setServerId(String serverId) {
		mServerId = serverId;
	}

	public void setServerName(String serverName) {
		mServerName = serverName;
	}

	public void setRoleId(String roleId) {
		mRoleId = roleId;
	}

	public void setRoleName(String roleName) {
		mRoleName = roleName;
	}

	public void setRoleLevel(int roleLevel) {
		mRoleLevel = roleLevel;
	}

	public void setVip(String vip) {
		mVip = vip;
	}

	public void setBuyNum(int buyNum) {
		mBuyNum = buyNum;
	}

	public String getOrderID() {
		return mOrderID;
	}

	public void setOrderID(String orderID) {
		mOrderID = orderID;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public void setCheck(String check) {
		mCheck = check;
	}

	/**
	 * ZMPAYActivityTest matches substrings of this text, so changing the field order, names or ",
	 * " separators breaks it.
	 */
	@Override
	public String toString() {
		// Unset strings print as "null" and unset ints as 0. For example, an order that sets only
		// price 600 gives "PayParams{price=600, productId=null, ...}".
		return "PayParams{price=" + mPrice + ", productId=" + mProductId + ", productName=" + mProductName
				+ ", productDesc=" + mProductDesc + ", serverId=" + mServerId + ", serverName=" + mServerName
				+ ", roleId=" + mRoleId + ", roleName=" + mRoleName + ", roleLevel=" + mRoleLevel
				+ ", vip=" + mVip + ", buyNum=" + mBuyNum + ", orderID=" + mOrderID
				+ ", extension=" + mExtension + ", check=" + mCheck + "}";
	}
}
