/*
 * Copies contacts stored on the SIM card into the phone's contacts through ContactAccess.
 * startQuery opens a cursor on the SIM provider in the inherited mCursor, and getCount reports its
 * row count. invokeImport then walks the rows: it splits each name into a bare name and a phone
 * type taken from a two-character suffix, adds the contact with its number and comma-separated
 * emails, and reports progress for each row. The cursor is closed and cleared after the walk, so
 * startQuery must run before each invokeImport.
 */
package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.BImportAbstract;

import java.util.ArrayList;
import java.util.List;

public class SimImport extends BImportAbstract
{
    private static final String TAG = "SimImport - ";

    /**
     * invokeImport reads these columns by index, so their order matters; it checks the third
     * column by name before using it.
     */
    private static String[] PROJECTION = new String[]
            { "name", "number", "emails" };

    public SimImport(Context a_Context, IImportListener a_mImportListener)
    {
        super(a_Context, a_mImportListener);
    }

    @Override
    public boolean startQuery()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("APPBKP", TAG
                    + "startQuery()");
        }
        Uri uriSIMContacts;
        // Build.VERSION.SDK is a string and is parsed here; API level 4 and later use the icc
        // authority, and older releases use the sim one.
        if (Integer.parseInt(Build.VERSION.SDK) >= 4)
        {
            uriSIMContacts = Uri.parse("content://icc/adn");
        }
        else
        {
            uriSIMContacts = Uri.parse("content://sim/adn");
        }
        boolean result = true;
        // A provider exception makes the result false and leaves mCursor as it was. A query that
        // returns null without throwing still reports true and leaves mCursor null, which
        // invokeImport answers with sendEnd.
        try
        {
            mCursor = mContext.getContentResolver().query(
                    uriSIMContacts, PROJECTION, null, null, null);
        }
        catch (Exception e)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("APPBKP_SRV", TAG
                        + "open ", e);
            }

            result = false;
        }

        return result;
    }

    @Override
    public void invokeImport() throws InterruptedException
    {
        if (AppConfig.DEBUG)
        {
            Log.d("APPBKP", TAG
                    + "invokeImport()");
        }
        // Filled by parseName for each row: index 0 holds the name without its suffix and index 1
        // the boxed type; the same array is reused for every row.
        Object aoParse[] = new Object[2];
        // The cancel flag and the treated-item counter restart on each call.
        mCanceled = false;
        miItemCountTreated = 0;

        if (mCursor == null)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("APPBKP", TAG
                        + "invokeImport invalid cursor");
            }

            // Without a cursor the import ends at once, and only the end notification is sent.
            sendEnd();
        }
        else
        {
            mImportInvoked = true;

            // An empty cursor skips the loop but still closes and clears the cursor.
            if (mCursor.moveToFirst())
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("APPBKP", TAG
                            + "invokeImport nb max contact to migrate "
                            + mCursor.getCount());
                }
                // Pauses half a second before the first row; an interrupt during the pause throws
                // InterruptedException out of the method.
                Thread.sleep(500);
                do
                {
                    String name = mCursor.getString(0);
                    String number = mCursor.getString(1);
                    String emails = null;
                    String aEmailArray[] = null;
                    // Emails are read only when the provider returned a third column named emails.
                    if (mCursor.getColumnCount() >= 3
                            && mCursor.getColumnName(2).equalsIgnoreCase("emails"))
                    {
                        emails = mCursor.getString(2);
                        if (!TextUtils.isEmpty(emails))
                        {
                            aEmailArray = emails.split(","); // From CSV
                        }
                    }
                    if (AppConfig.DEBUG)
                    {
                        Log.v("APPBKP", TAG
                                + "copy" + " - " + "person " + name + ", phone = " + number + ", email = "
                                + emails);
                    }

                    // first try to create a contact
                    ContactHandle oHandle = parseName(name, aoParse);
                    // An empty handle means there is no existing contact to extend, so a new
                    // contact is created with all its data in one add call.
                    if (oHandle.isEmpty())
                    {
                        ContentValues oValues = new ContentValues();
                        // Structured-name support decides whether the bare name is stored as the
                        // given name or as the formatted name.
                        if (getContactAccess().supportStructuredName())
                        {
                            oValues.put("NAME_GIVEN_NAME", (String) aoParse[0]);
                        }
                        else
                        {
                            oValues.put("NAME_FORMATTED_NAME", (String) aoParse[0]);
                        }
                        // phones and emails go into the same data list
                        List<ContentValues> oDataValues = null;

                        // The data list is created only when needed, so a row with neither a
                        // number nor emails passes null to add.
                        if (number != null && number.length() > 0)
                        {
                            if (oDataValues == null)
                            {
                                oDataValues = new ArrayList<ContentValues>();
                            }
                            ContentValues oPhoneValues = new ContentValues();
                            oPhoneValues.put("KING", Integer.valueOf(ContactAccess.KIND_PHONE));
                            oPhoneValues.put("PHONE_NUMBER", number);
                            // The phone and every email share the type parsed from the name
                            // suffix.
                            oPhoneValues.put("CONTACT_ACCESS_TYPE", (Integer) aoParse[1]);

                            oDataValues.add(oPhoneValues);
                        }

                        if (aEmailArray != null && aEmailArray.length > 0)
                        {
                            if (oDataValues == null)
                            {
                                oDataValues = new ArrayList<ContentValues>();
                            }
                            for (String email : aEmailArray)
                            {
                                ContentValues oEmailValues = new ContentValues();
                                oEmailValues.put("KING", Integer.valueOf(ContactAccess.KIND_EMAIL));
                                oEmailValues.put("EMAIL_DATA", email);
                                oEmailValues.put("CONTACT_ACCESS_TYPE", (Integer) aoParse[1]);

                                oDataValues.add(oEmailValues);
                            }
                        }
                        // A failed add only logs, and only in debug builds; the row still counts
                        // toward progress.
                        oHandle = getContactAccess().add(oValues, oDataValues);

                        if (oHandle.isEmpty() && AppConfig.DEBUG)
                        {
                            Log.v("APPBKP_SRV", TAG
                                    + "Error inserting contact");
                        }

                    }
                    else
                    {
                        // For an existing contact, the number and each email are added as separate
                        // fields, and each insert is checked through the Uri it returns.
                        if (number != null && number.length() > 0)
                        {
                            ContactAccess.ContactField oPhone = new ContactAccess.ContactField();
                            oPhone.Kind = ContactAccess.KIND_PHONE;
                            oPhone.Type = (Integer) aoParse[1];
                            oPhone.Data1 = number;
                            Uri oUri = getContactAccess().addField(oHandle, oPhone);
                            if (oUri == null && AppConfig.DEBUG)
                            {
                                Log.v("APPBKP_SRV", TAG
                                        + "Error inserting phone");
                            }
                        }

                        if (aEmailArray != null && aEmailArray.length > 0)
                        {
                            for (String email : aEmailArray)
                            {
                                ContactAccess.ContactField oEmail = new ContactAccess.ContactField();
                                oEmail.Kind = ContactAccess.KIND_EMAIL;
                                oEmail.Type = (Integer) aoParse[1];
                                oEmail.Data1 = email;
                                Uri oUri = getContactAccess().addField(oHandle, oEmail);
                                if (oUri == null && AppConfig.DEBUG)
                                {
                                    Log.v("APPBKP_SRV", TAG
                                            + "Error inserting email");
                                }
                            }
                        }
                    }
                    // Notify progress for the current contact
                    sendItemName(name);
                    // One progress unit for each SIM row, whether or not the insert worked.
                    sendProgress(1);// one entry
                }
                while (mCursor.moveToNext() && !mCanceled);

            }
            // The cancel flag is checked after a row is finished, so a cancel still completes the
            // current contact. Afterwards the cursor is closed and cleared, so getCount returns 0
            // and a new startQuery is needed.
            mCursor.close();
            mCursor = null;
            mImportInvoked = false;
        }

    }

    @Override
    public int getCount()
    {
        // Row count of the open query; 0 before startQuery or after invokeImport has finished.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Take the given name in parameter to parse it and detect its type
     * 
     * @param a_sName the name to analyse
     * @param aoParse An array that has to have 2 entries
     * @return an empty ContactHandle
     */
    private ContactHandle parseName(String a_sName, Object[] aoParse)
    {
        // Type 2 stays in effect when there is no suffix or the suffix letter is not recognized.
        int type = 2; // mobile
        String name = a_sName;
        int length = 0;
        if (name != null)
        {
            length = name.length();
        }
        else
        {
            if (AppConfig.DEBUG)
            {
                Log.v("APPBKP_SRV", TAG
                        + "parseName name is NULL");
            }
        }
        // Example: "John/W" has length 6 and a '/' at index 4, so the type becomes 3 and the name
        // "John". A null or one-character name gives length - 2 < 0 and skips the check, so a null
        // name is returned as null with type 2.
        if (length - 2 >= 0 && name.charAt(length - 2) == '/')
        { // Check if
          // at least 2 letters
          // and the
          // first is '/'
            char lastLetter = Character.toUpperCase(name.charAt(length - 1)); // capitalyze
                                                                              // the
                                                                              // last
                                                                              // letter
            if (lastLetter == 'W')
            {
                type = 3; // work
            }
            else if (lastLetter == 'M')
            {
                type = 2; // mobile
            }
            else if (lastLetter == 'H')
            {
                type = 1; // home
            }
            else if (lastLetter == 'O')
            {
                type = 7; // other
            }
            // The suffix is removed even when the letter is not recognized: "Ann/x" becomes "Ann"
            // with type 2, and "/H" becomes an empty name with type 1.
            name = name.substring(0, length - 2); // remove characters at index
                                                  // length-2 and length-1
        }
        // aoParse needs at least two slots; the int is autoboxed here, and callers cast it back to
        // Integer.
        aoParse[0] = name;
        aoParse[1] = type;

        // there is no possible know by looking to name, enable to search in db,
        // other number number are stored on sim card so search in db not
        // necessary
        return ContactAccessFactory.createEmpty();
    }
}
