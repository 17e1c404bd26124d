/*
 * Linear string search. A null item in the array throws NullPointerException, while a null value
 * simply matches nothing.
 */
package com.evletix.mzsdk.utils;

public class Arrays {
	public static boolean contain(String[] array, String value) {
		for (String item : array) {
			if (item.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
