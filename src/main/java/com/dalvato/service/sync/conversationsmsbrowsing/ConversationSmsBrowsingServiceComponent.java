/*
 * Mirrors deletions made in a local cache of conversation and SMS browsing rows to the sync
 * engine, then purges the cache when the engine reports back. onCreate reads two paging settings
 * into static fields and keeps the service context, and onStart then registers a receiver for four
 * broadcast actions. The two local actions make syncDeletedConversations or syncDeletedSms collect
 * the server ids of rows flagged IS_DELETED=1 and broadcast a start-sync request in mode 2003. A
 * later successful sync-terminated broadcast for that mode deletes the flagged rows of the
 * matching database, and a sync-state broadcast can purge unflagged conversation rows. onDestroy
 * unregisters the receiver.
 */
package com.dalvato.service.sync.conversationsmsbrowsing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Class ConversationSmsBrowsingServiceComponent.
 */
public class ConversationSmsBrowsingServiceComponent
                extends BAbstractServiceComponent {
    
    /**
     * Received action that makes the receiver start a deletion sync for flagged conversations;
     * since the receiver is registered with a permission, only senders holding
     * AppConfig.PERMISSION_BROADCAST reach it.
     */
    public static final String ACTION_SYNC_DELETED_CONVERSATIONS = "ACTION_SYNC_DELETED_CONVERSATIONS";
    
    /**
     * Received action that makes the receiver start a deletion sync for flagged SMS rows, under
     * the same permission rule as the conversation action.
     */
    public static final String ACTION_SYNC_DELETED_SMS = "ACTION_SYNC_DELETED_SMS";
    
    /** TAG */
    private static final String  TAG =
                                             ConversationSmsBrowsingServiceComponent.class
                                                     .getName()
                                                     + " - ";
        
    /**
     * Static, so getSmsExpirationDelay works without an instance; it starts at 30 and is replaced
     * in onCreate by the "SmsExpirationDelay" parameter, with the last created instance winning.
     */
    private static int           sSmsExpirationDelay = 30;
    
    /**
     * Page size exposed through getNbItemPerPage; it defaults to 30 and is overridden in onCreate
     * by the "NbItemPerPage" parameter when present.
     */
    private static int           sNbItemPerPage = 30;
    
    /**
     * Set only in onCreate and used by onStart, onDestroy and the receiver's purges, so onCreate
     * must run before onStart.
     */
    private Context              mContext;
            
    /**
     * Broadcast receiver handling deletion requests and sync events.
     */
    private final BroadcastReceiver mBroadcastReceiver =
                                             new BroadcastReceiver() {
                                                 /**
                                                  * @see BroadcastReceiver#onReceive(Context,
                                                  *      Intent)
                                                  */
                                                 @Override
                                                 public void onReceive(
                                                         Context context,
                                                         Intent intent) {
                                                     
                                                     // Each branch below compares the action with the
                                                     // actions registered in onStart, so no other action
                                                     // reaches this code.
                                                     String action =
                                                             intent.getAction();
                                                     
                                                     if (ACTION_SYNC_DELETED_CONVERSATIONS
                                                             .equals(action)) {
                                                         syncDeletedConversations(context);
                                                     } else if (ACTION_SYNC_DELETED_SMS
                                                             .equals(action)) {
                                                         syncDeletedSms(context);
                                                     } else if ("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated"
                                                             .equals(action)) {
                                                         // Purging needs a successful run whose first mode is
                                                         // 2003, the mode both deletion methods send; a
                                                         // missing array yields null and is skipped, and a
                                                         // failed run leaves flagged rows in place to be sent
                                                         // again on the next request.
                                                         int[] syncModes =
                                                                 intent.getIntArrayExtra("syncmodes");
                                                         if (syncModes != null
                                                                 && syncModes.length > 0
                                                                 && syncModes[0] == 2003
                                                                 && intent
                                                                         .getBooleanExtra(
                                                                                 "syncok",
                                                                                 false)) {
                                                             int[] syncDbs =
                                                                     intent.getIntArrayExtra("syncdbs");
                                                             // Only the first database id is checked, matching
                                                             // the single-element "databases" array the deletion
                                                             // methods send.
                                                             if (syncDbs.length > 0) {
                                                                 int syncDb =
                                                                         syncDbs[0];
                                                                 if (syncDb == BConnectorFactoryBase.CONVERSATION_BROWSING) {
                                                                     if (AppConfig.DEBUG) {
                                                                         Log.d("VODAFONEBACKUP",
                                                                                 TAG
                                                                                         + "Delete sync terminated for conversations: purging cache");
                                                                     }
                                                                     
                                                                     // The engine accepted the conversation deletions, so
                                                                     // the rows flagged IS_DELETED=1 are removed from the
                                                                     // local cache.
                                                                     mContext.getContentResolver()
                                                                             .delete(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI,
                                                                                     ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.IS_DELETED
                                                                                             + "=1",
                                                                                     null);
                                                                 } else if (syncDb == BConnectorFactoryBase.SMS_BROWSING) {
                                                                     if (AppConfig.DEBUG) {
                                                                         Log.d("VODAFONEBACKUP",
                                                                                 TAG
                                                                                         + "Delete sync terminated for sms: purging cache");
                                                                     }
                                                                     
                                                                     // Same purge for SMS: only rows flagged IS_DELETED=1
                                                                     // are removed once the SMS deletion sync succeeded.
                                                                     mContext.getContentResolver()
                                                                             .delete(ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.CONTENT_URI,
                                                                                     ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.IS_DELETED
                                                                                             + "=1",
                                                                                     null);
                                                                 }
                                                             }
                                                         }
                                                     } else if ("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstate"
                                                             .equals(intent
                                                                     .getAction())) {
                                                         
                                                         // The -1 defaults make a broadcast without these
                                                         // extras fail the test below and do nothing.
                                                         int syncState =
                                                                 intent.getIntExtra("syncstate",
                                                                         -1);
                                                         long databaseId =
                                                                 intent.getLongExtra("databaseid",
                                                                         -1);
                                                         // Only state 13 for the conversation browsing
                                                         // database is handled; other states and databases
                                                         // are ignored.
                                                         if (syncState == 13
                                                                 && databaseId == BConnectorFactoryBase.CONVERSATION_BROWSING) {
                                                             if (AppConfig.DEBUG) {
                                                                 Log.d("VODAFONEBACKUP",
                                                                         TAG
                                                                                 + "onReceive intent="
                                                                                 + intent);
                                                             }
                                                             // The size is read as a long and narrowed to int; a
                                                             // missing extra gives -1, which is not 0 and so does
                                                             // not purge.
                                                             int nbChanges =
                                                                     (int) intent.getLongExtra("size",
                                                                             -1);
                                                             if (AppConfig.DEBUG) {
                                                                 Log.d("VODAFONEBACKUP",
                                                                         TAG
                                                                                 + "nbChanges="
                                                                                 + nbChanges);
                                                             }
                                                             // no changes: purge the
                                                             // conversations not marked
                                                             // as deleted
                                                             if (nbChanges == 0) {
                                                                 // The condition IS_DELETED=0 keeps the flagged rows,
                                                                 // which still wait to be sent by a deletion sync.
                                                                 mContext.getContentResolver()
                                                                         .delete(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI,
                                                                                 ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.IS_DELETED
                                                                                         + "=0",
                                                                                 null);
                                                             }
                                                         }
                                                         
                                                     }
                                                 }
                                             };
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        
        // An absent key keeps the default; a value that is not an integer makes Integer.parseInt
        // throw NumberFormatException out of onCreate before mContext is set.
        String strParam = a_ConfigParams.get("SmsExpirationDelay");
        if (strParam != null) {
            sSmsExpirationDelay = Integer.parseInt(strParam);
        }
        
        strParam = a_ConfigParams.get("NbItemPerPage");
        if (strParam != null) {
            sNbItemPerPage = Integer.parseInt(strParam);
        }
        
        // The manager returns an Object, and the cast assumes it is an Android Context; every
        // later use of mContext relies on it.
        mContext =
                (Context) a_ServiceManager.getContext();
    }
            
    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }
            
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(Object a_BundleParams) {
        
        // Calls the base class first, then registers the receiver.
        super.onStart(a_BundleParams);
        
        // The filter lists exactly the four actions that onReceive dispatches on.
        IntentFilter intentFilter =
                new IntentFilter(
                        ACTION_SYNC_DELETED_CONVERSATIONS);
        intentFilter.addAction(ACTION_SYNC_DELETED_SMS);
        intentFilter
                .addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated");
        intentFilter
                .addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstate");
        
        // Registering with a permission limits delivery to broadcasters holding
        // AppConfig.PERMISSION_BROADCAST; the null handler means onReceive runs on the main
        // thread, so its provider deletes run there too.
        mContext.registerReceiver(
                mBroadcastReceiver,
                intentFilter, AppConfig.PERMISSION_BROADCAST, null);
    }
            
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Android throws IllegalArgumentException when the receiver is not registered, so this
        // relies on onStart having run.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }
            
    /**
     * {@inheritDoc}
     */
    @Override
    public List getDatabaseComponents() {
        // Returns one newly created provider, which serves the conversation and SMS browsing
        // tables the rest of the class queries and purges.
        List contentProviders = new ArrayList(1);
        contentProviders
                .add(new ConversationSmsBrowsingContentProvider());

        return contentProviders;
    }
    
    /**
     * Returns the delay from onCreate's parameter or the default of 30.
     */
    public static int getSmsExpirationDelay() {
        return sSmsExpirationDelay;
    }
    
    /**
     * Returns the page size from onCreate's parameter or the default of 30.
     */
    public static int getNbItemPerPage() {
        return sNbItemPerPage;
    }
    
    /**
     * Start a deletion sync for the conversations marked as deleted in the cache.
     */
    protected void syncDeletedConversations(Context context) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "syncDeletedConversations");
        }
        
        // The current time in milliseconds is sent under "cookies" with the request.
        long cookie = System.currentTimeMillis();
        Intent i =
                new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
        i.putExtra("cookies", cookie);
        i.putExtra(
                "databases",
                new int[] { BConnectorFactoryBase.CONVERSATION_BROWSING });
        // always use "sync deletions only" mode
        i.putExtra(
                "syncmodes",
                new int[] { 2003 });
        
        // Gathers the SERVER_ID of every conversation row flagged IS_DELETED=1; each row adds
        // exactly one id.
        List deletedIds = new ArrayList();
        Cursor deletedItemsCursor =
                context.getContentResolver()
                        .query(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI,
                                new String[] { ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.SERVER_ID },
                                ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.IS_DELETED
                                        + "=1", null, null);
        try {
            while (deletedItemsCursor.moveToNext()) {
                deletedIds.add(deletedItemsCursor.getString(0));
            }
        } finally {
            if (deletedItemsCursor != null) {
                deletedItemsCursor.close();
            }
        }
        
        // With no flagged rows no broadcast is sent, so the engine never sees an empty deletion
        // request.
        if (deletedIds.size() == 0) {
            if (AppConfig.DEBUG) {
                Log.d(
                        "VODAFONEBACKUP",
                        TAG
                                + "syncDeletedConversations no items to delete: don't start a sync");
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "syncDeletedConversations "
                        + deletedIds.size() + " items to delete");
            }
            // The ids go out as a String array under "photoguids"; the cast selects the
            // Serializable overload of putExtra.
            i.putExtra("photoguids",
                    (Serializable) deletedIds.toArray(new String[deletedIds
                            .size()]));
            // Suspension and retry are turned off and sync type 0 is used; the outcome comes back
            // as the sync-terminated broadcast handled by the receiver.
            i.putExtra("suspendallowed", false);
            i.putExtra(
                    "synctype",
                    0);
            i.putExtra(
                    "retryallowed", false);
            // Fire-and-forget: the method returns at once, and the flagged rows stay in the cache
            // until a successful sync-terminated broadcast purges them.
            context.sendBroadcast(i);
        }
    }
    
    /**
     * Start a deletion sync for the sms marked as deleted in the cache.
     */
    protected void syncDeletedSms(Context context) {
        // Same flow as syncDeletedConversations, but for the SMS browsing table and database.
        if (AppConfig.DEBUG) {
            Log.d(
                    "VODAFONEBACKUP",
                    TAG + "syncDeletedSms");
        }
        
        // The current time in milliseconds is sent under "cookies", as in the conversation
        // request.
        long cookie = System.currentTimeMillis();
        Intent i =
                new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
        i.putExtra("cookies", cookie);
        i.putExtra(
                "databases",
                new int[] { BConnectorFactoryBase.SMS_BROWSING });
        // always use "sync deletions only" mode
        i.putExtra(
                "syncmodes",
                new int[] { 2003 });
        
        // Collects ids from SMS rows flagged IS_DELETED=1; unlike conversations, one row can add
        // several ids.
        List deletedIds = new ArrayList();
        Cursor deletedItemsCursor =
                context.getContentResolver()
                        .query(ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.CONTENT_URI,
                                new String[] { ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.SERVER_ID },
                                ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.IS_DELETED
                                        + "=1", null, null);
        try {
            while (deletedItemsCursor.moveToNext()) {
                // A SERVER_ID may hold several comma-separated ids, so they are split and
                // flattened; for example "a,b,c" adds three entries, while "a" adds one.
                String ids = deletedItemsCursor.getString(0);
                String[] vals = ids.split(",");
                for (int s = 0; s < vals.length; s++) {
                    deletedIds.add(vals[s]);
                }
            }
        } finally {
            if (deletedItemsCursor != null) {
                deletedItemsCursor.close();
            }
        }
        
        // Nothing flagged means no sync is started, so the engine never receives an empty SMS
        // deletion request.
        if (deletedIds.size() == 0) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG
                        + "syncDeletedSms no items to delete: don't start a sync");
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "syncDeletedSms "
                        + deletedIds.size() + " items to delete");
            }
            // Sends the flattened id list as a String array under "photoguids", again through the
            // Serializable overload.
            i.putExtra("photoguids",
                    (Serializable) deletedIds.toArray(new String[deletedIds
                            .size()]));
            // Same flags as the conversation request: no suspension, sync type 0, no retry.
            i.putExtra("suspendallowed", false);
            i.putExtra(
                    "synctype",
                    0);
            i.putExtra(
                    "retryallowed", false);
            // The outcome arrives as a sync-terminated broadcast; on success the receiver deletes
            // the SMS rows flagged IS_DELETED=1.
            context.sendBroadcast(i);
        }
    }
}
