package com.dalvato.contact;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.QuickContact;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountAccess20;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.ImageTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.Assert;

public class ContactAccess20 extends ContactAccess {

  private static final String[] HASHCODE_PROJECTION = { RawContacts.VERSION, RawContacts.STARRED };

  @Override
  public String[] getUnsubscribedContactPhones(final String serviceName) {
    // Returns null, not an empty array, when the cursor is null or has no rows.
    String[] lPhonesNumberList = null;
    // mobile numbers of raw contacts that have no Jabber address on the service
    final String lQuery = "data2=2 and raw_contact_id not in ( select raw_contact_id from data where mimetype='"
        + Im.CONTENT_ITEM_TYPE + "' and data5=7 and data1 like ? )";

    // The service name is matched as a LIKE suffix, so any Jabber address ending in it counts as
    // subscribed.
    final Cursor lCursor = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { "data1" }, lQuery,
        new String[] { "%" + serviceName }, null);

    if ((lCursor != null)) {
      if (lCursor.moveToFirst()) {
        lPhonesNumberList = new String[lCursor.getCount()];
      } else {
        if (AppConfig.DEBUG) {
          Log.e("CONTACTBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: could not move to first in cursor");
        }
        lCursor.close();
        return lPhonesNumberList;
      }
      final StringBuilder localJid = new StringBuilder();
      // The array was sized from getCount, and the loop also stops early if moveToNext fails, so
      // slots after a short read stay null.
      for (int i = 0; i < lPhonesNumberList.length; i++) {
        if (localJid.length() > 0) {
          localJid.delete(0, localJid.length());
        }

        localJid.append(getJID(lCursor.getString(0)));
        // Without a service name the entry is the bare value from getJID, with no "@" part.
        if (serviceName != null && !TextUtils.isEmpty(serviceName)) {
          localJid.append("@");
          localJid.append(serviceName);
        }
        lPhonesNumberList[i] = localJid.toString();
        if (AppConfig.DEBUG) {
          Log.d("CONTACTBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: " + i + " generated jid " + localJid.toString());
        }
        if (!lCursor.moveToNext()) {
          break;
        }

      }
      lCursor.close();
    }

