/*
 * Watches the contacts provider so that contact changes can lead to an auto-sync broadcast.
 * onCreate takes the shared contact revision object from the share map. registerObserver then
 * installs a ChangeContactObserver only when that object exists or the stored preferences enable
 * contact auto-sync. Each change notification is forwarded to onContentChanged in the base class,
 * and startSync builds and sends the broadcast that requests a sync. unregisterObserver removes
 * the observer and clears its reference, so a later registerObserver installs a fresh one.
 */
package com.dalvato.service.sync;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

public class SyncContactObserver extends SyncAbstractObserver {
    private static final String TAG = "SyncContactObserver - ";

    // Observer on contact changes     
    protected ChangeContactObserver mChangeObserver;
    
    //contact revision manager
    private ContactRevisionManager.ContactRevisionShareObject mContactRevisionManager;

    /**
     * Forwards each change reported under the contacts URI to the owning SyncContactObserver.
     */
    public static class ChangeContactObserver extends ContentObserver {
        private static final String TAG = "ChangeContactObserver - ";
        private final Uri mContactUri;
        private final SyncContactObserver mObserver;
        
        public ChangeContactObserver(SyncContactObserver a_Observer, Context a_Context) {
            // new Handler() binds to the looper of the constructing thread, so onChange runs on
            // that thread, and constructing this on a thread without a looper throws.
            super(new Handler());
            mObserver = a_Observer;
            mContactUri = ContactAccessFactory.createEmpty().getUri();
        }
          
        @Override
        public boolean deliverSelfNotifications() {
            // Returning false declines notifications for changes this observer's own process marks
            // as self-caused.
            return false;
        }
    
        @Override
        public void onChange(boolean selfChange) {        
            if( AppConfig.DEBUG ) Log.v("VODAFONEBACKUP", TAG + "onChange = " + selfChange);
            mObserver.onContentChanged();        
        }
    
        public void register(Context a_Context) {
            // The true flag also reports changes on URIs below mContactUri, such as individual
            // contact rows.
            a_Context.getContentResolver().registerContentObserver(mContactUri, true, this);
        }
    }
    
    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ConfigParams, @SuppressWarnings("rawtypes") Map a_ShareObjects) {
        super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);
        // Null when the map has no entry under this key; hasToObserveContentDB and updateRevisions
        // both check for that.
        mContactRevisionManager = (ContactRevisionManager.ContactRevisionShareObject) a_ShareObjects
            .get("ContactRevisionShareObject");
    }
    
    protected boolean hasToObserveContentDB() {
        return (mContactRevisionManager != null) 
               || isContentAutoSyncEnabled();
    }
    
    
    protected boolean isContentAutoSyncEnabled() {
        // The default of 1 applies while the preference is unset, so auto-sync stays off until
        // backupmode is stored as 5.
        int backupmode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME,
                "backupmode", 1);
        // A value of -1, including the unset default, accepts contacts; any other value is a bit
        // mask, e.g. one that contains the CONTACT bit passes and one without it fails.
        int dbsatchanges = PreferencesManager.getInt(mContext,
                PreferencesManager.PREFS_NAME, "dbsatchanges", -1);
        return (backupmode == 5)
                && (dbsatchanges == -1 || (dbsatchanges & BConnectorFactoryBase.CONTACT) > 0); 
    }

    
    @Override
    protected void startSync() {
        int sync2 = PARSERENUM.SyncMode.TWO_WAY;
        int databases[];
        int syncModes[];
        databases = mContext.getResources().getIntArray(R.array.databasesForContactAutoSync);
        syncModes = mContext.getResources().getIntArray(R.array.databasesContactAutoSyncSyncModes);
        // The fallback applies only when both arrays are empty; if just one is empty, both are
        // sent as they are.
        if (databases.length == 0 && syncModes.length == 0) {
            if (AppConfig.DEBUG)
                Log.w("VODAFONEBACKUP_SRV", TAG + "launchAction, no array found for contact auto sync, using 2-way sync");
            databases = new int[1];
            databases[0] = BConnectorFactoryBase.CONTACT;
            syncModes = new int[1];
            syncModes[0] = sync2; 
        }
        // The databases and syncmodes extras are paired by index, as in the fallback above, where
        // CONTACT goes with two-way sync.
        Intent i = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
        i.putExtra("synccmd", 1);
        i.putExtra("databases", databases);
        i.putExtra("syncmodes", syncModes);
        i.putExtra("resume", true);
        i.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
        i.putExtra("synctype", 2);
        i.putExtra("stopifnochange", true);
        i.putExtra("retrysync", false);
        i.putExtra("RestartSyncAtEnd", true);
        mContext.sendBroadcast(i);
    }
    

    /**
     * Does nothing when onCreate received no revision share object.
     */
    protected void updateRevisions( ) {
        //contact revision manager may be null
        if( mContactRevisionManager != null) mContactRevisionManager.updateRevisions();
    }
    
    @Override
    protected void unregisterObserver() { 
        if (mChangeObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
            // Clearing the reference makes a repeated call skip the unregister and lets
            // registerObserver create a new observer.
            mChangeObserver = null;
        }
    }
    
    protected void registerObserver() {
        // When neither revisions nor auto-sync need observing, nothing is registered and
        // mObserverRegistered keeps its previous value.
        if (hasToObserveContentDB()) {
            mChangeObserver = new ChangeContactObserver(this, mContext);
            mChangeObserver.register(mContext);
            
            // Set only after register has returned.
            mObserverRegistered = true;
        }
    }
}
