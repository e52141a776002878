/*
 * Holds the settings of one sync account and reads and writes them as rows of an account content
 * provider, defaulting to Sync.Account.CONTENT_URI. Rows are picked out by a numeric "type" column
 * and a "selected" flag. getDefault builds an object from the first selected row of a type,
 * decrypting username, password and msisdn with a Blowfish key. create inserts a row and keeps its
 * new id, and save rewrites the row at that id. Static helpers set the syncing flag, delete rows
 * and clear the selected flag, and the Parcelable methods carry every field across a Parcel in one
 * fixed order.
 */
package com.dalvato.sync.client.launcher;

import android.content.ContentUris;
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
 * This object maintains information about an SyncAdapter account as well as the database token. It also provides some
 * convenience functions.
 */
public class TVoxSyncAccount implements Parcelable
{

    /**
     * Prefix put before every debug message this class logs.
     */
    private static final String TAG = "TVoxSyncAccount - ";

    public final static String INTENT_PARAM = "syncAccount";
    /**
     * Values stored in the "type" column. isSyncing, setSyncing and hasCredentials only look at
     * type 0 rows, while saveTypeAccount works on type 1 rows.
     */
    public final static int TYPE_VOXSYNC_ACCOUNT = 0;
    public final static int TYPE_ANDROID_ACCOUNT = 1;

    // Variables
    public String Username;
    /**
     * Held here as plain text; it is encrypted only when putEncodedString writes it to the
     * provider, and decrypted when read back.
     */
    public String Password;
    public String SyncServerUrl;
    /**
     * Stored in the "serverWifi" column, next to the "server" column that holds SyncServerUrl.
     */
    public String SyncServerUrlWifi;
    public String Database;
    public String Msisdn;
    public String Label;

    /**
     * Read from the "icon" column and carried through a Parcel, but getContentValues puts no icon
     * value, so create and save do not write it.
     */
    public int IconId;

    /**
     * Written to and matched against the "type" column; the code here uses 0
     * (TYPE_VOXSYNC_ACCOUNT) or 1 (TYPE_ANDROID_ACCOUNT).
     */
    public int Type;
    /**
     * Copied as is to and from the "iparam" column.
     */
    public int iParam;

    /**
     * Provider row id. create sets it from the returned URI and retrieveTVoxSyncAccount from
     * "_id". save appends it to the URI, so an object that was never created or loaded keeps Id 0
     * and addresses ".../0".
     */
    public long Id;

    /**
     * Mirrors the "selected" column; the selected row of a type is the one getDefault returns.
     */
    public boolean Default;

    public boolean SyncWhileRoaming;
    /**
     * Mirrors the "wifi" column, stored as 1 or 0.
     */
    public boolean SyncWhileWifi;

    public boolean AutoSync;

    /**
     * Leaves every field at its Java default: null strings, zero numbers and Default false, unlike
     * the other constructors.
     */
    public TVoxSyncAccount() {}

    public TVoxSyncAccount(String a_Login, String a_Password, String a_SyncServerUrl, String a_SyncServerUrlWifi, String a_Database, boolean a_SyncWhileRoaming,
            boolean a_SyncWhileWifi, boolean a_AutoSync)
    {
        // Delegates with a null Msisdn, which putEncodedString later stores unencrypted as null.
        this(a_Login, a_Password, a_SyncServerUrl, a_SyncServerUrlWifi, a_Database, null, a_SyncWhileRoaming, a_SyncWhileWifi, a_AutoSync);
    }

