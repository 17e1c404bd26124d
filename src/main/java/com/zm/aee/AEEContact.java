/*
 * Gathers contacts as strings of the form name, CRLF, number, from the phone's contact database
 * and then two SIM address-book URIs, skipping exact duplicates. GetContactList loads them on its
 * first call and afterwards returns the same mutable list. GetContactCount reports 0 until a load
 * has happened.
 */
package com.zm.aee;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class AEEContact {
	protected Cursor mCursor = null;
	protected ArrayList<String> contactList = new ArrayList<String>();
	protected Context mContext = null;

	public AEEContact(Context context) {
		mContext = context;

	}

	/**
	 * Runs a second query for each contact to fetch its phone rows by id, so a contact with two
	 * numbers gives two entries and one with no number gives none. These numbers are kept as
	 * stored; only SIM numbers pass through SerializeNumber.
	 */
	private void GetPhoneContact() {
		Cursor people;
		ContentResolver resolver = mContext.getContentResolver();
		people = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (people.moveToNext()) {
			String username = people.getString(people
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String userId = people
					.getString(people.getColumnIndex(ContactsContract.Contacts._ID));

			Cursor phone = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + userId, null, null);
			while (phone.moveToNext()) {
				String phoneNumber = phone.getString(phone
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String str = username + "\r\n" + phoneNumber;
				Log.i("GetPhoneContact phone ", str);

				if (!IsExist(str)) {
					contactList.add(str);
				}
			}
			phone.close();
		}

		people.close();
	}

	/**
	 * An exception is caught and the cursor closed, so whatever entries were already added stay in
	 * the list.
	 */
	private void GetSimContact(String uriStr) {
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(uriStr));
			Uri uri = intent.getData();
			mCursor = mContext.getContentResolver().query(uri, null, null, null, null);

			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					// 取联系人姓名
					int index = mCursor.getColumnIndex("name");
					String strName = mCursor.getString(index);
					// 取联系人电话
					int numindex = mCursor.getColumnIndex("number");
					String strNumber = mCursor.getString(numindex);
					String str = strName + "\r\n" + SerializeNumber(strNumber);
					Log.i("GetPhoneContact sim ", str);
					if (!IsExist(str)) {
						contactList.add(str);
					}
				}
				mCursor.close();
			}
		} catch (Exception e) {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Uses a linear scan, so adding n entries costs on the order of n squared comparisons.
	 */
	private boolean IsExist(String str) {
		for (int i = 0; i < contactList.size(); i++) {
			if (str.equals(contactList.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every hyphen, then one leading +86 or 86 prefix. For example, +86-12-345 becomes
	 * 12345, and a null number becomes an empty string.
	 */
	private static String SerializeNumber(String number) {
		if (number != null) {
			String str = number.replaceAll("-", "");
			if (str.startsWith("+86")) {
				str = str.substring(3);
			} else if (str.startsWith("86")) {
				str = str.substring(2);
			}
			return str;
		} else {
			return "";
		}
	}

	public int GetContactCount() {
		return contactList.size();
	}

	public ArrayList<String> GetContactList() {
		// Loads only while the list is empty, so a device with no contacts repeats all three
		// queries on every call.
		if (contactList.size() == 0) {
			GetPhoneContact();
			GetSimContact("content://icc/adn");
			GetSimContact("content://sim/adn");
		}
		return contactList;
	}

}
