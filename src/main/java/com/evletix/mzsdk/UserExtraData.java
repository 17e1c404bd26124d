/*
 * Plain holder of one role report: data type, server, role, money, party and two time values. Ints
 * and longs are 0 and strings are null until set. MZUser.submitExtraData passes each report both
 * to MZSDKData.SubmitRoleInfo and to the user plugin. RoleInfoTask turns a report into its request
 * text through MZSDKData.makeRoleInfoEx.
 */
package com.evletix.mzsdk;

// A role report the engine fills (through ZmSdkWrapper.zmsdk_submitExtraData); MZSDKData reads it.
public class UserExtraData {
	private int mDataType;
	/**
	 * An int here, unlike the string server id in PayParams.
	 */
	private int mServerID;
	private String mServerName;
	private String mRoleID;
	private String mRoleName;
	private int mRoleLevel;
	private int mMoneyNum;
	private String mPartyName;
	/**
	 * Long values are stored and returned as given. This class does no conversion of them.
	 */
	private long mRoleCTime;
	private long mRoleLevelMTime;

	public int getDataType() {
		return mDataType;
	}

	public void setDataType(int dataType) {
		mDataType = dataType;
	}

	public int getServerID() {
		return mServerID;
	}

	public void setServerID(int serverID) {
		mServerID = serverID;
	}

	public String getServerName() {
		return mServerName;
	}

	public void setServerName(String serverName) {
		mServerName = serverName;
	}

	public String getRoleID() {
		return mRoleID;
	}

	public void setRoleID(String roleID) {
		mRoleID = roleID;
	}

	public String getRoleName() {
		return mRoleName;
	}

	public void setRoleName(String roleName) {
		mRoleName = roleName;
	}

	public int getRoleLevel() {
		return mRoleLevel;
	}

	public void setRoleLevel(int roleLevel) {
		mRoleLevel = roleLevel;
	}

	public int getMoneyNum() {
		return mMoneyNum;
	}

	public void setMoneyNum(int moneyNum) {
		mMoneyNum = moneyNum;
	}

	public String getPartyName() {
		return mPartyName;
	}

	public void setPartyName(String partyName) {
		mPartyName = partyName;
	}

	public long getRoleCTime() {
		return mRoleCTime;
	}

	public void setRoleCTime(long roleCTime) {
		mRoleCTime = roleCTime;
	}

	public long getRoleLevelMTime() {
		return mRoleLevelMTime;
	}

	public void setRoleLevelMTime(long roleLevelMTime) {
		mRoleLevelMTime = roleLevelMTime;
	}

	/**
	 * Prints all ten fields in declaration order for logging. Unset strings appear as "null" and
	 * unset numbers as 0.
	 */
	@Override
	public String toString() {
		return "UserExtraData{dataType=" + mDataType + ", serverID=" + mServerID + ", serverName=" + mServerName
				+ ", roleID=" + mRoleID + ", roleName=" + mRoleName + ", roleLevel=" + mRoleLevel
				+ ", moneyNum=" + mMoneyNum + ", partyName=" + mPartyName + ", roleCTime=" + mRoleCTime
				+ ", roleLevelMTime=" + mRoleLevelMTime + "}";
	}
}
