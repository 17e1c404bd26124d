/*
 * Defines integer codes, one for each billing or distribution channel SDK, numbered 0 to 21 as
 * public static final constants. The class holds no state and has no methods, and each value is
 * unique.
 */
package com.zm.aee;

/**
 * Codes are plain ints rather than an enum, so any int can be passed where a channel code is
 * expected. Nothing here checks a value against the 0 to 21 range.
 */
public class AEE3rdPaySDKDef {
	/**
	 * 官方版本
	 */
	public static final int SDK_TYPE_AOSSDK			= 0;
	
	/**
	 * 移动MM计费
	 */
	public static final int SDK_TYPE_MMARKET		= 1;
	
	/**
	 * 移动基地计费
	 */
	public static final int SDK_TYPE_CMCCGAME		= 2;
	
	/**
	 * 百纳计费
	 */
	public static final int SDK_TYPE_BAINA			= 3;
	
	/**
	 * 联通
	 */
	public static final int SDK_TYPE_UNIPAY			= 4;
	
	/**
	 * 天翼（电信）
	 */
	public static final int SDK_TYPE_SKYPAY			= 5;
	
	/**
	 * uu渠道
	 */
	public static final int SDK_TYPE_UUC			= 6;
	
	/**
	 * 九城
	 */
	public static final int SDK_TYPE_MO9			= 7;
	
	/**
	 * 酷派渠道
	 */
	public static final int SDK_TYPE_COOLPAD		= 8;
	
	/**
	 * 华为渠道
	 */
	public static final int SDK_TYPE_HUAWEI			= 9;
	
	/**
	 * vivo渠道
	 */
	public static final int SDK_TYPE_VIVO			= 10;
	
	/**
	 * 欧朋渠道
	 */
	public static final int SDK_TYPE_OUPENG			= 11;
	
	/**
	 * 电信基地计费
	 */
	public static final int SDK_TYPE_CTCC			= 12;
	
	/**
	 * 乐易付渠道
	 */
	public static final int SDK_TYPE_LEYIF			= 13;
	
	/**
	 * 联想渠道
	 */
	public static final int SDK_TYPE_LENOVO			= 14;
	
	/**
	 * 小米离线渠道
	 */
	public static final int SDK_TYPE_XIAOMI_OFFLINE	= 15;
	
	/**
	 * 360渠道
	 */
	public static final int SDK_TYPE_360			= 16;
	
	/**
	 * 小米在线渠道
	 */
	public static final int SDK_TYPE_XIAOMI_ONLINE	= 17;
	
	
	/**
	 * 豌豆荚
	 */
	public static final int SDK_TYPE_WANDOUJIA		= 18;
	
	
	/**
	 * 金立
	 */
	public static final int SDK_TYPE_GIONEE			= 19;
	
	/**
	 * 积分墙
	 */
	public static final int SDK_TYPE_JIFEN			= 20;
	
	/**
	 * oppo
	 */
	public static final int SDK_TYPE_OPPO			= 21;
}
