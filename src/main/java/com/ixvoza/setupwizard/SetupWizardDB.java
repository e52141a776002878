/*
 * Keeps one set of setup credentials (MSISDN, token, email, PIN and SIM id) in a content provider
 * table, encrypting each non-empty value with BlowFishTool when writing and decrypting it when
 * reading. create clears the table before inserting its row, and retrieveAutoLoginCredential reads
 * only the first row its query returns. Overloads without a Uri or key fall back to
 * Sync.Autologin.CONTENT_URI and AppConfig.BLOWFISH_PRIVATE_KEY. Instances can also travel as a
 * Parcel, which carries the five strings in a fixed order but not Id.
 */
package com.ixvoza.setupwizard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.encryption.BlowFishTool;

/**
 * 
 *
 * The description class for the AutoLogin
 * This class is designed to serialiaze with the TABLE_AUTOLOGIN
 * Operation CRUD are in synchronous
 */
public class SetupWizardDB implements Parcelable {
	
	private static final String TAG = "AutoLoginDB - ";
	private String mMsisdn;
	private String mToken; 
	private String mEmail;
	private String mPin;
	private String mSIM_ID;
	/**
	 * Row id taken from the Uri returned by a successful insert in create; it stays 0 for objects
	 * built from a cursor or a parcel.
	 */
	public long Id;
	
	/**
	 * Values are held as plain text here; they are only encrypted when create builds the row.
	 */
	public SetupWizardDB(String MSISDN, String TOKEN, String EMAIL, String PIN, String SIM_ID){
		mMsisdn = MSISDN;
		mToken = TOKEN;
		mEmail = EMAIL;
		mPin = PIN;
		mSIM_ID = SIM_ID;
	}
	
	public SetupWizardDB() {
	}
	
	public static void deleteAll(Context a_Context) {
		deleteAll(a_Context, Sync.Autologin.CONTENT_URI);
	}
	
