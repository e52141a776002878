package com.dalvato.contact;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Android contacts access built on ContactsContract. Every write goes through
 * ContentResolver.applyBatch, and every URI first passes through addCallerIsSyncAdapter with
 * false.
 */
public class ContactAccess20 extends ContactAccess
{
	/**
	 * Delete a supplied contact field.
	 * 
	 * @return True if the deletion was successful, otherwise false.
	 */
	@Override
	public boolean deleteField(int a_Kind, Uri a_FieldUri)
	{
		boolean blnReturn = false;
		ArrayList<ContentProviderOperation> oOperations = new ArrayList<ContentProviderOperation>();

		// The delete is wrapped in a one-element batch so that it uses the same applyBatch path as
		// the other writes.
		oOperations.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(a_FieldUri, false)).build());
		try
		{
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperations);
			// True means only that applyBatch did not throw. The number of deleted rows is not
			// checked.
			blnReturn = true;
		}
		catch (Exception e)
		{
			Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
		}
		return blnReturn;
	}

	/**
	 * Utility method to create a ContentProviderOperation.
	 * @param a_ContactHandle The contact
	 * @param a_FieldValues The field of the contact with his value
	 * @return The insert operation, or null if the kind of field is not handled.
	 */
	private ContentProviderOperation getContentProviderOperation(
			ContactHandle a_ContactHandle, ContactField a_FieldValues)
	{
		ContentProviderOperation.Builder oOperationBuilder = null;
		ContentProviderOperation oReturn = null;
		int iNativeType = 0;
		int iNativeProtocol = 0;

		// A null field is rejected outright. addField(ContactHandle, ContactField[]) filters out
		// nulls before calling this method.
		if (a_FieldValues == null)
		{
			throw new IllegalArgumentException("a_FieldValues == null"); //$NON-NLS-1$
		}

		// Kind values are single bits (1, 2, 4 … 4096), but each call handles exactly one kind. A
		// value with two bits set, such as 3, goes to the default case.
		switch (a_FieldValues.Kind)
		{
		case 1: // e-mail
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			// Only when Type is 0 is Label written. Other types leave the LABEL column out of the
			// insert. The same split applies to the organization and phone cases.
			if (a_FieldValues.Type == 0)
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								iNativeType)
						.withValue(
								ContactsContract.CommonDataKinds.Email.LABEL,
								a_FieldValues.Label)
							
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			else
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								iNativeType)
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			break;
		case 2: // postal address
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							iNativeType)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							a_FieldValues.Label)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
							a_FieldValues.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							a_FieldValues.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							a_FieldValues.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							a_FieldValues.Data6)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							a_FieldValues.Data7)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							a_FieldValues.Data8)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case 4: // instant messaging
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);
			// The protocol is converted separately from the type. Data3 supplies CUSTOM_PROTOCOL
			// for a protocol with no native value.
			iNativeProtocol = toNativeProtocol(a_FieldValues.Protocol);

			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							a_FieldValues.Data1)
					.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
							iNativeType)
					.withValue(ContactsContract.CommonDataKinds.Im.LABEL,
							a_FieldValues.Label)
					.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
							iNativeProtocol)
					.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
							a_FieldValues.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.Im.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case 8: // organization
			// With Type 0, the native type and Label are both set. Otherwise neither TYPE nor
			// LABEL is written, and the provider applies its own defaults.
			if (a_FieldValues.Type == 0)
			{
				iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								a_FieldValues.Data2)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
								a_FieldValues.Data3)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
								a_FieldValues.Data4)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.SYMBOL,
								a_FieldValues.Data5)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
								a_FieldValues.Data6)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
								a_FieldValues.Data7)
							
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TYPE,
								iNativeType)
						.withValue(ContactsContract.CommonDataKinds.Organization.LABEL,
								a_FieldValues.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			else
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								a_FieldValues.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								a_FieldValues.Data2)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
								a_FieldValues.Data3)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
								a_FieldValues.Data4)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.SYMBOL,
								a_FieldValues.Data5)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
								a_FieldValues.Data6)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
								a_FieldValues.Data7)
							
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			break;
		case 16: // phone
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			if (a_FieldValues.Type == 0)
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								a_FieldValues.Data1)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								iNativeType)
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
								a_FieldValues.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			else
			{
				oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								a_FieldValues.Data1)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								iNativeType)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								a_FieldValues.IsPrimary ? 1 : 0);
			}
			break;
		case 32: // note
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
							a_FieldValues.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Note.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case 64: // nickname
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
							a_FieldValues.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Nickname.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case 128: // structured name
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							a_FieldValues.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							a_FieldValues.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							a_FieldValues.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
							a_FieldValues.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PREFIX,
							a_FieldValues.Data4)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
							a_FieldValues.Data6)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
							a_FieldValues.Data7)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
							a_FieldValues.Data8)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
							a_FieldValues.Data9)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		case 512: // website
			// The literal 512 is equal to Kind in this case, so the conversion matches the other
			// cases.
			iNativeType = toNativeType(512, a_FieldValues.Type);

			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL,
							a_FieldValues.Data1).withValue(
							ContactsContract.CommonDataKinds.Website.TYPE, iNativeType)
					.withValue(ContactsContract.CommonDataKinds.Website.LABEL,
							a_FieldValues.Label)
					.withValue(
							ContactsContract.CommonDataKinds.Website.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		// Birthday and other event share one MIME type. toNativeType receives the Kind so the two
		// can map to different event types. Event rows are given no IS_PRIMARY value.
		case 1024: // birthday
		case 2048: // other event
			iNativeType = toNativeType(a_FieldValues.Kind, a_FieldValues.Type);

			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
							a_FieldValues.Data1)
					.withValue(ContactsContract.CommonDataKinds.Event.LABEL,
							a_FieldValues.Label)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							iNativeType);
			break;
		case 256: // photo
			// The photo goes in as the raw Blob bytes, with no resizing here.
			oOperationBuilder = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, false))
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
							a_FieldValues.Blob)
					.withValue(
							ContactsContract.CommonDataKinds.Photo.IS_PRIMARY,
							a_FieldValues.IsPrimary ? 1 : 0);
			break;
		// A ringtone is a column on the contact, not a data row, so no insert is built. Callers
		// treat null as "nothing to add."
		case 4096: // ringtone, not stored as a data row
			oOperationBuilder = null;
			break;
		default:
			// Unknown kinds produce no operation
			oOperationBuilder = null;
			break;
		}

		// Only the link to the raw contact is missing at this point. It is attached last so that
		// every kind shares one code path.
		if (oOperationBuilder != null)
		{
			if (a_ContactHandle == null)
			{
				// refers to the raw contact inserted by the first operation of the batch
				oOperationBuilder = oOperationBuilder.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0);
			}
			else
			{
				// With a handle, the row attaches directly to its existing RawContactId, and no
				// back reference is needed.
				oOperationBuilder = oOperationBuilder.withValue(
						ContactsContract.Data.RAW_CONTACT_ID,
						a_ContactHandle.RawContactId);
			}
			oReturn = oOperationBuilder.build();
		}
		else
		{
			oReturn = null;
		}
		return oReturn;
	}

	/**
	 * Add supplied fields to an existing contact.
	 * 
	 * @param a_ContactHandle
	 *            Handle on the contact to add fields to.
	 * @param a_FieldValues
	 *            Array of the fields and values to add.
	 * @return False if no operation could be built or a result has no URI, else true.
	 */
	@Override
	public boolean addField(ContactHandle a_ContactHandle,
			ContactField[] a_FieldValues)
	{
		ArrayList<ContentProviderOperation> oOperationList = new ArrayList<ContentProviderOperation>();
		ContentProviderResult[] oContentProviderResultArray = null;
		ContentProviderOperation oContentProviderOperation = null;
		boolean blnReturn = false;

		// A null array throws here, but null elements are skipped.
		for (ContactField a_FieldValue : a_FieldValues)
		{
			if (a_FieldValue != null)
			{
				oContentProviderOperation = getContentProviderOperation(
						a_ContactHandle, a_FieldValue);

				if (oContentProviderOperation != null)
				{
					// All fields go into one batch, so the provider applies them in a single
					// applyBatch call.
					if (!oOperationList.add(oContentProviderOperation))
					{
						Log.e("SAMPLEBACKUP_SRV",
								"ContactAccess20 - addField a_ContactHandle add operation FAILED"); //$NON-NLS-1$
					}
				}
				else
				{
					Log.e("SAMPLEBACKUP_SRV",
							"ContactAccess20 - addField a_ContactHandle getContentProviderOperation FAILED"); //$NON-NLS-1$
				}
			}
		}

		// With no buildable operation, the provider is not called and the method returns false.
		if (!oOperationList.isEmpty())
		{
			try
			{
				oContentProviderResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperationList);
				for (ContentProviderResult oContentProviderResult : oContentProviderResultArray)
				{
					// A result without a URI means a row was not inserted. The first such result
					// ends the method with false.
					if (oContentProviderResult.uri == null)
					{
						Log.e("SAMPLEBACKUP_SRV",
								"ContactAccess20 - addField some oContentProviderResult is null"); //$NON-NLS-1$
						return blnReturn;
					}
				}
			}
			catch (Exception e)
			{
				Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
			}
			blnReturn = true;
		}
		else
		{
			if (AppConfig.DEBUG) Log.w("SAMPLEBACKUP_SRV",
					"ContactAccess20 - addField a_ContactHandle ops.isEmpty FAILED"); //$NON-NLS-1$
		}

		return blnReturn;
	}
	
	/**
	 * Create a raw contact with the supplied fields in the contact provider.
	 * 
	 * @param a_ContactAccount
	 *            Account to save the contact to.
	 * @param a_FieldValues
	 *            Array of the fields and values to add to the contact.
	 * @return Handle on the new contact or NULL if unsuccessful.
	 */
	public ContactHandle createRawContact(ContactAccount a_ContactAccount, ContactField[] a_FieldValues)
	{
		final ArrayList<ContentProviderOperation> oOperationList = new ArrayList<ContentProviderOperation>();
		ContentProviderResult[] oContentProviderResultArray;
		ContentProviderOperation.Builder oOperationBuilder;
		ContentProviderOperation oContentProviderOperation;
		Intent oUpdateBirthday;

		ContactHandle oHandle;
		Uri oResultUri, oNewRawContactUri;
		boolean blnBirthday = false;

		// This raw contact insert must stay at index 0. Field rows built with a null handle
		// back-reference index 0, and the handle is read from result 0.
		oOperationBuilder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		oOperationBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, a_ContactAccount.type);
		oOperationBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, a_ContactAccount.name);
		oOperationList.add(oOperationBuilder.build());

		for (ContactField a_FieldValue : a_FieldValues)
		{
			// 1024 is the birthday kind
			if (a_FieldValue.Kind == 1024)
			{
				blnBirthday = true;
			}
			// Each field becomes one operation in list order, after the raw contact insert. Kinds
			// 4096 and unknown kinds yield null here.
			oContentProviderOperation = getContentProviderOperation(null, a_FieldValue);
			oOperationList.add(oContentProviderOperation);
		}

		try
		{
			oContentProviderResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperationList);

			// the uri will look like : content://com.android.contacts/raw_contacts/####
			oResultUri = oContentProviderResultArray[0].uri;

			oNewRawContactUri = oResultUri;

			oHandle = ContactAccessFactory.create(mContext, oNewRawContactUri);

			if (blnBirthday)
			{
				// The broadcast is built on the aggregate contact URI from the handle's ContactId,
				// not on the raw contact URI returned by the batch.
				oUpdateBirthday = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, oHandle.ContactId));
				sendBroadcast(oUpdateBirthday);
			}
		}
		catch (RemoteException e)
		{
			Log.e("SAMPLEBACKUP", "ContactAccess20 - createRawContact", e);
			oHandle = null;
		}
		catch (OperationApplicationException e)
		{
			Log.e("SAMPLEBACKUP", "ContactAccess20 - createRawContact", e);
			oHandle = null;
		}
		catch (RuntimeException e)
		{
			Log.e("SAMPLEBACKUP", "ContactAccess20 - createRawContact", e);
			oHandle = null;
		}
		return oHandle;
	}

	/**
	 * Add supplied field to an existing contact.
	 * 
	 * @param a_ContactHandle
	 *            Handle on the contact to add the field to.
	 * @param a_FieldValue
	 *            Field and value to add.
	 * @return Handle on the new field or NULL if unsuccessful.
	 */
	@Override
	public Uri addField(ContactHandle a_ContactHandle, ContactField a_FieldValue)
	{
		Uri oReturn = null;
		ArrayList<ContentProviderOperation> oOperationList = new ArrayList<ContentProviderOperation>();
		ContentProviderResult[] oContentProviderResultArray = null;
		ContentProviderOperation oContentProviderOperation = null;
		Intent oUpdateBirthday;

		// A null handle is refused here because getContentProviderOperation would otherwise emit a
		// back reference to index 0, and this batch has no raw contact insert.
		if (a_ContactHandle == null)
		{
			Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - manageField a_ContactHandle null"); //$NON-NLS-1$
		}
		else
		{
			oContentProviderOperation = getContentProviderOperation(a_ContactHandle, a_FieldValue);
			if (oContentProviderOperation != null)
			{
				if (oOperationList.add(oContentProviderOperation))
				{
					try
					{
						// The batch holds a single operation, so result index 0 is that field's
						// row.
						oContentProviderResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, oOperationList);

						// 1024 is the birthday kind
						if (a_FieldValue.Kind == 1024)
						{
							// The broadcast targets the contact-based URI, so a listener sees the
							// aggregate contact rather than the raw one.
							Uri uri = a_ContactHandle.getContactBasedUri();
							oUpdateBirthday = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, uri);
							sendBroadcast(oUpdateBirthday);
						}

						// may have a null in array index 0 if it was not
						// able to add the data
						oReturn = oContentProviderResultArray[0].uri;
					}
					catch (Exception e)
					{
						Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
					}
				}
				else
				{
					Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - manageField a_ContactHandle add operation FAILED"); //$NON-NLS-1$
				}
			}
			else
			{
				Log.e("SAMPLEBACKUP_SRV",
						"ContactAccess20 - manageField a_ContactHandle getContentProviderOperation FAILED"); //$NON-NLS-1$
			}
		}

		return oReturn;
	}

	/**
	 * Update a supplied field of an existing contact.
	 * 
	 * @param oField
	 *            Field and value to update.
	 * @return True if successful, else false.
	 */
	@Override
	public boolean updateField(ContactField oField)
	{
		boolean blnReturn = false;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		boolean isBirthday = false;

		// Updates write to the existing row at FieldUri, so no MIME type or raw contact id is set.
		// Each case updates only the listed columns and leaves the others unchanged.
		switch (oField.Kind)
		{
		case 1: // e-mail
			// As with insert, Label is written only when Type is 0.
			if (oField.Type == 0)
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								oField.Data1)
						.withValue(ContactsContract.CommonDataKinds.Email.LABEL,
								oField.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								Integer.valueOf(toNativeType(
										1, oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			else
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Email.TYPE,
								Integer.valueOf(toNativeType(
										1, oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			break;
		case 2: // postal address
			// Unlike the insert, this update also writes NEIGHBORHOOD, taken from Data4.
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
							oField.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							oField.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
							oField.Data4)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							oField.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							oField.Data6)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							oField.Data7)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							oField.Data8)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							Integer.valueOf(toNativeType(
									2, oField.Type)))
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							oField.Label)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY,
							Integer.valueOf(oField.IsPrimary ? 1 : 0))
					.build());
			break;
		case 16: // phone
			if (oField.Type == 0)
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								Integer.valueOf(toNativeType(
										16, oField.Type)))
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
								oField.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			else
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								Integer.valueOf(toNativeType(
										16, oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			break;
		case 4: // instant messaging
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							oField.Data1)
					.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
							Integer.valueOf(toNativeType(4,
									oField.Type)))
					.withValue(ContactsContract.CommonDataKinds.Im.LABEL,
							oField.Label)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							Integer.valueOf(toNativeProtocol(oField.Protocol)))
					.withValue(
							ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
							oField.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.Im.IS_PRIMARY,
							Integer.valueOf(oField.IsPrimary ? 1 : 0)).build());
			break;
		case 8: // organization
			if (oField.Type == 0)
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								oField.Data2)
						.withValue(ContactsContract.CommonDataKinds.Organization.LABEL,
								oField.Label)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TYPE,
								Integer.valueOf(toNativeType(
										8,
										oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			else
			{
				ops.add(ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								oField.Data1)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TITLE,
								oField.Data2)
						.withValue(
								ContactsContract.CommonDataKinds.Organization.TYPE,
								Integer.valueOf(toNativeType(
										8,
										oField.Type)))
						.withValue(
								ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
								Integer.valueOf(oField.IsPrimary ? 1 : 0))
						.build());
			}
			break;
		case 32: // note
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
							oField.Data1).build());
			break;
		case 64: // nickname
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
							oField.Data1).build());
			break;
		case 128: // structured name
			// Only name parts are updated. Display name and phonetic names keep their stored
			// values.
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							oField.Data3)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							oField.Data2)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
							oField.Data5)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.PREFIX,
							oField.Data4)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
							oField.Data6).build());
			break;
		case 512: // website
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Website.URL,
							oField.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Website.TYPE,
							Integer.valueOf(toNativeType(512,
									oField.Type))).build());
			break;
		case 1024: // birthday
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(
							ContactsContract.CommonDataKinds.Event.START_DATE,
							oField.Data1)
					.withValue(
							ContactsContract.CommonDataKinds.Event.TYPE,
							Integer.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))
					.build());
			// The flag sends the birthday broadcast only after applyBatch has returned without
			// throwing.
			isBirthday = true;
			break;
		case 256: // photo
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
							oField.Blob)
					.build());
			break;
		case 4096: // custom ringtone
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.Contacts.CUSTOM_RINGTONE,
							oField.Data1)
					.withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL,
							Integer.valueOf(0)).build());
			break;
		case 8192: // redirect to voicemail
			ops.add(ContentProviderOperation
					.newUpdate(addCallerIsSyncAdapter(oField.FieldUri, false))
					.withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL,
							Integer.valueOf(oField.Data1)).build());
			break;
		default:
			// Unhandled kinds return false before any provider call.
			return blnReturn;
		}

		try
		{
			// The result of applyBatch is not inspected. Success means only that no exception was
			// thrown.
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

			if (isBirthday)
			{
				// The handle is built from the field's RawContactId, with -1 in place of a contact
				// id. getContactBasedUri is expected to resolve the contact from that raw id.
				ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, oField.RawContactId);
				Intent oUpdateBirthday = new Intent(ACTION_UPDATE_CONTACT_BIRTHDAY, oContactHandle.getContactBasedUri());
				sendBroadcast(oUpdateBirthday);
			}

			blnReturn = true;
		}
		catch (Exception e)
		{
			Log.e("SAMPLEBACKUP_SRV", "ContactAccess20 - ", e);
		}

		return blnReturn;
	}
}
