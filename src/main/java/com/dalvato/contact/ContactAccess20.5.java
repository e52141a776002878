package com.dalvato.contact;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Contact access built on the ContactsContract provider.
 */
public class ContactAccess20 extends ContactAccess
{
    /** Defines a contact's table search projection */
    private static final String[] CONTACTS_PROJECTION =
    {
        Contacts._ID,                     // 0
        Contacts.DISPLAY_NAME,            // 1
        Contacts.STARRED,                 // 2
        Contacts.PHOTO_ID,                // 3
    };

    /**
     * Same first four columns as CONTACTS_PROJECTION, so index-based reads of 0..3 work on cursors
     * built from either projection; 4 and 5 are the email address and its owning contact id.
     */
    private static final String[] CONTACTS_PROJECTION_WITH_EMAIL =
    {
        Contacts._ID,                     // 0
        Contacts.DISPLAY_NAME,            // 1
        Contacts.STARRED,                 // 2
        Contacts.PHOTO_ID,                // 3
        CommonDataKinds.Email.DATA,       // 4
        CommonDataKinds.Email.CONTACT_ID  // 5
    };

	/**
	 * Builds an IM sync attribute by OR-ing a type bit from the first switch with a protocol bit
	 * from the second. Unmatched types add nothing, and unmatched protocols leave only the type
	 * bits, so 0 comes back when neither matches.
	 */
	private static int getSyncImAttributeFromTypeAndProtocol(int a_AndroidType, int a_Protocol)
	{
		// Starts at 0 so an unmapped type still lets the protocol bit through, e.g. mapped type 7
		// with protocol 2 gives 32 | 0x4000000.
		int andrconAttribute = 0;

		// Type part of the sync attribute
		switch(toContactAccessType(4, a_AndroidType))
		{
			case 1:
				andrconAttribute = 8;
				break;

			case 3:
				andrconAttribute = 512;
				break;

			case 7:
				andrconAttribute = 32;
				break;
		}

		// Protocol part of the sync attribute
		switch(toContactAccessProtocol(a_Protocol))
		{
			case 0:
				andrconAttribute |= 0x100000;
				break;

			case 1:
				andrconAttribute |= 0x800000;
				break;

			case 2:
				andrconAttribute |= 0x4000000;
				break;

			case 3:
				andrconAttribute |= 0x40000000;
				break;

			case 4:
				andrconAttribute |= 0x20000000;
				break;

			case 5:
				andrconAttribute |= 0x10000000;
				break;

			case 6:
				andrconAttribute |= 0x200000;
				break;

			case 7:
				andrconAttribute |= 0x400000;
				break;

			// Protocols 1 and 8 set the same bit, so the returned attribute cannot tell them
			// apart.
			case 8:
				andrconAttribute |= 0x800000;
				break;
		}

		return andrconAttribute;
	}

	/**
	 * Maps an Android data type to a sync attribute per field. Fields 103 and 115 return 0 for any
	 * unmapped type, and unknown fields return 0 at once. Field 118, and field 100 types other
	 * than 1, 3 and 7, fall through to the shared mapping below.
	 */
	private static int getSyncAttributeFromType(int a_Field, int a_AndroidType)
	{
		switch(a_Field)
		{
			case 100:
				switch(toContactAccessType(2, a_AndroidType))
				{
					case 1:
						return 8;

					case 3:
						return 512;

					case 7:
						return 32;
				}
				// Other types go on with the mapping below the switch
				break;

			case 103:
				switch(toContactAccessType(1, a_AndroidType))
				{
					case 1:
						return 8;

					case 2:
						return 16;

					case 3:
						return 512;

					case 7:
						return 32;
				}
				return 0;

			case 115:
				switch(toContactAccessType(16, a_AndroidType))
				{
					case 1:
						return 8;

					case 2:
						return 16;

					case 3:
						return 512;

					// Several results here are combinations of single-bit values, e.g. 516 is
					// 512|4, 4608 is 4096|512 and 528 is 512|16.
					case 4:
						return 516;

					case 5:
						return 12;

					case 6:
						return 64;

					case 7:
						return 32;

					case 8:
						return 1;

					case 9:
						return 2048;

					case 10:
						return 4608;

					case 11:
						return 1024;

					case 12:
						return 4096;

					case 13:
						return 65536;

					case 14:
						return 36;

					case 15:
						return 8192;

					case 16:
						return 16384;

					case 17:
						return 32768;

					case 18:
						return 528;

					case 19:
						return 576;

					case 20:
						return 2;
				}
				return 0;

			case 118:
				break;

			default:
				return 0;
		}

		// Reached only by field 118 and by field 100 types that its own switch did not map. For
		// field 100, types 1, 3 and 7 were already returned above with the same values.
		switch(toContactAccessType(512, a_AndroidType))
		{
			case 1:
				return 8;

			case 3:
				return 512;

			case 4:
				return 1;

			case 5:
				return 2;

			case 6:
				return 4;

			case 7:
				return 32;

			case 8:
				return 16;
		}

		return 0;
	}

