/*
 * Keeps a table of per-raw-contact revisions in the app's sync provider in line with the device
 * contacts. Other components obtain the share object and call updateRevisions. It reads the stored
 * rows keyed by raw contact id and compares them with every raw contact that is not deleted. It
 * then queues an insert for contacts with no row, and an update with a new timestamp when the
 * version changed, and applies everything in one batch. A receiver registered in onCreate deletes
 * the revision rows for the raw contact id carried by the delete action, and onDestroy unregisters
 * it.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.sync.client.provider.Sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactRevisionManager extends BAbstractServiceComponent {

    /**
     * Name under which the share object is created, letting other components find it.
     */
    public static final String CONTACT_REVISION_SHARE_OBJECT = "ContactRevisionShareObject";
    public static final String ACTION_DELETE_REVISION =
        "com.dalvato.sync.client.vodafoneaddressbookbackup.deleterevision";
    /**
     * Serves both as the intent extra name and as the column name in the delete selection.
     */
    public static final String PARAM_RAW_CONTACT_ID = "rawcontactid";
    private static final String TAG = ContactRevisionManager.class.getSimpleName() + " - ";
    private Context mContext;
    private ContactRevisionShareObject mContactRevisionShareObject;
    /**
     * Guards unregisterReceiver, which throws if the receiver is not registered.
     */
    private boolean mRegistered;

    @Override
    public void onCreate(final IServiceManager serviceManager,
            final ServiceParserConfig.TServiceParameters serviceParams, final Map shareObjects) {
        mContext = (Context) serviceManager.getContext();
        // The share object wraps this component, so updateRevisions is reachable only through it.
        mContactRevisionShareObject = new ContactRevisionShareObject(CONTACT_REVISION_SHARE_OBJECT,
                this);
        registerReceiver();
    }

    private void registerReceiver() {
        final IntentFilter intentFilterReceiver =
            new IntentFilter(ACTION_DELETE_REVISION);
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app arrive; older releases rely on the broadcast permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, intentFilterReceiver,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, intentFilterReceiver, AppConfig.PERMISSION_BROADCAST, null);
        }
        mRegistered = true;
    }

    private void unregisterReceiver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    @Override
    public ShareObject getShareObject() {
        return mContactRevisionShareObject;
    }

    @Override
    public void onUpgrade(final int oldVersion, final int newVersion) {
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equalsIgnoreCase(ACTION_DELETE_REVISION)) {
                // An extra of "42" deletes every revision row whose rawcontactid is 42, so the
                // next updateRevisions inserts a fresh row for that contact if it still exists.
                mContext.getContentResolver().delete(Sync.ContactRevision.CONTENT_URI,
                        PARAM_RAW_CONTACT_ID + "=?", new String[] { intent.getStringExtra(
                                PARAM_RAW_CONTACT_ID) });
            }
        }
    };

    private void updateRevisions() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "updateRevisions");
        }
        // loading all revisions
        Cursor cursor;
        // Maps raw contact id to the stored row id and version; if two rows share a raw contact
        // id, the row read last wins.
        final HashMap<Long, TIdVersion> revisions = new HashMap<Long, TIdVersion>();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        cursor = mContext.getContentResolver().query(Sync.ContactRevision.CONTENT_URI, new String[] {
                "_id", "rawcontactid", "rawcontactversion" },
                null, null, null);
        if (cursor != null) {
            // moveToFirst returns false on an empty cursor, so the loop body never runs and the
            // map stays empty.
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                // Column indices follow the projection: 0 is _id, 1 is rawcontactid, 2 is
                // rawcontactversion.
                revisions.put(cursor.getLong(1), new TIdVersion(cursor.getLong(0), cursor.getInt(2)));
            }
            cursor.close();
        }

        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "updateRevisions - checking RawContacts");
        }

        // loading all rawcontacts
        cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
                ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION },
                ContactsContract.RawContacts.DELETED + " <> 1", null, null);

        // Only raw contacts not flagged deleted are compared, so stored rows for deleted contacts
        // are neither updated nor removed here.
        if (cursor != null) {
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                final long rawContactId = cursor.getLong(0);
                final int rawContactVersion = cursor.getInt(1);

                final TIdVersion revision = revisions.get(rawContactId);
                // For raw contact 7 at version 3: with no stored row an insert is queued; with
                // stored version 2 an update to version 3 and the current time is queued; with
                // stored version 3 nothing is queued.
                if (revision == null) {
                    operations.add(ContentProviderOperation.newInsert(Sync.ContactRevision.CONTENT_URI)
                            .withValue("rawcontactid", rawContactId).withValue(
                                    "rawcontactversion", rawContactVersion)
                            .withValue("revision", System.currentTimeMillis()).build());
                }
                else {
                    if (rawContactVersion != revision.Version) {
                        operations.add(ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(Sync.ContactRevision.CONTENT_URI, revision.Id))
                                .withValue("rawcontactversion", rawContactVersion)
                                .withValue("revision",
                                        System.currentTimeMillis()).build());
                    }
                }
            }
            cursor.close();

            try {
                // All queued operations go to the provider in a single call; this runs even when
                // the list is empty, and only when the raw contacts query returned a cursor. Any
                // failure is caught and is only logged in debug builds.
                mContext.getContentResolver().applyBatch("com.dalvato.vodafoneaddressbookbackup.provider", operations);
            }
            catch (final Exception e) {
                if (AppConfig.DEBUG) {
                    Log.e("VODAFONEBACKUP_SRV", TAG + "could not update revisions", e);
                }
            }
        }
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "updateRevisions - done");
        }
    }

    /**
     * Declared as an inner class and not static, so it can call the outer instance's private
     * updateRevisions.
     */
    public class ContactRevisionShareObject extends ShareObject {

        public ContactRevisionShareObject(final String componentName,
                final Object targetObject) {
            super(componentName, targetObject);
        }

        public void updateRevisions() {
            ContactRevisionManager.this.updateRevisions();
        }
    }

    /**
     * Id is the revision row's _id, used to build the update URI, and Version is the raw contact
     * version stored in that row.
     */
    private class TIdVersion {
        long Id;
        int Version;

        TIdVersion(final long id, final int version) {
            Id = id;
            Version = version;
        }
    }
}
