package com.zm.push.notification;

/**
 * One push message as NoticeService parses, schedules and shows it. Dates are "yyyy-MM-dd",
 * day times "HH:mm:ss".
 */
public class PushMessage {
	public int mSeqID;
	public int mId;
	public int mHashCode;
	public boolean mCanClear;
	public int mType;
	public int mIcon;
	public String mTickerText;
	public String mContentTitle;
	public String mContentText;
	public String mContentIntent;
	public int mShowTimes;
	public String mShowBegin;
	public String mShowEnd;
	public String mDayShowBegin;
	public String mDayShowEnd;
	public int mDayShowTimes;
	public int mMonthShowTimes;
	public int mDay;
	public int mDayShowIndex;
	public int mMonth;
	public int mMonthShowIndex;
	public int mShowIndex;
}