    /**
     * Resolves the display name by the first usable key, tried in order: contact id, raw contact
     * id, lookup key. Returns null on a null handle, when no key is set, or when no row matches.
     */
    @Override
	public String getName(ContactHandle a_ContactHandle)
    {
		String returnName = null;

        if(a_ContactHandle == null)
        {
			Log.w("CONTACTBACKUP", "ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
		}
		else
		{
			Cursor curNames = null;

			if(a_ContactHandle.ContactId > 0)
			{
				curNames = mContext.getContentResolver().query(Contacts.CONTENT_URI,
		        		new String[] {Contacts.DISPLAY_NAME},
		        		Contacts._ID + "=" + a_ContactHandle.ContactId,
		        		null, null);
			}
			else if(a_ContactHandle.RawContactId > 0)
			{
				// Raw contacts have no display name column of their own, so the name is read from
				// the raw contact's StructuredName data row.
				curNames = mContext.getContentResolver().query(Data.CONTENT_URI,
		        		new String[] {CommonDataKinds.StructuredName.DISPLAY_NAME},
		        		CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=" + a_ContactHandle.RawContactId + " AND "
		        		+ Data.MIMETYPE + "= '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
		        		null, null);
			}
			else if(a_ContactHandle.LookupKey != null)
			{
				// Id 0 is passed so the URI is resolved by lookup key alone.
				Uri lookupUri = Contacts.getLookupUri(0, a_ContactHandle.LookupKey);
				curNames = mContext.getContentResolver().query(lookupUri,
						new String[] {Contacts.DISPLAY_NAME},
						null,
						null, null);
			}
		    else
		    {
		    	Log.w("CONTACTBACKUP", "ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
		    	// Returns here without touching the cursor, since no query was made.
		    	return null;
		    }

			if(curNames != null)
			{
			    if(curNames.moveToFirst())
			    {
			    	returnName = curNames.getString(0);
				}

			    curNames.close();
			}
		}

		return returnName;
    }

    /**
     * True when any other contact's name row matches this name, compared case-insensitively
     * through LIKE in either order (given/family swapped), which the provider may aggregate with
     * it. Only Kind 128 builds a clause; any other kind returns false without a query. The
     * quote-escaping writes back into the caller's field object, so its Data2/Data3 hold doubled
     * quotes afterwards.
     */
    @Override
	public boolean willAgregateContact(ContactHandle a_ContactHandle, ContactAccess.ContactField a_FieldNameValue)
    {
    	/**
    	 * Contacts are aggregated if their given and family names are the same
    	 ***/
    	boolean bAgregate = false;
    	Cursor curNames = null;
    	StringBuilder whereBuilder = new StringBuilder();

    	// LIKE is used without escaping % or _, so a name holding them matches as a pattern.
    	if(a_FieldNameValue.Kind == 128)
    	{
    		// When a single name part is present, it is tested against both columns because the
    		// provider may have stored it as either given or family name. With both parts null,
    		// the clause compares against the literal text null.
    		if(a_FieldNameValue.Data2 == null || a_FieldNameValue.Data2.length() == 0)
    		{//No given name: match the family name against both columns
    			if(a_FieldNameValue.Data3 != null)
    	    	{
    				//Escape single quotes
    	    		a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");			
    	    	}
    			// Opening parenthesis
    			whereBuilder.append("(");
    			// Append Data2
    			whereBuilder.append(StructuredName.GIVEN_NAME);
    			// Append LIKE with a value of Data3
    			whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Append OR
    			whereBuilder.append(" OR ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				// Append LIKE with a value of Data3
    			whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Closing parenthesis
				whereBuilder.append(")");
    		}
    		else if(a_FieldNameValue.Data3 == null || a_FieldNameValue.Data3.length() == 0)
    		{//No family name: match the given name against both columns
    			//Escape single quotes
    			if(a_FieldNameValue.Data2 != null)
				{ 
					a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
				}
    			// Opening parenthesis
    			whereBuilder.append("(");
    			//Append Data2
    			whereBuilder.append(StructuredName.GIVEN_NAME);
    			// Append LIKE with a value of Data2
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Append OR
				whereBuilder.append(" OR ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				//Apppend LIKE with a value of Data2
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Closing parenthesis
				whereBuilder.append(")");
    		} 
			else
			{
    			if(a_FieldNameValue.Data3 != null)
    	    	{
    				//Escape single quotes
    	    		a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");
    	    	}
    			if(a_FieldNameValue.Data2 != null)
    	    	{
    				//Escape single quotes
    	    		a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
    	    	}

				// Opening parentheses
				whereBuilder.append("((");
				// Append Data2
				whereBuilder.append(StructuredName.GIVEN_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Append AND
				whereBuilder.append(" AND ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Closing parenthesis
				whereBuilder.append(")").append(" OR ").append("(");
				// Append Data2
				whereBuilder.append(StructuredName.GIVEN_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data3).append("'");
				// Append AND
				whereBuilder.append(" AND ");
				//Append Data3
				whereBuilder.append(StructuredName.FAMILY_NAME);
				// Append LIKE with
				whereBuilder.append(" LIKE '").append(a_FieldNameValue.Data2).append("'");
				// Closing parenthesis
				whereBuilder.append("))");
			}
    	}

    	// The exclusion uses RawContactId only; a handle with RawContactId 0 excludes nothing,
    	// since provider row ids are positive.
    	if(whereBuilder.length() > 0)
    	{
    		if(a_ContactHandle != null)
    		{
    			whereBuilder.append(" AND ");
    			whereBuilder.append(Data.RAW_CONTACT_ID).append(" <> ").append(a_ContactHandle.RawContactId);
    		}

    		curNames = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] {Data._ID},
    				whereBuilder.toString(),
    				null, null);
    	}

    	if(curNames != null)
    	{
		    if(curNames.moveToFirst())
		    {
		    	bAgregate = true;
			}

		    curNames.close();
		}

		return bAgregate;
	}



	@Override
    public boolean supportStructuredName()
    {
	    return true;
    }



	@Override
    public boolean supportStructuredPostal()
    {
	    return true;
    }



	@Override
    public boolean supportMultiNotes()
    {
	    return true;
    }



	/**
	 * Reusing one handler and cancelling the pending query with the same token first means a newer
	 * request for that token replaces an older one, so stale results are not delivered.
	 */
	@Override
    public void startContactListQuery(int a_Token, Object a_Cookie, String a_Filter)
    {
        Uri contactUri;

		if(mNativeQueryHandler == null)
		{
			mNativeQueryHandler = new ASyncQueryHandler(mContext);
		}
		else
		{
			mNativeQueryHandler.cancelOperation(a_Token);
		}

		if(a_Filter == null || a_Filter.length() == 0)
		{
	        contactUri = Contacts.CONTENT_URI;
			mNativeQueryHandler.startQuery(a_Token, a_Cookie, contactUri, CONTACTS_PROJECTION, null, null, Contacts.DISPLAY_NAME
	        		+ " COLLATE LOCALIZED ASC");
		}
		else
		{        
			// The filter is URI-encoded because it becomes a path segment of the filter URI.
			mNativeQueryHandler.startQuery(a_Token, a_Cookie,
					Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION, null, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");	        
		}
	}

    /**
     * One "data=?" term is built per address and bound to a_Emails in order, so term count and
     * argument count always match. A null or empty array means no email restriction at all.
     */
    @Override
	public void startContactListWithEmailQuery(int a_Token, Object a_Cookie, String a_Filter, String[] a_Emails)
    {
        Uri contactUri;

		String emailWhereParams = null;

		if(a_Emails != null && a_Emails.length > 0)
		{
			StringBuilder emailWhere = new StringBuilder();

			for(int i=0; i < a_Emails.length; i++)
			{
				if(i > 0)
				{
					emailWhere.append(" OR ");
				}
				
				emailWhere.append(CommonDataKinds.Email.DATA).append("=?");
			}

			emailWhereParams = emailWhere.toString();
		}

		if(mNativeQueryHandler == null)
		{
			mNativeQueryHandler = new ASyncQueryHandler(mContext);
		}
		else
		{
			mNativeQueryHandler.cancelOperation(a_Token);
		}

		if(a_Filter == null || a_Filter.length() == 0)
		{
	        contactUri = CommonDataKinds.Email.CONTENT_URI;
			mNativeQueryHandler.startQuery(a_Token, a_Cookie, contactUri, CONTACTS_PROJECTION_WITH_EMAIL, emailWhereParams, a_Emails, Contacts.DISPLAY_NAME
	        		+ " COLLATE LOCALIZED ASC");
		}
		else
		{        
			// Appends the filter as a path segment to the email content URI, matched by the
			// provider's email filtering.
			mNativeQueryHandler.startQuery(a_Token, a_Cookie,
					Uri.withAppendedPath(CommonDataKinds.Email.CONTENT_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION_WITH_EMAIL, emailWhereParams, a_Emails, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");	        
		}
	}

    /**
     * Two passes: first find contacts whose family or given name matches the per-position
     * character sets, then fetch phone rows that are primary rows of those contacts, or whose
     * number, stripped of spaces, dashes and dots, starts with matchingNumber. The two cursors are
     * merged into one MatrixCursor and both are closed here.
     */
    @Override
	public Cursor getFilteredContactList(ArrayList<char[]> matchingName, char[] matchingNumber)
    {
		StringBuilder where = new StringBuilder("");

		if(matchingName != null && matchingName.size() > 0)
    	{
    		where.append(" AND (");
    		createMatchNameWhereClause(where, matchingName, StructuredName.FAMILY_NAME);
			where.append(" OR ");
			createMatchNameWhereClause(where, matchingName, StructuredName.GIVEN_NAME);
			where.append(")");
    	}

		if(AppConfig.DEBUG) Log.d("CONTACTBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());

		Cursor curName = 
		mContext.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.PHOTO_ID},
				Data.MIMETYPE + "=?"
				+ where.toString(),
				new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		where.delete(0, where.length());

		// The name cursor is still before its first row, so moveToNext visits every row once, and
		// isLast keeps a trailing comma out of the IN list.
		if(curName.getCount() > 0)
		{
			where.append(" AND (");
			where.append(Data.IS_PRIMARY).append("=1 AND ");
			//Query only for phone number in the name list
			where.append(Data.CONTACT_ID).append(" IN (");

			while(curName.moveToNext())
			{
				where.append(curName.getLong(0));

				if(!curName.isLast())
				{
					where.append(",");
				}
			}

			where.append(")");
		}

		if(matchingNumber != null && matchingNumber.length > 0)
		{
			// Parenthesis balance depends on order here. With names, " AND (" was opened above and
			// is closed after the number test, giving AND (primary AND id IN (...) OR (number LIKE
			// ...)). Without names, the number test is a closed group on its own.
			if(curName.getCount() > 0)
			{
				where.append(" OR (");
			}
			else
			{
				where.append(" AND (");
			}

			where.append("REPLACE(REPLACE(REPLACE(").append(Phone.NUMBER).append(", ' ', ''), '-', ''), '.', '')");
			where.append(" LIKE '").append(new String(matchingNumber).replace("'", "''")).append("%')");
		}

		if(curName.getCount() > 0)
		{
			where.append(")");
		}

		if(AppConfig.DEBUG) Log.d("CONTACTBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());

		Cursor curPhone = 
		mContext.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED,
				Phone.NUMBER, Phone.TYPE, Phone.LABEL, Data._ID, Contacts.PHOTO_ID},
				Data.MIMETYPE + "=?"
				+ where.toString(),
				new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC, "
				+ Phone.IS_PRIMARY + " DESC");


		// Merging happens before closing, because the merged cursor is built from both live
		// cursors.
		MatrixCursor mx = mergeNameAndPhoneCursor(curName, curPhone);
		if(curName != null) curName.close();
		if(curPhone != null) curPhone.close();

		return mx;
	}

    /**
     * Generate matching name query where clause, column can not be null
     * @param sb
     * @param matchingCharacters
     * @param columnName
     * @return the given builder
     */
    private StringBuilder createMatchNameWhereClause(StringBuilder sb, ArrayList<char[]> matchingCharacters, String columnName)
    {
		// Position i of the list constrains character i+1 of the column. Example:
		// [{'a','b'},{'c'}] gives (LOWER(SUBSTR(col,1,1)) IN ('a', 'b') AND LOWER(SUBSTR(col,2,1))
		// IN ('c')). Characters are compared as given, so they must already be lowercase. An empty
		// char[] at a position would yield "IN ()".
		final int nbCharToMatch = matchingCharacters.size();

		sb.append("(");

		for(int i = 0; i < nbCharToMatch; i++)
		{
			sb.append("LOWER(SUBSTR(").append(columnName);
			sb.append(",").append(i+1).append(",1)) IN (");

			char[] tab = matchingCharacters.get(i);

			for(int j = 0; j < tab.length; j++)
			{
				// A single quote is doubled so it stays inside its SQL literal.
				sb.append("'").append(tab[j] == '\'' ? "''" : String.valueOf(tab[j])).append("'");
				
				if (j + 1 < tab.length)
				{
					sb.append(", ");
				}
			}

			sb.append(")");

			if(i + 1 < nbCharToMatch)
			{
				sb.append(" AND ");
			}
		}

		sb.append(")");
		return sb;
    }

	@Override
	public void cancelOperation(int a_Token)
	{
		if(mNativeQueryHandler != null)
		{
			mNativeQueryHandler.cancelOperation(a_Token);
		}
	}

	@Override
	public Cursor queryContactList(int [] a_Selection, String [] a_SelectionArgs, String a_Filter)
	{
		String selection = null;
        Cursor cur = null;
        Uri contactUri;

        // Only a one-element selection is honoured; longer arrays, and codes other than 1 or 3,
        // query without restriction. a_SelectionArgs is not used.
        if(a_Selection != null && a_Selection.length == 1)
		{
            switch(a_Selection[0])
            {
                case 1:
                    selection = Contacts.HAS_PHONE_NUMBER + "=1";
                    break;

                case 3:
                    selection = Contacts.STARRED + "=1";
                    break;

                default:
                    break;
            }
		}

		if(TextUtils.isEmpty(a_Filter))
		{
	        contactUri = Contacts.CONTENT_URI;
		}
		else
		{
	        contactUri =
	        		Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter));
		}

		cur = mContext.getContentResolver().query(contactUri,
        		CONTACTS_PROJECTION, selection,
                null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		return cur;
	}

	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount)
	{
		Cursor listCur = null;
		
		if(a_ContactAccount == null)
		{
			if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - queryContactListByAccount failed account null or empty");
		}
		else
		{
			// Raw contacts flagged as deleted are left out. The account selection is inserted as
			// raw SQL.
			listCur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] {RawContacts._ID},
					a_ContactAccount.getQuerySelection().toString() + " AND " + RawContacts.DELETED + " <>1",
	                null, null);
		}

		return listCur;
	}

	@Override
    public Cursor queryContactList(String a_Filter, int a_SortOrder)
    {
		return this.queryContactList((ContactAccount [])null, a_Filter, a_SortOrder);
    }

	@Override
    public Cursor queryContactList(String a_Filter, int a_SortOrder, int a_iLimit)
    {
		return this.queryContactList((ContactAccount [])null, a_Filter, a_SortOrder, a_iLimit);
    }

    @Override
	public Cursor queryContactList(ContactAccount[] a_ContactAccount,
			String a_Filter, int a_SortOrder)
    {
    	return this.queryContactList(a_ContactAccount, a_Filter, a_SortOrder, -1);
    }

	/**
	 * Restricts to contacts with a raw contact in any given account type, built as a quoted,
	 * comma-separated IN list with quotes doubled. Null entries are skipped; if every entry is
	 * null, the query is unrestricted. a_iLimit of -1 is the value the overloads pass for no
	 * limit, handled by addLimit.
	 */
	@Override
	public Cursor queryContactList(ContactAccount[] a_ContactAccount,
			String a_Filter, int a_SortOrder, int a_iLimit)
    {
        Cursor cur = null;
        Uri contactUri;
		String sortOrder = null; 
        String accountList = "";


		if(a_ContactAccount != null && a_ContactAccount.length > 0)
		{
			for(ContactAccount contactAccount : a_ContactAccount)
			{
				if(contactAccount != null)
				{
					if(!TextUtils.isEmpty(accountList))
					{
						accountList = accountList + " , '";
					}
					else
					{
						accountList += "'";
					}

					accountList = accountList + String.valueOf(contactAccount.type).replace("'", "''") + "'";
				}
			}
		}

		if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - AccountList = " + accountList);

		// Sort code 2 leaves ordering to the provider. Any unknown code falls back to localized
		// display-name order.
		switch(a_SortOrder)
		{
			case 2:
				sortOrder = null;
				break;

			case 3:
				sortOrder =  Contacts._ID + " ASC";
				break;

			default:
				sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
				break;
		}

		if(a_Filter == null || a_Filter.length() == 0)
		{
	        contactUri = Contacts.CONTENT_URI;

	        if(TextUtils.isEmpty(accountList))
	        {
	        	cur = mContext.getContentResolver().query(contactUri,
		        		CONTACTS_PROJECTION, null,
		                null, addLimit(sortOrder, a_iLimit));
	        }
	        else
	        {
				cur = mContext.getContentResolver().query(contactUri,
	        		CONTACTS_PROJECTION, "_id IN(SELECT contact_id FROM raw_contacts WHERE ACCOUNT_TYPE in (" + accountList + "))",
	                null, addLimit(sortOrder, a_iLimit));
	        }
		}
		else
		{
	        contactUri =
	        		Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter));

	        if(TextUtils.isEmpty(accountList))
	        {
	        	cur = mContext.getContentResolver().query(contactUri,
		        		CONTACTS_PROJECTION, null,
		                null, addLimit(sortOrder, a_iLimit));
	        }
	        else
	        {
				cur = mContext.getContentResolver().query(contactUri,
	        		CONTACTS_PROJECTION, "_id IN(SELECT contact_id FROM raw_contacts WHERE ACCOUNT_TYPE in (" + accountList + "))",
	                null, addLimit(sortOrder, a_iLimit));
	        }
		}

		return cur;
	}