	/**
	 * A null selection removes every row behind the given Uri.
	 */
	public static void deleteAll(Context a_Context, Uri a_AutoLoginUri) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG +"deleteAll");
		}
		a_Context.getContentResolver().delete(a_AutoLoginUri, null, null);
	}
	
	public boolean create(Context a_Context){
		return create(a_Context, Sync.Autologin.CONTENT_URI);
	}
	

	public boolean create(Context a_Context, Uri a_AutoLoginUri){
		boolean result = false;
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG +"create");
		}
		// Building the values first means a non-empty field with an empty key throws here, before
		// the existing row is deleted.
		ContentValues values = getContentValues(a_Context,  a_AutoLoginUri, AppConfig.BLOWFISH_PRIVATE_KEY, false);
		//Write to data base
		// Clean old db value, new one is valid
		a_Context.getContentResolver().delete(a_AutoLoginUri,  null, null);
		// Insert new value
		Uri newAutoLoginEntry = a_Context.getContentResolver().insert(a_AutoLoginUri, values);
		// A null Uri means the insert failed: false is returned and Id keeps its previous value,
		// although the old rows are already gone. A returned Uri ending in /7 sets Id to 7; a
		// non-numeric last segment makes parseLong throw.
		if (newAutoLoginEntry != null) {
			// 	update id
			Id = Long.parseLong(newAutoLoginEntry.getLastPathSegment());
			result = true;
		}
		return result;
	}
	
	private ContentValues getContentValues(Context a_Context, Uri a_AutoLoginUri, String a_BlowFishKey, boolean a_ClearDefault) {
		ContentValues values = new ContentValues();
		putEncodedString(values, "msisdn", mMsisdn, a_BlowFishKey);
		putEncodedString(values, "email", mEmail, a_BlowFishKey);
		putEncodedString(values, "sso_token", mToken, a_BlowFishKey);
		putEncodedString(values, "pin", mPin, a_BlowFishKey);
		putEncodedString(values, "sim_id", mSIM_ID, a_BlowFishKey);
		return values;
	}
	
	/**
	 * Null or empty values are stored as given without encryption, which matches getDecodedString
	 * skipping decryption for them.
	 */
	public static void putEncodedString(ContentValues a_Values, String a_Key, String a_String, String a_BlowFishKey) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + " Decoding " + a_Key);
		}
		String temp = a_String;
		if (!TextUtils.isEmpty(a_String)) {
			if (TextUtils.isEmpty(a_BlowFishKey)) {
				throw new RuntimeException("No a_BlowFishKey in putEncodedString! value:" + a_String + " data:" + a_Key + " Key:" + a_BlowFishKey);
			}
			temp = BlowFishTool.encrypt(a_String, a_BlowFishKey);
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + " Encoding OK  " + a_Key);
			}
		} else if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "No value to encode " + a_String);
		}
		a_Values.put(a_Key, temp);
		
	}

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// The write order must match the reads in the private Parcel constructor; swapping two
		// lines would swap those fields on the receiving side.
		out.writeString(mMsisdn);
		out.writeString(mToken);
		out.writeString(mEmail);
		out.writeString(mPin);
		out.writeString(mSIM_ID);
	}

	/**
	 *  Parcelable Creator
	 */
	public static final Parcelable.Creator<SetupWizardDB> CREATOR
	        = new Parcelable.Creator<SetupWizardDB>() {
	    public SetupWizardDB createFromParcel(Parcel in) {
	        return new SetupWizardDB(in);
	    }

	    public SetupWizardDB[] newArray(int size) {
	        return new SetupWizardDB[size];
	    }
	};
	
	/**
	 * Reads the strings in the same order writeToParcel wrote them.
	 */
	private SetupWizardDB(Parcel in) {
		
		mMsisdn = in.readString();
		mToken = in.readString();
		mEmail = in.readString();
		mPin = in.readString();
		mSIM_ID = in.readString();
	}
	
	//// USED for READ DATABASE TABLE ///////////////////////////////
	public static SetupWizardDB getAutoLoginCredential(Object a_Context){
		return retrieveAutoLoginCredential( a_Context, Sync.Autologin.CONTENT_URI);
	}
	
	public static SetupWizardDB retrieveAutoLoginCredential(Object a_Context, Uri a_AutoLoginUri){
		return retrieveAutoLoginCredential(a_Context, a_AutoLoginUri, AppConfig.BLOWFISH_PRIVATE_KEY);
	}
	
	/**
	 * The cast to Context happens inside the try, so a non-Context argument or a failing query
	 * returns null instead of throwing.
	 */
	public static SetupWizardDB retrieveAutoLoginCredential(Object a_Context, Uri a_AutoLoginUri, String a_BlowFishKey) {
		SetupWizardDB autoLoginDb = null;
		
		// get cursor to AutoLogin table
		Cursor cursor = null;
		try{
		 cursor = ((Context)a_Context).getContentResolver().query(a_AutoLoginUri, null, null, null, null);
		}catch(Exception e){
			return null;
		}
		// A null cursor or an empty table leaves the result null; otherwise only the first row is
		// decoded, and the cursor is closed in both branches.
		if(cursor != null){
			if (cursor.moveToFirst()) {
				//data exists
				autoLoginDb = retrieveAutoLoginCredential(cursor, a_BlowFishKey);
				cursor.close();
			}else{
				//no data
				cursor.close();
			}
		}
		
		return autoLoginDb;
	}
	

	/**
	 * Expects the cursor to be positioned on a row; a missing column makes getColumnIndexOrThrow
	 * throw IllegalArgumentException.
	 */
	private static SetupWizardDB retrieveAutoLoginCredential(Cursor a_Cursor, String a_BlowFishKey) {
		SetupWizardDB autoLoginDB = new SetupWizardDB();
		
		// Read and decode each column of the current row
    	autoLoginDB.mMsisdn = getDecodedString(a_Cursor, "msisdn", a_BlowFishKey);
    	autoLoginDB.mToken = getDecodedString(a_Cursor, "sso_token", a_BlowFishKey);
    	autoLoginDB.mEmail = getDecodedString(a_Cursor, "email", a_BlowFishKey);
    	autoLoginDB.mPin = getDecodedString(a_Cursor, "pin", a_BlowFishKey);
    	autoLoginDB.mSIM_ID = getDecodedString(a_Cursor, "sim_id", a_BlowFishKey);
    	return autoLoginDB;
	}
	
	/**
	 * Returns null or an empty string unchanged, and otherwise the decrypted text of the column.
	 */
	public static String getDecodedString(Cursor a_Cursor, String a_ColumnName, String a_BlowFishKey) {
		String result = null;
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + " Decoding " + a_ColumnName);
		}
		int columnIndex = a_Cursor.getColumnIndexOrThrow(a_ColumnName);
		
		if (columnIndex != -1) {
			result = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow(a_ColumnName));
			if (!TextUtils.isEmpty(result)) {
				// The same rule as on writing: a stored value with no key to decrypt it throws
				// instead of returning the raw text.
				if (TextUtils.isEmpty(a_BlowFishKey)) {
					throw new RuntimeException("No a_BlowFishKey in getDecodedString! value:" + result + " columname:" + a_ColumnName);
				}
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV", TAG + " Try decoding " + a_ColumnName);
				}
				String temp = BlowFishTool.decrypt(result, a_BlowFishKey);
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV", TAG + " decoding " + a_ColumnName);
				}
				result = temp;
			} else if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "No Value to decode " + result);
			}
		}
		return result;
	}


	/**
	* Getters for private fields
	*/
	public String getmMsisdn() {
		return mMsisdn;
	}
	
	public String getmToken() {
		return mToken;
	}

	public String getmEmail() {
		return mEmail;
	}

	public String getmPin() {
		return mPin;
	}
	
	public String getmSIM_ID() {
		return mSIM_ID;
	}
}
