package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * An access point of the phone's telephony provider: the preferred one is read and set.
 */
public class Apn {

    private static final String TAG = "Apn - ";

    private static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");

    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    private final Context mContext;

    public String mName;

    public String mApn;

    public String mProxy;

    public String mPort;

    public Apn(Context a_Context) {
        mContext = a_Context;
    }

    /**
     * Reads the preferred APN of the phone.
     *
     * @return false if there is none or the provider cannot be read
     */
    public boolean loadCurrent() {
        boolean loaded = false;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(PREFERRED_APN_URI,
                    new String[] {"name", "apn", "proxy", "port"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                mName = cursor.getString(0);
                mApn = cursor.getString(1);
                mProxy = cursor.getString(2);
                mPort = cursor.getString(3);
                loaded = true;
            }
        } catch (RuntimeException e) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "loadCurrent", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return loaded;
    }

    /**
     * Makes the phone's APN of this name (for the SIM's operator) the preferred one.
     *
     * @return true if the preferred APN was changed
     */
    public boolean setSelectedApn() {
        boolean selected = false;
        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String numeric = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
            cursor = resolver.query(CARRIERS_URI, new String[] {"_id"}, "apn = ? AND numeric = ?",
                    new String[] {mApn, numeric}, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("apn_id", cursor.getLong(0));
                selected = resolver.update(PREFERRED_APN_URI, values, null, null) > 0;
            }
        } catch (RuntimeException e) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "setSelectedApn", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return selected;
    }
}