	@Override
    public Cursor queryContactList(int [] a_Selection, String [] a_SelectionArgs, int a_SortOrder)
    {
		return this.queryContactList(a_Selection, a_SelectionArgs, a_SortOrder, -1);
    }

	/**
	 * Selection codes add "?" placeholders that a_SelectionArgs must fill in the same order they
	 * appear. Code 2 switches the URI to a group instead of adding a term. Any other code returns
	 * null without querying. A null a_Selection throws.
	 */
	@Override
    public Cursor queryContactList(int [] a_Selection, String [] a_SelectionArgs, int a_SortOrder, int a_iLimit)
    {
        Cursor cur = null;
        Uri contactUri;
		String sortOrder = null; 
        StringBuilder selBuilder = new StringBuilder();

		contactUri = Contacts.CONTENT_URI;

		for(int select : a_Selection)
        {
            switch(select)
            {
                case 3:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.STARRED).append(">?");
                    
    		        if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - contactAccess20:" + selBuilder.toString());
    		        
    		        break;

                case 5:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.TIMES_CONTACTED).append(">?");
                    break;

                case 8:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.TIMES_CONTACTED).append("=?");
                    break;

                case 6:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts._ID).append(">?");
                    break;

                case 2:
                	// The group is addressed by its system title, so this only matches when the
                	// provider has a group with exactly this title.
                	contactUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, "System Group: My Contacts");
                	break;

                default:
                    return null;
            }
        }

		// Unknown sort codes leave sortOrder null, which means provider order.
		switch(a_SortOrder)
		{
			case 0:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC";
				break;

			case 1:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC, " + Contacts.LAST_TIME_CONTACTED + " DESC";
				break;

			case 2:
				break;

			case 3:
				sortOrder =  Contacts._ID + " ASC";
				break;
		}

        cur = mContext.getContentResolver().query(contactUri,
        		new String[]{Contacts._ID}, selBuilder.toString(),
        		a_SelectionArgs, addLimit(sortOrder, a_iLimit));

		return cur;
	}

	/**
	 * Queries raw contacts of one account, so _ID here is a raw contact id. Returns null for a
	 * null or empty account or any unsupported selection code. Unlike the contact-list variant, no
	 * limit is applied.
	 */
	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount,
			int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder)
	{
        Uri contactUri;
        Cursor cur = null;
		StringBuilder selBuilder = new StringBuilder();
		String sortOrder = null;

		contactUri = RawContacts.CONTENT_URI;

		if(a_ContactAccount == null || a_ContactAccount.isEmpty())
        {
			if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - queryContactListByAccount failed account null or empty");
			return cur;
        }
		else
		{
            // selBuilder is always empty at this point, so the account selection is never prefixed
            // with AND.
            if(selBuilder.length() > 0)
            {
                selBuilder.append(" AND ");
            }

            selBuilder.append(a_ContactAccount.getQuerySelection().toString());
		}

		for(int select : a_Selection)
        {
			switch(select)
            {
                case 3:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.STARRED).append(">?");

                    if(AppConfig.DEBUG) Log.d("CONTACTBACKUP", "ContactAccess20 - contactAccess20:" + selBuilder.toString());

                    break;

                case 5:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts.TIMES_CONTACTED).append(">?");
                    break;

                case 6:
                    if(selBuilder.length() > 0)
                    {
                        selBuilder.append(" AND ");
                    }

                    selBuilder.append(Contacts._ID).append(">?");
                    break;

                case 2:
                	// The URI is already RawContacts.CONTENT_URI, so code 2 changes nothing here.
                	contactUri = RawContacts.CONTENT_URI;
                	break;

                default:
                    return cur;
            }
        }

		switch(a_SortOrder)
		{
			case 0:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC";
				break;

			case 1:
				sortOrder =  Contacts.TIMES_CONTACTED + " DESC, " + Contacts.LAST_TIME_CONTACTED + " DESC";
				break;

			case 2:
				break;

			case 3:
				sortOrder =  Contacts._ID + " ASC";
				break;
		}

        cur = mContext.getContentResolver().query(contactUri,
        		new String[]{Contacts._ID}, selBuilder.toString(),
        		a_SelectionArgs, sortOrder);

        return cur;
	}
}
