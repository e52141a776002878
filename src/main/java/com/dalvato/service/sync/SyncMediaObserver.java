package com.dalvato.service.sync;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.PreferencesManager;

/**
 * Watches the photo and video stores and asks the sync engine for a one-way media upload when they
 * change. Auto sync counts as on only in backup mode 5.
 */
public class SyncMediaObserver extends SyncAbstractObserver {

    private static final String TAG = "SyncMediaObserver - ";

    /**
     * Change of the medias
     */
    protected ChangeMediaObserver mChangeObserver;

    /**
     * Is the database to be observed One question, always TRUE
     */
    @Override
    protected boolean hasToObserveContentDB() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "hasToObserveContentDB (return always true)");
        }
        return true;
    }

    /**
     * Is the automatic synchronisation enabled for the contents?
     */
    @Override
    protected boolean isContentAutoSyncEnabled() {
        int mode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME,
                "backupmode",
                1);
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "isContentAutoSyncEnabled mode = " + mode);
        }
        // A missing "backupmode" preference reads as 1, so media auto sync stays off until mode 5
        // is stored.
        return mode == 5;
    }

    /**
     * Start the content synchronisation
     */
    @Override
    protected void startSync() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "startSync");
        }
        // Photos and videos go only from the device to the server. Both arrays hold one entry each
        // and are sent side by side.
        int[] l_DBs = {BConnectorFactoryBase.PHOTO_VIDEO};
        int[] l_SyncModes = {PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT};
        // Sync the medias
        Intent l_IntentSync = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
        l_IntentSync.putExtra("synccmd", 1);// Start
                                            // the
                                            // sync
        l_IntentSync.putExtra("databases", l_DBs);
        l_IntentSync.putExtra("syncmodes", l_SyncModes);
        l_IntentSync.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
        l_IntentSync.putExtra("retrysync", false); // Don't
                                                   // retry
        l_IntentSync.putExtra("stopifnochange", true);
        l_IntentSync.putExtra("resume", true);
        l_IntentSync.putExtra("synctype", 2);
        // No result comes back here. Progress and the outcome arrive as separate broadcasts.
        mContext.sendBroadcast(l_IntentSync);
    }

    /**
     * Update the revisions (nothing to do) We have nothing to do here, the backup of medias must only depend on the creation or modification data.
     */
    @Override
    protected void updateRevisions() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "updateRevisions (nothing todo)");
        }
    }

    /**
     * Unregister the observer
     */
    @Override
    protected void unregisterObserver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "unregisterObserver");
        }
        // The null check and the reset below make repeated calls harmless.
        if (mChangeObserver != null) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "unregisterObserver: mChangeObserver != null => to unregistered");
            }
            mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
            mChangeObserver = null;
        }
    }

    /**
     * Register the observer
     */
    @Override
    protected void registerObserver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "registerObserver");
        }
        // Bind the listener to all the dbs to observe
        // a implementation by db is not necessary now (the medias belongs to one
        // db so listen one db equal listen all the db)
        if (hasToObserveContentDB()) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "registerObserver: DB to observe => to registered");
            }
            // Bind the listener
            mChangeObserver = new ChangeMediaObserver(this, mContext);
            // Register the change observer
            mChangeObserver.register(mContext);
            // Save the registration state
            mObserverRegistered = true;
        }
    }

    /**
     * Class which represent a change observer for the photos and videos
     * 
     */
    public static class ChangeMediaObserver extends ContentObserver {

        private final static String TAG = "ChangeMediaObserver - ";

        private final SyncMediaObserver mObserver;

        private final Uri mPhotoUri;

        private final Uri mVideoUri;

        /**
         * Constructor
         * 
         * @param a_Observer The mother
         * @param a_Context The context of Activity
         */
        public ChangeMediaObserver(SyncMediaObserver a_Observer, Context a_Context) {
            // The Handler binds to the Looper of the constructing thread, so onChange runs there.
            // Building this on a thread without a Looper throws.
            super(new Handler());
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "ChangeMediaObserver creator");
            }
            mObserver = a_Observer;
            // Both URIs are resolved once here and reused for every registration.
            mPhotoUri = TFileParams.getMediaUri(4);
            mVideoUri = TFileParams.getMediaUri(2);
        }

        /*
         * (non-Javadoc)
         * @see android.database.ContentObserver#deliverSelfNotifications()
         */
        @Override
        public boolean deliverSelfNotifications() {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "deliverSelfNotifications return always false");
            }
            // Notifications this observer itself triggers are not delivered.
            return false;
        }

        /*
         * (non-Javadoc)
         * @see android.database.ContentObserver#onChange(boolean)
         */
        @Override
        public void onChange(boolean selfChange) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "onChange = " + selfChange);
            }
            // Indicating a change is enough: the sync will be launched and the
            // diff
            // checked.
            mObserver.onContentChanged();
        }

        /**
         * Registers the observer
         * 
         * @param a_Context The task context
         */
        public void register(Context a_Context) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "register photo uri = " + mPhotoUri);
            }
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "register video uri = " + mVideoUri);
            }
            // Descendant notification is on, so changes to single items under each collection also
            // fire. The same instance is registered twice, and one unregisterContentObserver call
            // removes it from both URIs.
            a_Context.getContentResolver().registerContentObserver(mPhotoUri, true, this);
            a_Context.getContentResolver().registerContentObserver(mVideoUri, true, this);
        }
    }
}