    return lPhonesNumberList;
  }

  @Override
  public int deleteAllContacts(final ContactAccount aAccount) {
    return deleteAllContacts(aAccount, false, false);
  }

  @Override
  public int deleteAllContacts(final ContactAccount aAccount, final boolean isEmptyAllowed, final boolean isASyncAdapter) {

    int lResult = 0;

    // An empty account is rejected unless isEmptyAllowed, since its selection could match far more
    // raw contacts than intended.
    if (aAccount != null && (!aAccount.isEmpty() || isEmptyAllowed)) {

      final StringBuilder lSelectionClause = aAccount.getQuerySelection();
      // The caller-is-sync-adapter flag changes how the provider treats the deletion of raw
      // contacts.
      final Uri lBaseUri = addCallerIsSyncAdapter(RawContacts.CONTENT_URI, isASyncAdapter);

      if (AppConfig.DEBUG) {
        Log.d("CONTACTBACKUP", "ContactAccess20 - deleteAllContacts : selection.toString() " + lSelectionClause.toString());
      }
      // Returns the provider's row count, which is 0 when nothing matched or the account was
      // rejected.
      lResult = mContext.getContentResolver().delete(lBaseUri, lSelectionClause.toString(), null);

      if (lResult <= 0) {
        if (AppConfig.DEBUG) {
          Log.e("CONTACTBACKUP", "ContactAccess20 - deleteAllContacts : delete FAILED");
        }
      }

    } else {
      if (AppConfig.DEBUG) {
        Log.d("CONTACTBACKUP", "ContactAccess20 - deleteAllContacts : mAccountName and mAccountType empty");
      }
    }

    return lResult;
  }

  /**
   * Builds one entry per raw contact of the aggregate, keyed by a handle that carries its own
   * account, so fields can be read per account.
   */
  public Map<ContactHandle, ContactFieldsIterator> getFieldsByAccount(final ContactHandle handle,
      final long aMimeTypeFlags) {
    final ContactAccountAccess20 lContactAccountAccess = new ContactAccountAccess20(mContext);
    final ContentResolver resolver = mContext.getContentResolver();
    final Cursor lCursor = resolver.query(RawContacts.CONTENT_URI,
        new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME },
        RawContacts.CONTACT_ID + "=" + handle.ContactId, null, RawContacts._ID);

    if (lCursor == null) {
      return Collections.emptyMap();
    }

    // A LinkedHashMap keeps raw contacts in ascending _ID order, as sorted by the query.
    final Map<ContactHandle, ContactFieldsIterator> lResult = new LinkedHashMap<ContactHandle, ContactFieldsIterator>(
        lCursor.getCount());

    Long lRawContactId;
    String lAccountType, lAccountName;
    ContactAccount lContactAccount;
    ContactHandle lContactHandle;
    ContactFieldsIterator lFieldsIterator;

    while (lCursor.moveToNext()) {
      lRawContactId = lCursor.getLong(0);
      lAccountType = lCursor.getString(1);
      lAccountName = lCursor.getString(2);

      lContactAccount = new ContactAccount20(mContext, lAccountName, lAccountType, lContactAccountAccess
          .isReadOnly(lAccountType));
      // The full data descriptor is set before getFields so that every field kind of the account
      // can be read.
      lContactAccount.setFullDataDescriptor();
      lContactHandle = ContactAccessFactory.create(
          handle.ContactId, lRawContactId);
      lContactHandle.mContactAccount = lContactAccount;
      lFieldsIterator = getFields(lContactHandle, aMimeTypeFlags);

      lResult.put(lContactHandle, lFieldsIterator);
    }

    lCursor.close();

    return lResult;
  }

  public ContactHandle createEmptyRawContact(final ContactAccount account) {
    final ContentValues lValues = new ContentValues();
    lValues.put(RawContacts.ACCOUNT_TYPE, account.type);
    lValues.put(RawContacts.ACCOUNT_NAME, account.name);

    final Uri rawContactUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, lValues);

    // The handle is built from the URI returned by insert, which may be null if the provider
    // refuses the row.
    return ContactAccessFactory.create(mContext, rawContactUri);
  }

  public void joinAggregate(final Long[] rawContactIds) {

    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    // Every ordered pair with distinct entries gets an operation, so n ids produce n*(n-1)
    // updates; for example, 3 ids produce 6. Both directions are written, and a single id or an
    // empty array yields an empty batch.
    for (int j = 0, i = 0; i < rawContactIds.length; j = 0, i++) {
      while (j < rawContactIds.length) {
        if (i != j) {
          buildJoinContactDiff(operations, rawContactIds[i], rawContactIds[j]);
        }
        j++;
      }
    }
    try {
      // All keep-together exceptions go in one batch, so a RemoteException or
      // OperationApplicationException is only logged and the caller sees no failure.
      mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    } catch (RemoteException e) {
      Log.e("CONTACTBACKUP", "ContactAccess20 - joinAggregate", e);
    } catch (OperationApplicationException e) {
      Log.e("CONTACTBACKUP", "ContactAccess20 - joinAggregate", e);
    }
  }
  
  private void buildJoinContactDiff(final ArrayList<ContentProviderOperation> operations, final long contactId1, final long contactId2) {
    // An update on AggregationExceptions is how the provider records a pairwise aggregation rule;
    // TYPE_KEEP_TOGETHER forces both raw contacts into the same aggregate contact.
    final Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
    builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
    builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, contactId1);
    builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, contactId2);
    operations.add(builder.build());
  }

  public void addToGroupGoogleMyContacts(final ContactHandle contact, final ContactAccount account) {
    // Only Google accounts have the system group whose SYSTEM_ID is 'Contacts'; other account
    // types are left untouched.
    if ("com.google".equals(account.type)) {
      final ContentResolver cr = mContext.getContentResolver();
      final Cursor lCursor = cr.query(Groups.CONTENT_URI, new String[] { Groups._ID },
          Groups.ACCOUNT_TYPE + "=? and " + Groups.ACCOUNT_NAME + "=? and " 
          + Groups.SYSTEM_ID + "='Contacts'", new String[] { account.type, String.valueOf(account.name) }, null); 

      // If the account has no such group, no membership row is inserted.
      if (lCursor.moveToFirst()) {
        final long groupId = lCursor.getLong(0);

        ContentValues values = new ContentValues(3);
        values.put(GroupMembership.RAW_CONTACT_ID, contact.RawContactId);
        values.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, groupId);

        cr.insert(Data.CONTENT_URI, values);
      }
      lCursor.close();
    }
  }

  @Override
  public boolean supportVcard() {
    return true;
  }

  @Override
  public boolean supportQuickContact() {
    return true;
  }

  @Override
  public void sendAsVcard(final ContactHandle a_ContactHandle) {
    if (a_ContactHandle != null && !a_ContactHandle.isEmpty() && mContext != null) {

      // The vCard URI is built from the lookup key, so the handle must carry a LookupKey rather
      // than only ids.
      final Uri oContactVcardUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, a_ContactHandle.LookupKey);
      final Intent oSendIntent = new Intent(Intent.ACTION_SEND);

      // A wildcard type lets any sharing app accept the vCard stream.
      oSendIntent.setType("*/*");
      oSendIntent.putExtra(Intent.EXTRA_STREAM, oContactVcardUri);

      mContext.startActivity(Intent.createChooser(oSendIntent, null));

    } else {
      if (AppConfig.DEBUG) {
        Log.e("CONTACTBACKUP", "ContactAccess20 - sendAsVcard invlaid contact handle");
      }
    }
  }

  @Override
  public void showQuickContact(final View a_Target, final ContactHandle a_ContactHandle) {
    if (a_ContactHandle != null && !a_ContactHandle.isEmpty() && mContext != null) {

      // The lookup URI combines the id and the lookup key, so the contact can still be resolved
      // after its id changes.
      final Uri oLookupUri = Contacts.getLookupUri(a_ContactHandle.ContactId, a_ContactHandle.LookupKey);
      QuickContact.showQuickContact(mContext, a_Target, oLookupUri, QuickContact.MODE_MEDIUM, null);

    } else {
      if (AppConfig.DEBUG) {
        Log.e("CONTACTBACKUP", "ContactAccess20 - showQuickContact invlaid contact handle");
      }
    }
  }

  @Override
  public byte[] getPhotoData(final long a_PhotoFileId) {
    byte[] oPhotoData = null;

    final Cursor lCursor = mContext.getContentResolver().query(
        ContentUris.withAppendedId(Data.CONTENT_URI, a_PhotoFileId), new String[] { Photo.PHOTO }, null,
        null, null);

    if (lCursor != null) {
      try {
        // A null PHOTO column is treated the same as a missing row and yields null.
        if (lCursor.moveToFirst() && !lCursor.isNull(0)) {
          oPhotoData = lCursor.getBlob(0);
        }
      } finally {
        if (lCursor != null) {
          lCursor.close();
        }
      }
    }

    return oPhotoData;
  }

  /**
   * The value combines VERSION and STARRED. VERSION changes on each edit of the raw contact, and
   * starring changes STARRED, so either makes the value differ.
   */
  @Override
  public int getHashCode(final ContactHandle contactHandle) {

    int hashcode = 0;

    Assert.assertNotNull(contactHandle);

    // A negative raw contact id yields 0 without querying.
    if(contactHandle.RawContactId < 0) {
      if(AppConfig.DEBUG) {
        Log.w("CONTACTBACKUP", "ContactAccess20 - getHashCode FAILED contactHandle.RawContactId :" + contactHandle.RawContactId);
      }
    }
    else {
      final Uri rawContactBasedUri = contactHandle.getRawContactBasedUri();
      final Cursor cur = mContext.getContentResolver().query(rawContactBasedUri, HASHCODE_PROJECTION, null, null, null);

      if(cur != null) {

        if(cur.moveToFirst()) {
          hashcode = cur.getInt(0);
          hashcode = HashUtils.combineHash(hashcode, cur.getInt(1));
        }

        cur.close();
      }
    }

    return hashcode;
  }

  @Override
  public Bitmap getPhoto(final ContactHandle a_ContactHandle) {
    Bitmap oPhoto = null;
    long lPhotoFileId = 0L;

    // The context is attached before getContactBasedUri is called, because that URI depends on it.
    a_ContactHandle.setContext(mContext, true);

    if (a_ContactHandle.getContactBasedUri() != null) {

      final Cursor lCursor = mContext.getContentResolver().query(a_ContactHandle.getContactBasedUri(),
          new String[] { Contacts.PHOTO_ID }, null, null, null);

      boolean lHasPhoto = false;
      try {
        // PHOTO_ID is the Data row id of the photo, which getPhotoData then reads by id.
        if (lCursor.moveToFirst() && !lCursor.isNull(0)) {

          lPhotoFileId = lCursor.getLong(0);
          lHasPhoto = true;
        }
      } finally {
        lCursor.close();
      }

      if (lHasPhoto) {
        final byte[] lImageData = getPhotoData(lPhotoFileId);
        if (lImageData != null) {
          oPhoto = ImageTools.retryDecodeByteArray(lImageData, 0, lImageData.length);
        }
      }
    }

    return oPhoto;
  }

  /**
   * Returns 1 when a membership in a visible group was inserted, and 0 for a null contact, a
   * non-positive raw id, a null account, or no visible group.
   */
  @Override
  public int setAsVisible(final ContactHandle contact, final ContactAccount account) {
    int res = 0;
    // String.valueOf turns a null name or type into the text "null" rather than a null argument.
    if((contact != null) && (contact.RawContactId > 0) && (account != null)) {
      // Visible group : query
      final Cursor lGroupCursor = mContext.getContentResolver().query(Groups.CONTENT_URI, 
          new String[] {Groups._ID, Groups.TITLE}, 
          Groups.GROUP_VISIBLE + " = 1 AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + " = ?", 
          new String[] { String.valueOf(account.name), String.valueOf(account.type) }, 
          null);

      // use the first visible group of the account
      if (lGroupCursor.moveToFirst()) {
        if (AppConfig.DEBUG) {
          Log.d("CONTACTBACKUP", "ContactAccess20 - Adding to visible group : " + lGroupCursor.getString(1));
        }

        final ContentValues lGroupValues = new ContentValues();                // Put the visible group id in the Data of the raw contact
        lGroupValues.put(GroupMembership.RAW_CONTACT_ID, contact.RawContactId);
        lGroupValues.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        lGroupValues.put(GroupMembership.GROUP_ROW_ID, Long.valueOf(lGroupCursor.getLong(0)));

        mContext.getContentResolver().insert(Data.CONTENT_URI, lGroupValues);
        lGroupCursor.close();

        res = 1;
      }
    }

    return res;
  }

  /**
   * Walks a cursor of data rows one field at a time; the cursor is closed and dropped as soon as
   * no row is left.
   */
  public class ContactFieldsIterator20 implements ContactFieldsIterator {

    private Cursor mCursor;
    private final Uri mUri;
    private boolean mHasNext;

    /**
     * hasNext is decided at construction by moving to the first row, so an empty cursor is closed
     * right away.
     */
    public ContactFieldsIterator20(final Cursor a_Cursor, final Uri a_Uri) {
      mCursor = a_Cursor;
      mUri = a_Uri;

      if (mCursor != null) {
        // init state on first field
        if (mCursor.moveToFirst()) {
          mHasNext = true;
        } else {
          // empty cursor: nothing to iterate
          mHasNext = false;
          mCursor.close();
          mCursor = null;
        }
      } else {
        mHasNext = false;
      }
    }

    @Override
    public void close() {
      if (mCursor != null) {
        mCursor.close();
      }
      mCursor = null;
    }

    @Override
    public int getCount() {
      int oCount = 0;

      if (mCursor != null) {
        oCount = mCursor.getCount();
      }

      return oCount;
    }

    @Override
    public boolean hasNext() {
      return mHasNext;
    }

    @Override
    public ContactField next() {
      final ContactField oContactField;

      // null when no field is left
      if (!mHasNext) {
        oContactField = null;
      } else {
        // The field is created while the cursor still points at the current row, before the cursor
        // advances.
        oContactField = new ContactField20(mCursor, mUri);
        mHasNext = false;

        if (mCursor != null) {
          // update state for future hasNext
          mHasNext = mCursor.moveToNext();

          // cleanup cursor if needed
          if (!mHasNext) {
            mCursor.close();
            mCursor = null;
          }
        }
      }

      return oContactField;
    }

    @Override
    public void remove() {

    }

  } // End Of ContactFieldsIterator20 class

}
