/*
 * Subclasses UidCalculator to reach its protected transforms. test() runs five fixed checks of
 * interleave2, interleave3 and rightRotation and logs an error for each one that fails.
 * averageTime generates a uid for every contact row and logs the time each one takes, along with
 * the total.
 */
package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;

public class UidCalculatorTest extends UidCalculator{

	private static final String TAG = "UidCalculatorTest";
	/**
	 * 52 chars, even length, so capitals fill the first 26 slots and lowercase letters the last
	 * 26.
	 */
	private static final String INTERLEAVE2_TEST = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz";
	/**
	 * Odd length 53: the trailing '1' has even index 52, so it lands at slot 26, just before the
	 * lowercase half.
	 */
	private static final String INTERLEAVE2_TEST2= "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz1";
	private static final String INTERLEAVE2_RESULT= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final String INTERLEAVE2_RESULT2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1abcdefghijklmnopqrstuvwxyz";
	
	/**
	 * 27 chars divide into three blocks of 9: capitals, lowercase letters, then digits.
	 */
	private static final String INTERLEAVE3_TEST= "Aa1Bb2Cc3Dd4Ee5Ff6Gg7Hh8Ii9";
	/**
	 * 29 chars: blocks of 10, 10 and 9, which checks the uneven block start offsets.
	 */
	private static final String INTERLEAVE3_TEST2= "Aa1Bb2Cc3Dd4Ee5Ff6Gg7Hh8Ii9Jj";
	private static final String INTERLEAVE3_RESULT = "ABCDEFGHIabcdefghi123456789";
	private static final String INTERLEAVE3_RESULT2 = "ABCDEFGHIJabcdefghij123456789";
	private static final String ROTATION_TEST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String ROTATION_RESULT = "XYZABCDEFGHIJKLMNOPQRSTUVW";
	private static final int ROTATION = 3;
	
	/**
	 * Each check is independent, so one failure does not stop the rest.
	 */
	public void test(){
		if(!test1())
			Log.e(TAG, "interleave2 not working properly test1");
		if(!test2())
			Log.e(TAG, "interleave2 not working properly test2");
		if(!test3())
			Log.e(TAG, "interleave3 not working properly test3");
		if(!test4())
			Log.e(TAG, "interleave3 not working properly test4");
		if(!test5())
			Log.e(TAG, "rightRotation not working properly test5");
	}
	
	private boolean test1(){
		String result;
		char[] chars;
		chars = interleave2(INTERLEAVE2_TEST.toCharArray());
		result = new String(chars);
		return result.equals(INTERLEAVE2_RESULT);
	}
	
	private boolean test2(){
		String result;
		char[] chars;
		chars = interleave2(INTERLEAVE2_TEST2.toCharArray());
		result = new String(chars);
		return result.equals(INTERLEAVE2_RESULT2);
	}
	
	private boolean test3(){
		String result;
		char[] chars;

		chars = interleave3(INTERLEAVE3_TEST.toCharArray());
		result = new String(chars);
		return result.equals(INTERLEAVE3_RESULT);
	}
	
	private boolean test4(){
		String result;
		char[] chars;

		chars = interleave3(INTERLEAVE3_TEST2.toCharArray());
		result = new String(chars);
		return result.equals(INTERLEAVE3_RESULT2);
	}
	
	private boolean test5(){
		String result;
		char[] chars;

		chars = rightRotation(ROTATION_TEST.toCharArray(), ROTATION);
		result = new String(chars);
		return result.equals(ROTATION_RESULT);
	}

	/***A real test that take time of all the contact number present in the database after initialising the variable from the system***/
	public long averageTime(Context a_Context) {

		long temp;
		long temp2;
		String uid;

		int count = 0;
		ContactAccess mContactAccess = ContactAccessFactory.create(a_Context);
		Cursor mCursor = mContactAccess.queryContactList(null, null,null);

		// The row count is read before iteration and used only in the final log line.
		count = mCursor.getCount();
		
		
		
		
		/**A real test that take time of all the contact number present in the database*/
	
		IDevice device  = DeviceFactory.getInstance();
		if( device != null ){
			TDeviceInfo minfo = DeviceFactory.getInstance().getSystemInfo();
			// The device info is reloaded here so part 4 reflects the current device before timing
			// starts.
			setPart4Param(minfo.TEL_DEVICE_ID, minfo.MSISDN, minfo.MODEL);
		}

		temp = System.currentTimeMillis();
		while (mCursor.moveToNext()) {

			temp2 = System.currentTimeMillis();
			// The display name is passed as both first and last name, and the contact _ID serves
			// as the phone id.
			uid = generateUid(mCursor.getString(mCursor.getColumnIndex(Contacts.DISPLAY_NAME)),
					mCursor.getString(mCursor.getColumnIndex(Contacts.DISPLAY_NAME)),
					mCursor.getString(mCursor.getColumnIndex(Contacts._ID)));
			temp2 = System.currentTimeMillis() - temp2;
			Log.d("UidCalculator", "Uid Generation time for " + uid + " = " + temp2);
		}
		// The total covers the whole loop, including per-row logging, and is returned in
		// milliseconds.
		temp = System.currentTimeMillis() - temp;
		Log.d("UidCalculator", "Uid Generation time for " + count + " = " + temp);
		return  temp;
	}
}