    public TVoxSyncAccount(String a_Login, String a_Password, String a_SyncServerUrl, String a_SyncServerUrlWifi, String a_Database, String a_Msisdn,
            boolean a_SyncWhileRoaming, boolean a_SyncWhileWifi, boolean a_AutoSync)
    {
        this.Username = a_Login;
        this.Password = a_Password;
        this.SyncServerUrl = a_SyncServerUrl;
        this.SyncServerUrlWifi = a_SyncServerUrlWifi;
        this.Database = a_Database;
        this.Msisdn = a_Msisdn;

        this.SyncWhileRoaming = a_SyncWhileRoaming;
        this.SyncWhileWifi = a_SyncWhileWifi;
        this.AutoSync = a_AutoSync;

        // Accounts built this way are marked selected, so saving them makes them the default of
        // their type.
        this.Default = true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Checks whether both login and password are set.
     * 
     * @return true if login and password has been entered properly
     */
    public boolean hasLoginAndPassword()
    {
        // Treats an empty string the same as null, so "" for either field means no credentials.
        return (Username != null) && (Username.length() != 0) && (Password != null) && (Password.length() != 0);
    }

    /**
     * Remove all accounts from the database
     * 
     * @param a_Context The application's context.
     */
    public static void deleteAll(final Context a_Context)
    {
        deleteAll(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Remove all accounts from the given provider.
     * 
     * @param a_Context The application's context.
     * @param a_AccountUri the Uri of the Sync Account provider
     */
    public static void deleteAll(final Context a_Context, Uri a_AccountUri)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP_SRV", TAG + "deleteAll");
        }

        // A null selection asks the provider to delete every row at that URI, whatever its type or
        // flag.
        a_Context.getContentResolver().delete(a_AccountUri, null, null);
    }

    /**
     * Delete some account of a certain type.
     * 
     * @param a_Context This thread's context.
     * @param a_Type Type Account.
     */
    public static void delete(final Context a_Context, int a_Type)
    {
        // Deletes all rows of the given type, whether selected or not.
        a_Context.getContentResolver().delete(Sync.Account.CONTENT_URI, "type=?", new String[] { String.valueOf(a_Type) });
    }

    /**
     * Check if the account is actually synchronizing.
     * 
     * @param a_Context The application's context.
     * @return true if account is synchronizing, false otherwise.
     */
    public static boolean isSyncing(final Context a_Context)
    {
        return isSyncing(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Check if the account is actually synchronizing.
     * 
     * @param a_Context The application's context.
     * @return true if account is synchronizing, false otherwise.
     */
    public static boolean isSyncing(final Context a_Context, Uri a_AccountUri)
    {
        boolean bIsSyncing;
        Cursor oCursor;

        bIsSyncing = false;

        // Reads only the "syncing" column of the selected type 0 row; if the provider returns
        // several such rows, only the first is looked at.
        oCursor = a_Context.getContentResolver().query(a_AccountUri, new String[] { "syncing" }, "selected=? AND type=?",
                new String[] { "1", String.valueOf(TYPE_VOXSYNC_ACCOUNT) }, null);
        if (oCursor != null)
            if (oCursor.moveToFirst())
            {
                // Any positive value counts as syncing. A null cursor or an empty result leaves
                // the answer false.
                bIsSyncing = oCursor.getInt(0) > 0 ? true : false;
                oCursor.close();
            }
            else
                oCursor.close();

        return bIsSyncing;
    }

    /**
     * Update syncing flag.
     * 
     * @see TVoxSyncAccount
     * @param a_Context Target's context. Can be application or thread context.
     * @param a_Syncing New flag value.
     */
    public static void setSyncing(Object a_Context, final boolean a_Syncing)
    {
        setSyncing(a_Context, Sync.Account.CONTENT_URI, a_Syncing);
    }

    /**
     * Update syncing flag.
     * 
     * @see TVoxSyncAccount
     * @param a_Context Target's context. Can be application or thread context.
     * @param a_Syncing New flag value.
     */
    public static void setSyncing(Object a_Context, Uri a_AccountUri, final boolean a_Syncing)
    {
        Cursor oCursor;
        long accountId;

        // The Object parameter is cast to Context, so passing anything else throws
        // ClassCastException. The query only finds the id of the selected type 0 row at
        // a_AccountUri.
        oCursor = ((Context) a_Context).getContentResolver().query(a_AccountUri, new String[] { "_id" }, "selected=? AND type=?",
                new String[] { "1", String.valueOf(TYPE_VOXSYNC_ACCOUNT) }, null);
        if (oCursor != null)
            if (oCursor.moveToFirst())
            {
                accountId = oCursor.getLong(0);
                oCursor.close();

                // Writes 1 or 0 into "syncing" of that row, addressed by appending the id to
                // Sync.Account.CONTENT_URI; for example, id 7 gives ".../7". When no row matches,
                // nothing is written.
                final ContentValues oValues = new ContentValues();
                if (a_Syncing)
                    oValues.put("syncing", 1);
                else
                    oValues.put("syncing", 0);
                ((Context) a_Context).getContentResolver().update(ContentUris.withAppendedId(Sync.Account.CONTENT_URI, accountId), oValues, null, null);
            }
            else
                oCursor.close();
    }

    /**
     * Obtain the default account of a given type
     * 
     * @param a_Context This thread's context.
     * @return account if a matching account has been created, null otherwise
     */
    public static TVoxSyncAccount getDefault(Object a_Context, int a_AccountType)
    {
        return getDefault(a_Context, Sync.Account.CONTENT_URI, a_AccountType);
    }

    /**
     * Obtain account
     * 
     * @param a_Context This thread's context.
     * @return account if a matching account has been created, null otherwise
     */
    public static TVoxSyncAccount getDefault(Object a_Context, Uri a_AccountUri, int a_AccountType)
    {
        // Uses the application wide key from AppConfig for decrypting the encoded columns.
        return getDefault(a_Context, a_AccountUri, a_AccountType, AppConfig.BLOWFISH_PRIVATE_KEY);
    }

    public static TVoxSyncAccount getDefault(Object a_Context, Uri a_AccountUri, int a_AccountType, String a_BlowFishKey)
    {
        TVoxSyncAccount oAccount;
        Cursor oCursor;

        oAccount = null;

        // A null projection returns all columns, which retrieveTVoxSyncAccount needs: it looks up
        // each column by name with getColumnIndexOrThrow, which throws IllegalArgumentException
        // for a missing one.
        oCursor = ((Context) a_Context).getContentResolver().query(a_AccountUri, null, "selected=? AND type=?",
                new String[] { "1", String.valueOf(a_AccountType) }, null);
        if (oCursor != null)
            if (oCursor.moveToFirst())
            {
                // Only the first matching row becomes the account; if there is none, the result
                // stays null.
                oAccount = retrieveTVoxSyncAccount(oCursor, a_BlowFishKey);
                oCursor.close();
            }
            else
                oCursor.close();

        return oAccount;
    }

    /**
     * Copies the current cursor row into a new account. The three encoded columns go through
     * getDecodedString, and each integer flag column becomes true when it is greater than zero.
     */
    private static TVoxSyncAccount retrieveTVoxSyncAccount(Cursor a_Cursor, String a_BlowFishKey)
    {
        TVoxSyncAccount oAccount;
        int iTemp;

        oAccount = new TVoxSyncAccount();
        // username, password and msisdn are the only columns stored encrypted; the rest are read
        // as plain values.
        oAccount.Username = getDecodedString(a_Cursor, "username", a_BlowFishKey);
        oAccount.Password = getDecodedString(a_Cursor, "password", a_BlowFishKey);
        oAccount.Msisdn = getDecodedString(a_Cursor, "msisdn", a_BlowFishKey);
        oAccount.Id = a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow("_id"));
        oAccount.Label = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("label"));
        oAccount.Database = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("database"));
        oAccount.SyncServerUrl = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("server"));
        oAccount.SyncServerUrlWifi = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow("serverWifi"));
        oAccount.IconId = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("icon"));
        oAccount.Type = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("type"));
        oAccount.iParam = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("iparam"));

        iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("roaming"));
        if (iTemp > 0)
            oAccount.SyncWhileRoaming = true;
        else
            oAccount.SyncWhileRoaming = false;

        iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("wifi"));
        if (iTemp > 0)
            oAccount.SyncWhileWifi = true;
        else
            oAccount.SyncWhileWifi = false;

        iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("autosync"));
        if (iTemp > 0)
            oAccount.AutoSync = true;
        else
            oAccount.AutoSync = false;

        // The "selected" column fills Default, so an account loaded by getDefault always has
        // Default true.
        iTemp = a_Cursor.getInt(a_Cursor.getColumnIndexOrThrow("selected"));
        if (iTemp > 0)
            oAccount.Default = true;
        else
            oAccount.Default = false;

        return oAccount;
    }

    /**
     * Returns the column's text, decrypted with BlowFishTool when both the value and the key are
     * non-empty. A null or empty value comes back as it is, and an empty key returns the stored
     * text undecoded rather than failing as putEncodedString does.
     */
    public static String getDecodedString(Cursor a_Cursor, String a_ColumnName, String a_BlowFishKey)
    {
        String result = null;

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + " Decoding column " + a_ColumnName);

        if (a_Cursor.getColumnIndexOrThrow(a_ColumnName) != -1)
        {
            result = a_Cursor.getString(a_Cursor.getColumnIndexOrThrow(a_ColumnName));
            if (!TextUtils.isEmpty(result))
            {
                if (!TextUtils.isEmpty(a_BlowFishKey))
                {
                    if (AppConfig.DEBUG)
                        Log.d("VODAFONEBACKUP_SRV", TAG + " Try decoding " + a_ColumnName);
                    String DecodedResult = BlowFishTool.decrypt(result, a_BlowFishKey);
                    if (AppConfig.DEBUG)
                        Log.d("VODAFONEBACKUP_SRV", TAG + " decoding " + a_ColumnName + " done");

                    result = DecodedResult;
                }
            }
            else
            {
                if (AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP_SRV", TAG + "No Value to decode " + a_ColumnName);
            }
        }
        return result;
    }

    /**
     * Update the stored record of this account.
     * 
     * @see TVoxSyncAccount
     * @param a_Context This thread's context.
     * @return true if account has been properly saved, false otherwise.
     */
    public boolean save(Context a_Context)
    {
        return save(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Update the stored record of this account.
     * 
     * @see TVoxSyncAccount
     * @param a_Context This thread's context.
     * @return true if account has been properly saved, false otherwise.
     */

    public boolean save(Context a_Context, Uri a_AccountUri)
    {
        return save(a_Context, a_AccountUri, AppConfig.BLOWFISH_PRIVATE_KEY);
    }

    /**
     * Only updates an existing row. If no row exists at Id, it inserts nothing and returns false,
     * so new accounts must go through create first.
     */
    public boolean save(Context a_Context, Uri a_AccountUri, String a_BlowFishKey)
    {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "save");

        final Uri oUri;
        Cursor oCursor;

        boolean result;

        result = false;

        // Builds the row URI from Id; for example, Id 12 gives ".../12" under a_AccountUri.
        oUri = Uri.withAppendedPath(a_AccountUri, Long.toString(Id));

        // Queries the row first only to check that it exists before updating it.
        oCursor = a_Context.getContentResolver().query(oUri, null, null, null, null);
        if (oCursor != null)
            if (oCursor.moveToFirst())
            {
                // The cursor is closed before getContentValues runs, because that call may itself
                // update other rows through clearDefault.
                oCursor.close();

                // Passing true lets getContentValues clear the selected flag on every selected row
                // of this Type first, so after the update this row is the selected one of its
                // type.
                final ContentValues oValues = getContentValues(a_Context, a_AccountUri, a_BlowFishKey, true);

                a_Context.getContentResolver().update(oUri, oValues, null, null);
                // Reports success once the row exists, whatever count update returns.
                result = true;
            }
            else
                oCursor.close();

        return result;
    }

    /**
     * Puts a_String under a_Key, encrypted when it is non-empty. A null or empty value is stored
     * as it is, with no key needed, while a non-empty value with an empty key throws a
     * RuntimeException and nothing is put.
     */
    public static void putEncodedString(ContentValues a_Values, String a_Key, String a_String, String a_BlowFishKey)
    {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + " Encoding " + a_Key);

        String result = a_String;
        if (!TextUtils.isEmpty(a_String))
        {
            if (!TextUtils.isEmpty(a_BlowFishKey))
            {
                result = BlowFishTool.encrypt(a_String, a_BlowFishKey);
                if (AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP_SRV", TAG + " Encoding OK  " + a_Key);
            }
            else
            {
                throw new RuntimeException("No a_BlowFishKey in putEncodedString! value:" + a_String + " data:" + a_Key + " Key:" + a_BlowFishKey);
            }

        }
        else
        {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP_SRV", TAG + "No value to encode " + a_Key);
        }

        // The key is always put, so a null field writes a null column value instead of leaving the
        // old value in place.
        a_Values.put(a_Key, result);

    }

    /**
     * Create a new account record in database.
     * 
     * @see TVoxSyncAccount
     * @param a_Context This thread's context.
     * @return true if account was properly saved, false otherwise.
     */
    public boolean create(Context a_Context)
    {
        return create(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Create a new account record in database.
     * 
     * @see TVoxSyncAccount
     * @param a_Context This thread's context.
     * @return true if account was properly saved, false otherwise.
     */

    public boolean create(Context a_Context, Uri a_AccountUri)
    {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "create");

        boolean result = false;

        // Always uses the AppConfig key. Passing false skips clearDefault, so rows of this type
        // that are already selected keep selected set to 1.
        final ContentValues oValues = getContentValues(a_Context, a_AccountUri, AppConfig.BLOWFISH_PRIVATE_KEY, false);

        final Uri oUri = a_Context.getContentResolver().insert(a_AccountUri, oValues);
        if (oUri != null)
        {
            // The new row id is the last path segment of the returned URI; for example, ".../5"
            // gives Id 5. A segment that is not a number would throw NumberFormatException.
            Id = Long.parseLong(oUri.getLastPathSegment());
            result = true;
        }
        return result;
    }

    /**
     * Builds the column values for create and save. When a_ClearDefault is true and Default is
     * set, it also writes to the provider through clearDefault before returning.
     */
    private ContentValues getContentValues(Context a_Context, Uri a_AccountUri, String a_BlowFishKey, boolean a_ClearDefault)
    {
        ContentValues oValues;
        oValues = new ContentValues();

        putEncodedString(oValues, "username", Username, a_BlowFishKey);
        putEncodedString(oValues, "password", Password, a_BlowFishKey);
        putEncodedString(oValues, "msisdn", Msisdn, a_BlowFishKey);

        oValues.put("label", Label);
        oValues.put("serverWifi", SyncServerUrlWifi);
        oValues.put("server", SyncServerUrl);
        oValues.put("database", Database);
        oValues.put("iparam", iParam);

        oValues.put("type", Type);

        if (Default)
        {
            if (a_ClearDefault)
                clearDefault(a_Context, a_AccountUri, Type);

            oValues.put("selected", 1);
        }
        else
            oValues.put("selected", 0);

        // Booleans are stored as 1 or 0 and read back with a greater than zero test.
        oValues.put("roaming", SyncWhileRoaming ? 1 : 0);
        oValues.put("wifi", SyncWhileWifi ? 1 : 0);
        oValues.put("autosync", AutoSync ? 1 : 0);

        return oValues;
    }

    /**
     * Clear the default account.
     * 
     * @param a_Context This thread's context.
     * @param a_AccountType We want to remove the default account associate to this type
     */
    public static void clearDefault(Context a_Context, int a_AccountType)
    {
        clearDefault(a_Context, Sync.Account.CONTENT_URI, a_AccountType);
    }

    public static void clearDefault(Context a_Context, Uri a_AccountUri, int a_AccountType)
    {
        // A null or empty URI makes this a no-op, so nothing is cleared.
        if ((a_AccountUri == null) || (a_AccountUri.toString().length() == 0))
            return;
        final ContentValues oDefaultValues = new ContentValues(1);
        oDefaultValues.put("selected", 0);
        // Sets selected to 0 on every selected row of the type in one update.
        a_Context.getContentResolver().update(a_AccountUri, oDefaultValues, "selected=? AND type=?",
                new String[] { "1", String.valueOf(a_AccountType) });
    }

    /**
     * Account class loader
     */
    public static final Parcelable.Creator<TVoxSyncAccount> CREATOR = new Parcelable.Creator<TVoxSyncAccount>() {
        // Rebuilds an account with the private Parcel constructor.
        public TVoxSyncAccount createFromParcel(Parcel in)
        {
            return new TVoxSyncAccount(in);
        }

        public TVoxSyncAccount[] newArray(int size)
        {
            return new TVoxSyncAccount[size];
        }
    };

    /**
     * Account class marshalling
     */
    @Override
    public void writeToParcel(Parcel a_Out, int a_Flags)
    {

        // Write order must match the read order of the Parcel constructor exactly; adding or
        // moving a field on one side only scrambles every field after it.
        a_Out.writeLong(Id);
        a_Out.writeString(Label);
        a_Out.writeString(Username);
        a_Out.writeString(Password);
        a_Out.writeString(SyncServerUrl);
        a_Out.writeString(SyncServerUrlWifi);
        a_Out.writeString(Database);
        a_Out.writeString(Msisdn);
        a_Out.writeInt(IconId);
        a_Out.writeInt(Type);
        a_Out.writeInt(iParam);

        // Booleans are written as the ints 1 or 0, since the constructor reads them back with
        // readInt.
        if (Default)
            a_Out.writeInt(1);
        else
            a_Out.writeInt(0);

        if (SyncWhileRoaming)
            a_Out.writeInt(1);
        else
            a_Out.writeInt(0);

        if (SyncWhileWifi)
            a_Out.writeInt(1);
        else
            a_Out.writeInt(0);

        if (AutoSync)
            a_Out.writeInt(1);
        else
            a_Out.writeInt(0);
    }

    /**
     * Account class unmarshalling constructor
     */
    private TVoxSyncAccount(Parcel a_In)
    {

        // Reads in the same order as writeToParcel, with each boolean taken from an int greater
        // than zero.
        Id = a_In.readLong();
        Label = a_In.readString();
        Username = a_In.readString();
        Password = a_In.readString();
        SyncServerUrl = a_In.readString();
        SyncServerUrlWifi = a_In.readString();
        Database = a_In.readString();
        Msisdn = a_In.readString();
        IconId = a_In.readInt();
        Type = a_In.readInt();
        iParam = a_In.readInt();

        int iTemp = a_In.readInt();
        if (iTemp > 0)
            Default = true;
        else
            Default = false;

        iTemp = a_In.readInt();
        if (iTemp > 0)
            SyncWhileRoaming = true;
        else
            SyncWhileRoaming = false;

        iTemp = a_In.readInt();
        if (iTemp > 0)
            SyncWhileWifi = true;
        else
            SyncWhileWifi = false;

        iTemp = a_In.readInt();
        if (iTemp > 0)
            AutoSync = true;
        else
            AutoSync = false;
    }

    /**
     * The function stores the TYPE_ANDROID_ACCOUNT variables
     * 
     * @param a_Context The application's context.
     */
    public static boolean saveTypeAccount(Context a_Context, String a_Name, String a_Type)
    {

        boolean bRetour = false;

        // Looks for the selected type 1 (TYPE_ANDROID_ACCOUNT) row using the default provider URI
        // and key.
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(a_Context, 1);

        if (oSyncAccount == null)
        {
            // No such row yet, so a new one is made. The name goes in Username and the account
            // type string in Label, and Default is set so the row becomes the selected one of type
            // 1.
            oSyncAccount = new TVoxSyncAccount();
            oSyncAccount.Username = a_Name;
            oSyncAccount.Label = a_Type;
            oSyncAccount.Type = 1;
            oSyncAccount.Default = true;

            if (!oSyncAccount.create(a_Context))
            {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "saveSyncAdapterAccount unable to create data");
                return bRetour;
            }
        }
        else
        {

            // For an existing row, only Username and Label change. save then rewrites every
            // column, encrypting the other loaded values again and clearing other selected type 1
            // rows.
            oSyncAccount.Username = a_Name;
            oSyncAccount.Label = a_Type;
            if (!oSyncAccount.save(a_Context))
            {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "saveSyncAdapterAccount unable to save data");
                return bRetour;
            }
        }

        bRetour = true;
        return bRetour;
    }

    /**
     * The function checks if the TYPE_VOXSYNC_ACCOUNT exists and checks whether or not the username and password are
     * present
     */
    public static boolean hasCredentials(Context a_Context)
    {

        boolean bRetour = false;

        // Checks the selected type 0 (TYPE_VOXSYNC_ACCOUNT) row; with no such row, the result
        // stays false.
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(a_Context, 0);
        if (oSyncAccount != null)
        {
            bRetour = oSyncAccount.hasLoginAndPassword();
        }

        return bRetour;
    }

    /**
     * Nulls both fields and saves, so putEncodedString writes null to the username and password
     * columns. The result of save is ignored, and when no row exists at Id, only the in-memory
     * fields change.
     */
    public void clearCredentials(Context a_Context)
    {
        Username = null;
        Password = null;
        save(a_Context);
    }
}
