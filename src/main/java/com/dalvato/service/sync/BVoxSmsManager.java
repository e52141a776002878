/*
 * Turns server-sent SMS messages into local account changes, scheduling preferences, sync
 * broadcasts and stimulation activities. After onCreate registers the component with the shared
 * SMS observer, each incoming message reaches handleSms. handleSms builds a fresh BVoxSmsParser,
 * which reads a 4-character signature to pick the message type. The matching parser then decodes
 * the payload (hex text, Base64 bytes or binary fields read through Tokenizer) into public fields.
 * handleSms reads those fields and calls saveAccountSettings, saveScheduleSettings, launchSync or
 * launchStimulation. The nested constant classes define the field sizes and codes of each wire
 * format, and onDestroy removes the registration.
 */
package com.dalvato.service.sync;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSmsObserver;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.BUtils;
import com.dalvato.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Network component used as an activity and service manager to launch sync, backup and
 * restore alerts coming from SAN
 * It is a service component in order to receive server call events encapsulated in SMS.
 */
public class BVoxSmsManager extends BAbstractServiceComponent 
implements BSmsObserver.ISmsEventListener {
	
	/**
	 * Action of the broadcast that saveAccountSettings sends each time a settings SMS carries
	 * login, password, URL or roaming data.
	 */
	public static final String ACTION_SMS_CONFIG_RECEIVED = "com.dalvato.service.sync.smsconfigreceived";

	/**
	 * Taken from the service manager in onCreate and used for resources, preferences, broadcasts
	 * and activity launches; it is null until onCreate has run.
	 */
	private Context mContext;
	
	/**
	 * Read from the share-object map under the key "SyncShareObject". It is used only when
	 * saveAccountSettings has no default account and must fill the server URLs and the contact
	 * database name itself.
	 */
	private SyncManager.SyncShareObject mSyncManager;
	/**
	 * Kept so that onDestroy unregisters from the same observer instance that onCreate registered
	 * with.
	 */
	private BSmsObserver.SmsObserverShareObject mSmsObserverShareObject;
	
	// stimulation SMS
	public static final String ACTION_SMS_STIMULATION_RECEIVED = "com.dalvato.vodafoneaddressbookbackup.intent.action.SMS_STIMULATION_RECEIVED";
	
	/**
	 * Intent extra holding the PreferencesManager stimulation constant that launchStimulation
	 * chose.
	 */
	public static final String PARAM_STIMULATION_TYPE = "stimulationtype";
	/**
	 * Intent extra holding the OR-ed BConnectorFactoryBase ids built by launchStimulation from the
	 * SMS database bits.
	 */
	public static final String PARAM_STIMULATION_DBIDS = "stimulationdbids";

    /**
     * {@inheritDoc}
     */
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
	    // The share-object map must hold both keys used below. A missing "SmsObserverShareObject"
	    // entry casts to null and makes the registration call throw a NullPointerException.
	    if (AppConfig.VERBOSE) Log.d("VODAFONEBACKUP_SRV", "BVoxSmsManager - onCreate");
		
		// Common data
		mContext = (Context) a_ServiceManager.getContext();
		
		// SyncManager
		mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");

		// Register for incoming SMS
		mSmsObserverShareObject = (BSmsObserver.SmsObserverShareObject) a_ShareObjects.get("SmsObserverShareObject");
		// From here on the observer may call handleSms, so mContext and mSyncManager are assigned
		// before this call.
		mSmsObserverShareObject.registerSmsEventListener(this);
		
	}

    /**
     * {@inheritDoc}
     */
	public boolean isStarted() {
		// No start state is tracked (onStart is empty), so the component always reports itself as
		// started.
		return true;
	}

    /**
     * {@inheritDoc}
     */
	public void onDestroy() {
		// We don't need to handle SMS anymore
		mSmsObserverShareObject.unregisterSmsEventListener(this);
	}

    /**
     * {@inheritDoc}
     */
	public ShareObject getShareObject() {
		// This component offers nothing to other components through the share-object map.
		return null;
	}

    /**
     * {@inheritDoc}
     */
	public void onStart(Object a_Params) { }

    /**
     * {@inheritDoc}
     */
	public Object onBind(Object a_Intent) {
		// Binding is not supported, so no binder object is returned.
		return null;
	}

    /**
     * {@inheritDoc}
     */
	public List getDatabaseComponents() {
		// The component owns no database components.
		return null;
	}

    /**
     * {@inheritDoc}
     */
	public void onUpgrade(int a_OldVersion, int a_NewVersion) { }
	
    /**
     * {@inheritDoc}
     */
    public boolean handleSms(SmsMessage a_SmsMessage) {
	    // The result is true only when the parser marked the message as one of its own. Any other
	    // SMS returns false and changes nothing.
	    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "BVoxSmsManager - handleSms");

        // Set to true only in the branch below, once the parser has recognised the message.
        boolean messageHandled = false;

	    // getMessageBody can be null or empty, for example for a data message with no text.
	    String messageBody = a_SmsMessage.getMessageBody();

	    // With no text body, the raw user-data bytes are turned into hex text by BUtils and then
	    // converted back into a string, so that messages without a readable body can still be
	    // parsed.
	    if (TextUtils.isEmpty(messageBody)) {
	        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "BVoxSmsManager - handleSms messagebody empty or null");
	        // test a priori l'utilisation de la donnée raw
            StringBuffer buffer = BUtils.bytesToHexaRaw(a_SmsMessage.getUserData());
            // If the user data yields no buffer, messageBody stays null or empty and the null
            // check further down decides whether parsing runs.
            if (buffer != null) {
                messageBody = BUtils.convertHexToString(buffer.toString());
            }
	    }
	    
	    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "BVoxSmsManager - handleSms - messageBody: " + messageBody);
        
        // An empty string still goes to the parser. It is shorter than the 4-character signature,
        // so its type stays unknown and it is not handled.
        if (messageBody != null) {
            
            // A new parser for each message means fields filled by an earlier SMS can never leak
            // into this one.
            BVoxSmsParser voxSmsParser = new BVoxSmsParser();
            
            // processCurrentMessage already catches parse errors. This catch covers index errors
            // thrown anywhere else in parse, and the message then counts as handled only if
            // mIsVoxSms was already set.
            try {
                voxSmsParser.parse(messageBody);
            } catch (StringIndexOutOfBoundsException e) {
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - parse exception " + e);
            }

            // mIsVoxSms can be true while some fields are only partly filled, because the settings
            // parser sets it before it reads any record.
            if (voxSmsParser.mIsVoxSms == true) {
                if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", "BVoxSmsManager - handleSms - the message received is a Vox SMS");
                
                // Format and command messages never set mIsVoxSms, so only these three types reach
                // this switch.
                switch (voxSmsParser.mMessageType) {
                    // Each group of settings is saved only when at least one of its fields differs
                    // from the not-set value: null for strings, -1 for the roaming and schedule
                    // integers.
                    case BVoxSmsParser.TYPE_SMS_SETTINGS:
                        // Save Account settings
                        if (voxSmsParser.mLogin != null || voxSmsParser.mPassword != null ||
                                voxSmsParser.mUrl != null || voxSmsParser.mRoaming != -1) {
                            // Any of the four values may be absent (null or -1).
                            // saveAccountSettings keeps the stored value for each absent one.
                            saveAccountSettings(voxSmsParser.mLogin, voxSmsParser.mPassword, voxSmsParser.mUrl, voxSmsParser.mRoaming);
                        }
                        // Schedule settings
                        if (voxSmsParser.mScheduleType != -1 || voxSmsParser.mScheduleDayOfWeek != -1 || voxSmsParser.mScheduleDayOfMonth != -1) {
                            // Example: a message with only a day of month of 15 calls this with
                            // (-1, -1, 15), and only the day-of-month preference is written.
                            saveScheduleSettings(voxSmsParser.mScheduleType, voxSmsParser.mScheduleDayOfWeek, voxSmsParser.mScheduleDayOfMonth);
                        }     
                        // Auto-sync databases
                        if (voxSmsParser.mAutoSyncAddDbs != null || voxSmsParser.mAutoSyncRemoveDbs != null) {
                            saveAutoSyncDBs(voxSmsParser.mAutoSyncAddDbs, voxSmsParser.mAutoSyncRemoveDbs);
                        }     
                        break;
                    // The parser turns an alert that lists zero connectors into a single ALL
                    // entry. A size of 0 here therefore means the version matched but the
                    // end-marker check failed.
                    case BVoxSmsParser.TYPE_SMS_ALERT:
                        if (voxSmsParser.mConnectorSyncSize > 0) {
                            launchSync(voxSmsParser.mConnectorSync);
                        }
                        break;
                    case BVoxSmsParser.TYPE_SMS_STIMULATION:
                        // Called even when the stimulation type was unknown and mIsVoxSms was
                        // cleared. That case cannot reach this switch, since mIsVoxSms must be
                        // true to get here.
                        launchStimulation(voxSmsParser.mStimulationType, voxSmsParser.mDbIds);
                        break;
                }
                // Set for every recognised message, whether or not anything was saved or launched.
                messageHandled = true;
            }
        }
        
        return messageHandled;
	}

    /**
     * Launch synchronization using information obtain from the SMS. 
     * @param a_ConnectorSync connector token
     */
	protected void launchSync(BConnectorSync[] a_ConnectorSync) {
		// Builds two parallel lists, where entry n of dbIds is synced with mode n of srvSyncModes.
		// Each connector's SAN mode is first converted to a PARSERENUM mode, then its SAN
		// connector id is expanded to one or more local database ids.
		int i;
		int connectorId;
		// Zero is used as the marker for "no supported mode", and a connector that ends with mode
		// 0 is skipped.
		int syncMode = 0;
        
		ArrayList dbIds = new ArrayList(a_ConnectorSync.length);
		ArrayList srvSyncModes = new ArrayList(a_ConnectorSync.length);

		for (i = 0; i < a_ConnectorSync.length; i++) {
			// Reset for each connector so that an unsupported mode cannot inherit the previous
			// connector's mode.
			syncMode = 0;
			switch (a_ConnectorSync[i].syncMode) {
			    case SmsAlertSyncModes.TWO_WAY_SYNC:
			        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync 2 way sync");
			        syncMode = PARSERENUM.SyncMode.TWO_WAY;
			        break;
			    case SmsAlertSyncModes.SLOW_SYNC:
			        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync slow sync");
			        syncMode = PARSERENUM.SyncMode.SLOW_SYNC;
			        break;
			    case SmsAlertSyncModes.ONE_WAY_CLIENT:
			        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync client 1 way");
			        syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT;
			        break;
			    case SmsAlertSyncModes.REFRESH_CLIENT:
			        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync refresh client");
			        syncMode = PARSERENUM.SyncMode.REFRESH_FROM_CLIENT;
			        break;
			    case SmsAlertSyncModes.ONE_WAY_SERVER:
			        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync 1 way server");
			        syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER;
			        break;
			    case SmsAlertSyncModes.REFRESH_SERVER:
			        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync refresh server");
			        syncMode = PARSERENUM.SyncMode.REFRESH_FROM_SERVER;
			        break;
			    // Backup and restore have no single mode, so getSyncMode looks up a per-database
			    // mode. Example: RESTORE on CONTACT gives getConnectorId(CONTACT) =
			    // BConnectorFactoryBase.CONTACT, and getSyncMode starts from ONE_WAY_FROM_SERVER
			    // but takes the restore table's mode for that database if it is listed.
			    case SmsAlertSyncModes.BACKUP:
			    case SmsAlertSyncModes.RESTORE:
			        connectorId = getConnectorId(a_ConnectorSync[i].connectorId);
			        syncMode = getSyncMode(a_ConnectorSync[i].syncMode, connectorId);
			        break;
			    default:
                    // Any other SAN mode (NOT_SET, OWNER_SYNC, IMPORT_SYNC) leaves syncMode at 0,
                    // so the check below drops the connector.
                    if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync sync mode NOT SUPPORTED");	
		        }

			    if (syncMode == 0) {
			        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync Sync type Not supported");
			    } else {
			        // The database switch uses the SAN connector id, not the local id computed for
			        // backup or restore.
			        switch (a_ConnectorSync[i].connectorId) {
                        case SmsAlertConnectorsIds.CONTACT:
                            // If no info is given use the default contact database
                            int[] databases = mContext.getResources().getIntArray(R.array.databasesForContactSan);
                            if ((databases == null) || (databases.length == 0)) {
                                databases = new int[] {BConnectorFactoryBase.CONTACT};
                            }
                            for (int j = 0; j < databases.length; j++) {
                                dbIds.add(new Integer(databases[j]));
                                srvSyncModes.add(new Integer(syncMode));
                            }
                            break;
                        case SmsAlertConnectorsIds.EVENT:
                        case SmsAlertConnectorsIds.SMS:
                            // Event and SMS connectors map one to one onto their local databases
                            // through getConnectorId.
                            connectorId = getConnectorId(a_ConnectorSync[i].connectorId);
                            dbIds.add(new Integer(connectorId));
                            srvSyncModes.add(new Integer(syncMode));
                            break;
                        // ALL expands to the local contact, event and SMS databases, each with the
                        // same mode.
                        case SmsAlertConnectorsIds.ALL:
                            dbIds.add(BConnectorFactoryBase.CONTACT);
                            srvSyncModes.add(syncMode);
                            dbIds.add(BConnectorFactoryBase.EVENT);
                            srvSyncModes.add(syncMode);
                            dbIds.add(BConnectorFactoryBase.SMS);
                            srvSyncModes.add(syncMode);
                            break;
                        // Other SAN ids, such as task, email or file, add nothing, so an alert
                        // naming only those ends in the "nothing to sync" branch.
                        default:
                            if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync database not supported");
			        }
		        }				
		}
		
		// The broadcast is sent only when at least one database survived the filtering above.
		if (dbIds.size() > 0) {
			// j and k advance together, so both arrays mirror the two lists index for index.
			int j = 0;
			int[] databases = new int[dbIds.size()];
			int[] syncModes = new int[srvSyncModes.size()];
			for (int k = 0; k < dbIds.size(); k++) {
				databases[j] = ((Integer)dbIds.get(k)).intValue();
				syncModes[j] = ((Integer)srvSyncModes.get(j)).intValue();
	            if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync db : " + databases[j] + " mode : " + syncModes[j]);
	            j++;
			}
			
            // A single broadcast carries every database at once. The receiver of this action reads
            // the extras below, and the fixed numeric values are passed on as they are.
            Intent intent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
            intent.putExtra("synccmd", 1);
            intent.putExtra("databases", databases);
            intent.putExtra("syncmodes", syncModes);
            intent.putExtra("resume", false); 
            // The roaming flag comes from the current SyncManager setting when the broadcast is
            // sent, not from the SMS.
            intent.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
            intent.putExtra("synctype", 3);
            intent.putExtra("retrysync", false);
            intent.putExtra("stopifnochange", false);
            
            // sendBroadcast returns at once and reports no result, so this method cannot tell
            // whether a sync actually started.
            mContext.sendBroadcast(intent);
            
		} else {
            // Reached when every connector had an unsupported mode or an unsupported database.
            if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - launchSync nothing to sync");
		}
	}
	
	/**
	 *  Retrieve a local Vodafone address book connector id from a SAN connector id.
	 *  
	 * @param a_SanConnectorId
	 * @return local connector id
	 */
	private int getConnectorId(int a_SanConnectorId) {
        // Returns 0 for SAN ids with no local counterpart (task, email, file and the rest). ALL
        // maps to the local contact database.
        int connectorId = 0;
		
		switch(a_SanConnectorId) {
			case SmsAlertConnectorsIds.CONTACT:
			case SmsAlertConnectorsIds.ALL:
				connectorId = BConnectorFactoryBase.CONTACT;
				break;
			case SmsAlertConnectorsIds.EVENT:
				connectorId = BConnectorFactoryBase.EVENT;
				break;
			case SmsAlertConnectorsIds.SMS:
				connectorId = BConnectorFactoryBase.SMS;
				break;
		}
		return connectorId;
	}
	
	/**
	 * Convert a SAN synchronization mode to a Vodafone synchronization mode
	 * @param a_SanSyncMode
	 * @param a_DbId
	 * @return VodafoneSynchronization mode
	 */
	public int getSyncMode(int a_SanSyncMode, int a_DbId) {
		// The six standard SAN modes map directly to PARSERENUM modes and ignore a_DbId. BACKUP
		// and RESTORE start from a one-way default and may be replaced by an entry from a pair of
		// resource arrays.
		int i;
		int syncMode = 0;
		
		int[] databases = null;
		int[] syncModes = null;
		
		// An unknown SAN mode matches no case and returns 0, which launchSync treats as
		// unsupported.
		switch(a_SanSyncMode) {
		    case SmsAlertSyncModes.TWO_WAY_SYNC:
			    syncMode = PARSERENUM.SyncMode.TWO_WAY;
			    break;
		    case SmsAlertSyncModes.SLOW_SYNC:
			    syncMode = PARSERENUM.SyncMode.SLOW_SYNC;
			    break;
		    case SmsAlertSyncModes.ONE_WAY_CLIENT:
			    syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT;
			    break;
		    case SmsAlertSyncModes.REFRESH_CLIENT:
			    syncMode = PARSERENUM.SyncMode.REFRESH_FROM_CLIENT;
			    break;
		    case SmsAlertSyncModes.ONE_WAY_SERVER:
			    syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER;
			    break;
		    case SmsAlertSyncModes.REFRESH_SERVER:
			    syncMode = PARSERENUM.SyncMode.REFRESH_FROM_SERVER;
			    break;
		    case SmsAlertSyncModes.BACKUP:
		        // Default for backup when a_DbId is not in databasesToBackup.
		        // databasesBackupSyncModes must be at least as long as databasesToBackup, because
		        // it is indexed with the same i.
		        syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT;
			    databases = mContext.getResources().getIntArray(R.array.databasesToBackup);
			    syncModes = mContext.getResources().getIntArray(R.array.databasesBackupSyncModes);
			    break;
		    case SmsAlertSyncModes.RESTORE:
		        // Default for restore when a_DbId is not in databasesToRestore, with the same
		        // parallel-array rule for databasesRestoreSyncModes.
		        syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER;
			    databases = mContext.getResources().getIntArray(R.array.databasesToRestore);
			    syncModes = mContext.getResources().getIntArray(R.array.databasesRestoreSyncModes);
			    break;
		}
		
		// Example: if databasesToBackup is {A, B} and databasesBackupSyncModes is {m1, m2}, then
		// a_DbId = B returns m2. The first matching entry wins.
		if ((databases != null) && (syncModes != null)) {
	        for(i = 0; i < databases.length; i++) {
	        	if (databases[i] == a_DbId) {
	        	    syncMode = syncModes[i];
			        break;	
		        }
	        }
		}
		// For the standard modes both arrays stay null, so the direct mapping is returned
		// unchanged.
		return syncMode;
	}
	
	/**
	 * Launch com.dalvato.vodafoneaddressbookbackup.intent.action.SMS_STIMULATION_RECEIVED activity
	 * 
	 * @param a_StimulationTypes receive from the server
	 * @param a_DbIds of the databases to stimulate
	 */
	protected void launchStimulation(int a_StimulationTypes, int a_DbIds) {
	    
	    // An unknown SMS stimulation type leaves PREFS_STIMULATION_NONE, and the activity is still
	    // started with that value.
	    int stimulationType = PreferencesManager.PREFS_STIMULATION_NONE;
	    switch (a_StimulationTypes) {
	    	case BVoxSmsParser.SMS_STIMULATION_TYPE_USER_INACTIVITY:
	    		stimulationType = PreferencesManager.PREFS_STIMULATION_USER_INACTIVITY;
	    		break;
	    	case BVoxSmsParser.SMS_STIMULATION_TYPE_NEVER_USED:
	    		stimulationType = PreferencesManager.PREFS_STIMULATION_NEVER_USED;
	    		break;
	    	case BVoxSmsParser.SMS_STIMULATION_TYPE_NON_USAGE:
	    		stimulationType = PreferencesManager.PREFS_STIMULATION_NON_USAGE;
	    		break;
	    }
	    
	    // Converts the SMS database bits into local connector ids. PHOTO and VIDEO both set the
	    // same FILE id, so either one or both give a single FILE flag. Example: a_DbIds = 0x2001
	    // gives CONTACT | FILE. The EVENT, TASK and MUSIC bits are ignored.
	    int dbIds = 0;
        if ((a_DbIds & SmsStimulationDbIds.CONTACT) > 0) {
        	dbIds |= BConnectorFactoryBase.CONTACT;
        }   
        if ((a_DbIds & SmsStimulationDbIds.PHOTO) > 0) {
        	dbIds |= BConnectorFactoryBase.FILE;
        }     
        if ((a_DbIds & SmsStimulationDbIds.VIDEO) > 0) {
        	dbIds |= BConnectorFactoryBase.FILE;
        }     
	    
		// If no installed activity handles the action, startActivity throws
		// ActivityNotFoundException. It is logged and the stimulation is dropped.
		try {
			Intent stimIntent = new Intent(ACTION_SMS_STIMULATION_RECEIVED);
	    	stimIntent.putExtra(PARAM_STIMULATION_TYPE, stimulationType);
	    	stimIntent.putExtra(PARAM_STIMULATION_DBIDS, dbIds);
	    	// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
	    	// not an Activity.
	    	stimIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	
	    	// The activity is started at once, whatever the app is currently showing.
	    	mContext.startActivity(stimIntent);
	    } catch (ActivityNotFoundException e) {
	        if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP_SRV", "BVoxSmsManager - Found no activity handling " + ACTION_SMS_STIMULATION_RECEIVED);
	    }
	}
	
    /**
     * Save the schedule settings
     */
	protected void saveScheduleSettings(int a_ScheduleType, int a_ScheduleDayOfWeek, int a_ScheduleDayOfMonth) {

		// Maps SAN scheduling modes 0, 3, 4, 5 and 6 to stored values 1 to 5; for example DAILY
		// (3) is stored as 2. NOT_SET, WARNING_MESSAGE and any other value leave "backupmode"
		// unchanged.
		int uiSchedulingType = -1;
		switch (a_ScheduleType) {
			case SmsSettingsSchedulingModes.NONE:
				uiSchedulingType = 1;
				break;
			case SmsSettingsSchedulingModes.DAILY:
				uiSchedulingType = 2;
				break;
			case SmsSettingsSchedulingModes.WEEKLY:
				uiSchedulingType = 3;
				break;
			case SmsSettingsSchedulingModes.MONTHLY:
				uiSchedulingType = 4;
				break;
			case SmsSettingsSchedulingModes.AT_ANY_CHANGE:
				uiSchedulingType = 5;
				break;
		}
		if (uiSchedulingType != -1) {
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME,
					"backupmode", uiSchedulingType);
		}

		// Incoming days run 0 = Monday to 6 = Sunday. They become java.util.Calendar constants,
		// where SUNDAY is 1 and MONDAY is 2; for example 6 is stored as Calendar.SUNDAY. Any other
		// value, including -1, leaves the preference unchanged.
		int uiDayOfWeek = -1;
		// SAN uses a different day ordering than the calendar API
		switch (a_ScheduleDayOfWeek) {
			case 0:
				uiDayOfWeek = Calendar.MONDAY;
				break;
			case 1:
				uiDayOfWeek = Calendar.TUESDAY;
				break;
			case 2:
				uiDayOfWeek = Calendar.WEDNESDAY;
				break;
			case 3:
				uiDayOfWeek = Calendar.THURSDAY;
				break;
			case 4:
				uiDayOfWeek = Calendar.FRIDAY;
				break;
			case 5:
				uiDayOfWeek = Calendar.SATURDAY;
				break;
			case 6:
				uiDayOfWeek = Calendar.SUNDAY;
				break;
		}
		if (uiDayOfWeek != -1) {
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME,
					"autonewsyncdayofweek", uiDayOfWeek);
		}

		// Set the day of month for the monthly scheduling, capped to 28
		if (a_ScheduleDayOfMonth != -1) {
			// Math.min keeps the stored day at 28 or below, a day every month has; for example 31
			// is stored as 28. Values below 1 other than -1 pass through unchanged.
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME,
					"autonewsyncdayofmonth", Math.min(
							a_ScheduleDayOfMonth, 28));
		}

		// Reschedule with the new settings
        SyncScheduleManager.resetSchedule(mContext, false);
	}
	
    /**
     * Save the auto sync databases preferences
     */
	protected void saveAutoSyncDBs(int[] a_AutoSyncAddDbs, int[] a_AutoSyncRemoveDbs) {
		// TODO implement AutoSync DBs preference
	}
	
    /**
     * Save the account settings and send notification so UI can update the display
     * @param a_Login
     * @param a_Password
     * @param a_Url
     * @param a_Roaming
     */
    protected void saveAccountSettings(String a_Login, String a_Password, String a_Url, int a_Roaming) {
        // Updates the default account field by field when one exists. Otherwise it creates a new
        // account, using SyncManager values for whatever the SMS left out.
        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSmsManager - SAVEACCOUNTSETTINGS received");
        
        // Notify that a configuration SMS was received
        Intent intent = new Intent(ACTION_SMS_CONFIG_RECEIVED);
        // The notification is broadcast before the account is written, and it is sent even if the
        // update that follows fails.
        mContext.sendBroadcast(intent);
        
        // A null result means no default account exists yet, which leads to the create branch
        // below.
        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if (syncAccount != null) {
            if (a_Login != null) {
                // A null argument means the SMS did not carry this value, so the stored value is
                // kept. The same rule applies to the password and URL.
                syncAccount.Username = a_Login;
            }
            if (a_Password != null) {
                syncAccount.Password = a_Password;
            }
            if (a_Url != null) {
                syncAccount.SyncServerUrl = a_Url;
            }
            if (a_Roaming != -1) {
                // Roaming codes: ALLOW (3) becomes true and FORBID (0) becomes false. -1 keeps the
                // account's current flag.
                syncAccount.SyncWhileRoaming = (a_Roaming == SmsSettingsRaomingModes.ALLOW) ? true : false;
            }
            // Nothing from the SMS is persisted until save runs; the fields above only change the
            // in-memory object.
            syncAccount.save(mContext);
        } else {
            boolean syncWhileRoaming;
            if (a_Roaming != -1) {
                syncWhileRoaming = (a_Roaming == SmsSettingsRaomingModes.ALLOW) ? true : false;
            } else {
                // Without a roaming value in the SMS, the new account takes the current
                // SyncManager roaming setting.
                syncWhileRoaming = SyncManager.syncWhileRoaming(mContext);
            }
            // A null login or password is passed on as null. The Wi-Fi URL, the contact database
            // name and the Wi-Fi flag always come from SyncManager, and the last argument is
            // always false.
            syncAccount = new TVoxSyncAccount(a_Login, a_Password,
                    (a_Url != null)? a_Url : mSyncManager.getSyncServerUrlEx(),
                    mSyncManager.getSyncServerUrlWifiEx(),
                    mSyncManager.getDBNameEx(BConnectorFactoryBase.CONTACT),
                    syncWhileRoaming, 
                    SyncManager.syncOverWifi(mContext), 
                    false);
            // create is used only on this branch, because no default account exists to save into.
            syncAccount.create(mContext);
        }
	}	

	/**
	 * Utility class to parse raw binary SMS.
	 */
	private static class Tokenizer {
		/**
		 * Cursor over the decoded binary payload. Each read starts at _pos and moves it forward by
		 * the size given. No bounds are checked, so reading past the end throws
		 * ArrayIndexOutOfBoundsException, which the calling parsers catch.
		 */
		private final byte[] _message;
		/**
		 * Index of the next unread byte. It only ever increases.
		 */
		private int _pos;
		
		/**
		 * Default constructor
		 * @param a_Message
		 */
		public Tokenizer(byte[] a_Message){
			// The array is stored as given, not copied, and reading starts at byte 0.
			this._message = a_Message;
			this._pos = 0;
		}
		
		/**
		 * Increment current index
		 * @param a_Size
		 */
		public void incrementPos(int a_Size) {
			// Skips a_Size bytes without reading them; it is used to step over fields the parser
			// ignores.
			this._pos = this._pos + a_Size;
		}
		
		
		/**
		 * Return next integer
		 * @param a_Size
		 * @return next integer
		 */
        public int nextInteger(int a_Size) {
			// Reads a_Size bytes as an unsigned big-endian number, with the first byte most
			// significant. Example: bytes 0x01 0x02 with a_Size 2 give 0x0102 = 258. With a_Size
			// above 4, the earliest bytes are shifted out of the 32-bit int.
			int value = 0;
			for (int i = this._pos; i < this._pos+a_Size  ; i++ ) {
				// convert byte on integer
				value = value | (_message[i] & 0xFF);
				// No shift after the last byte, so the final byte stays in the lowest 8 bits.
				if (i < (this._pos+a_Size-1))
					value = value << 8;
			}
			// The cursor moves by exactly a_Size even when a_Size is 0, in which case 0 is
			// returned.
			this._pos = this._pos + a_Size;
			return value;
		}
		
		/**
		 * Return next string 
		 * @param a_Size
		 * @return next string 
		 * @throws UnsupportedEncodingException
		 */
		public String nextString(int a_Size) throws UnsupportedEncodingException {
			String value = "";
			// Decodes exactly a_Size bytes as UTF-8, so the size counts bytes, not characters.
			value = new String(this._message, this._pos, a_Size, "UTF-8");
			this._pos = this._pos + a_Size;
			return value;
		}
		
		/**
		 * Return next boolean value
		 * @param a_Size
		 * @return boolean value
		 */
		public boolean nextBoolean(int a_Size) {
			boolean value = false;
			// Only the first byte is tested (any non-zero byte is true), but the cursor still
			// skips all a_Size bytes. Example: size 2 with bytes 00 01 gives false.
			value = _message[this._pos] != 0;
			this._pos = this._pos + a_Size;
			return value;
		}
	}
	
    /**
     * This class is used to parse SMS received and to store the backup information
     */
    public class BVoxSmsParser {
        
        /** Message is a Vox SMS */
        public boolean mIsVoxSms = false;
        /** Type of message received */
        public int mMessageType;
        
        /** Authentication param - Username */
        public String mLogin;
        /** Authentication param - Password */
        public String mPassword;
        /** Authentication param - Server URL */
        public String mUrl;
        /** Authentication param - Allow synchronization in roaming */
        public int mRoaming = SmsSettingsRaomingModes.NOT_SET;
        /** Schedule type */
        public int mScheduleType = SmsSettingsSchedulingModes.NOT_SET;
        /** Day of the week (0 = Monday) */
        public int mScheduleDayOfWeek = SmsSettingsSchedulingModes.NOT_SET;
        /** Day of the month */
        public int mScheduleDayOfMonth = SmsSettingsSchedulingModes.NOT_SET;
        /** Auto sync - databases to add */
        public int[] mAutoSyncAddDbs;
        /** Auto sync - databases to remove*/
        public int[] mAutoSyncRemoveDbs;
        
        /** SMS type : phone alert */
        public static final int TYPE_SMS_ALERT = 1;
        /** SMS type : account settings */
        public static final int TYPE_SMS_SETTINGS = 0;
        /** SMS type : unknown */
        public static final int TYPE_SMS_UNKNOWN = -1;
        /** SMS type : application/user stimulation sent from server */
        public static final int TYPE_SMS_STIMULATION = 3;
        /** SMS type : format */
        public static final int TYPE_SMS_FORMAT = 2;
        /** SMS type : command sent by the server from Web portal */
        public static final int TYPE_SMS_COMMAND = 10;
        
        /**
         * Parser-side stimulation codes read by launchStimulation. They differ from the wire codes
         * in SmsStimulationTypes, which run from 0 to 2.
         */
        public static final int SMS_STIMULATION_TYPE_USER_INACTIVITY = 1;
        public static final int SMS_STIMULATION_TYPE_NEVER_USED = 2;
        public static final int SMS_STIMULATION_TYPE_NON_USAGE = 3;
        
        /* Variables used by parsing */
        private String mCurrentMessage;
        public String mItemId;
        /** Id of the action sent by the server Web Portal */
        public int mCommandId;
        /** Array of connectors */
        public ArrayList mArrrayItemParams;
        /** Number of connectors in the alert */
        public int mConnectorSyncSize;
        /** Connectors to sync */
        public BConnectorSync[] mConnectorSync;
        /** Type of the stimulation received */
        public int mStimulationType;
        /** Dbs to stimulate */
        public int mDbIds;
        
        /**
         * Prefix added to this parser's log messages so they can be told apart from the manager's.
         */
        private static final String TAG = "BVoxSmsParser - ";
        
        /**
         * Parse a message received from SMS receiver
         * @param aMessage
         */
        public void parse(String aMessage) {
            // A null message leaves mMessageType at its default of 0, which equals
            // TYPE_SMS_SETTINGS. mIsVoxSms stays false, so handleSms ignores it.
            if (aMessage == null) {
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "messageBody is null");
            } else {
                mCurrentMessage = aMessage;
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "messageBody length : " + mCurrentMessage.length());
                // setCurrentMessage has to run first, because processCurrentMessage chooses its
                // parser from mMessageType.
                setCurrentMessage();
                // Format and command types pass this check, but processCurrentMessage has no
                // parser for them and only logs.
                if (mMessageType != BVoxSmsParser.TYPE_SMS_UNKNOWN) {
                    processCurrentMessage();
                }
            }
        }

        /**
         * Parse the first bytes of the message to find out type of message
         */
        private void setCurrentMessage() {
            // The type starts as unknown so that a short or unrecognised message can never keep an
            // earlier type.
            mMessageType = BVoxSmsParser.TYPE_SMS_UNKNOWN;
            // check the message size
            if (mCurrentMessage == null || mCurrentMessage.length() < SmsSignatures.SIZE ) {
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "Error the message type is " + BVoxSmsParser.TYPE_SMS_UNKNOWN);
            } else {
                // The signature is the first SmsSignatures.SIZE characters and is compared
                // case-insensitively, so lower-case hex matches too.
                String signature = mCurrentMessage.substring(0, SmsSignatures.SIZE);
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "setCurrentMessage signature is : " + signature);
                if (signature.equalsIgnoreCase(SmsSignatures.ALERT)) {
                    mMessageType = BVoxSmsParser.TYPE_SMS_ALERT;
                } else if (signature.equalsIgnoreCase(SmsSignatures.SETTINGS)) {
                    mMessageType = BVoxSmsParser.TYPE_SMS_SETTINGS;
                } else if (signature.equalsIgnoreCase(SmsSignatures.FORMAT)) {
                    mMessageType = BVoxSmsParser.TYPE_SMS_FORMAT;
                } else if (signature.equalsIgnoreCase(SmsSignatures.STIMULATION)) {
                    mMessageType = BVoxSmsParser.TYPE_SMS_STIMULATION;
                } else if (signature.equalsIgnoreCase(SmsSignatures.COMMAND)) {
                    mMessageType = BVoxSmsParser.TYPE_SMS_COMMAND;
                }
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "the message type is " + mMessageType);
            }
        }
        
        /**
         * Route the message to the correct parse methode
         */
        public void processCurrentMessage() {
            if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "processCurrentMessage");
            // Every exception is caught, so a malformed message leaves the fields as far as the
            // parser got and reports nothing to handleSms.
            try {
                switch (mMessageType) {
                    case TYPE_SMS_SETTINGS:
                        parseSmsSettings(mCurrentMessage);
                        break;
                    case TYPE_SMS_ALERT:
                        parseSmsAlert(mCurrentMessage);
                        break;
                    case TYPE_SMS_STIMULATION:
                        parseSmsStimulation(mCurrentMessage);
                        break;
                    default:
                        if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "SMS type not supported");
                        break;
               }
            } catch (Exception e) {
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "Can not parse SMS", e);
            }
        }
        
        /**
         * Parse SmsAlert message.
         * @param sMessage
         */
        protected void parseSmsAlert(String sMessage) {
            // Alert layout in hex characters: a 4-character signature, a 6-character version, a
            // 2-character command, a 2-character connector count, then for each connector an
            // 8-character id, an 8-character mode, a 2-character parameter length and the
            // parameter. The last two characters form the end marker.
            if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "Parsing SMS alert");
            String smsParam;
            // Reading starts right after the signature, which setCurrentMessage has already
            // checked.
            int nPos = SmsSignatures.SIZE;
            mConnectorSyncSize = 0;
            
            // Only messages shorter than 6 characters are rejected here. For longer ones the
            // substring calls below throw on short input, and processCurrentMessage catches that.
            if (sMessage.length() < 6) {
                if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BVoxSanParser - parseSmsAlert : wrong size");              
            } else if (sMessage.substring(nPos, nPos + SmsVersions.SIZE).equals(SmsVersions.V1_1)) {              
                nPos += SmsVersions.SIZE;
                // check the end character
                int nEndPos = Integer.parseInt(sMessage.substring(sMessage.length() - 2, sMessage.length()));
                if (nEndPos == 0) {
                    // The command is hex, and only the exact values BACKUP, RESTORE, SLOW_SYNC and
                    // FAST_SYNC map to a mode. NONE or any combined value leaves NOT_SET (0).
                    int synchronizationCommand = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertCommands.SIZE), 16);
                    nPos += SmsAlertCommands.SIZE;
                    int syncMode = SmsAlertSyncModes.NOT_SET;
                    switch (synchronizationCommand) {
                        case SmsAlertCommands.BACKUP:
                            syncMode = SmsAlertSyncModes.BACKUP;
                            break;                                 
                        case SmsAlertCommands.RESTORE:
                            syncMode = SmsAlertSyncModes.RESTORE;
                            break;  
                        case SmsAlertCommands.SLOW_SYNC:
                            syncMode = SmsAlertSyncModes.SLOW_SYNC;
                            break;
                        case SmsAlertCommands.FAST_SYNC:
                            syncMode = SmsAlertSyncModes.TWO_WAY_SYNC;
                            break;
                    }
                    // A connector count of 0 means the command applies to every connector. It
                    // becomes a single ALL entry, which launchSync later expands to contacts,
                    // events and SMS.
                    mConnectorSyncSize = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.CONNECTOR_NUMBER), 16);
                    nPos += SmsAlertsSizes.CONNECTOR_NUMBER;
                    if (mConnectorSyncSize == 0) {
                        mConnectorSyncSize = 1;
                        mConnectorSync = new BConnectorSync[mConnectorSyncSize];
                        mConnectorSync[0] = new BConnectorSync();
                        mConnectorSync[0].connectorId = SmsAlertConnectorsIds.ALL;
                        mConnectorSync[0].syncMode = syncMode;
                        mConnectorSync[0].connectorDataType = 0;
                        mConnectorSync[0].connectorParamLength = 0;
                    } else {
                        mConnectorSync = new BConnectorSync[mConnectorSyncSize];
                        // parse the connectors list
                        for (int i = 0; i < mConnectorSyncSize; i++) {
                            mConnectorSync[i] = new BConnectorSync();
                            String sConnectorIdString = sMessage.substring(nPos, nPos + SmsAlertConnectorsIds.SIZE);
                            int smsDbId = Integer.parseInt(sConnectorIdString, 16);
                            mConnectorSync[i].connectorId = smsDbId;
                            nPos += SmsAlertConnectorsIds.SIZE;
                            int baseSyncMode = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.SYNC_MODE), 16);
                            nPos += SmsAlertsSizes.SYNC_MODE;
                            // A connector whose own mode is 0 inherits the command's mode.
                            // Example: a BACKUP command with connector mode "00000000" gives that
                            // connector mode BACKUP (100).
                            if (baseSyncMode != SmsAlertSyncModes.NOT_SET) {
                                mConnectorSync[i].syncMode = baseSyncMode;
                            } else {
                                mConnectorSync[i].syncMode = syncMode;
                            }
                            smsParam = sMessage.substring(nPos, nPos + SmsAlertsSizes.PARAM_LENGTH);
                            int nSize = Integer.parseInt(smsParam, 16);
                            // Only the low 7 bits count parameter bytes, and each byte is two hex
                            // characters. Example: "83" gives 3 bytes, so 6 characters are read.
                            nSize = (nSize & 0x7F) * 2;
                            mConnectorSync[i].connectorParamLength = nSize;
                            nPos += SmsAlertsSizes.PARAM_LENGTH;
                            mConnectorSync[i].connectorParam = sMessage.substring(nPos, nPos + nSize);
                            nPos += nSize;
                        }
                    }
                }
                // Set whenever the version matched, even when the end marker was not 0 and no
                // connector was read.
                mIsVoxSms = true;
            }
        }
        
        /**
         * Parse a stimulation SMS: the stimulation type and the databases
         * to stimulate.
         * @param a_Message hexadecimal message
         */
        public void parseSmsStimulation(String a_Message) throws Exception {
            // The whole message, signature included, is decoded from hex into bytes. An odd
            // trailing character is ignored.
            byte[] data = hexStringToBytesArray(a_Message);
            Tokenizer tokenizer = new Tokenizer(data);
            if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "Parsing SMS usage stimulation");
            // check the end character
            if (a_Message.regionMatches(false, (a_Message.length() - SmsValues.END_SIZE), SmsValues.END, 0, SmsValues.END_SIZE)) {
                // The signature is 4 hex characters, that is 2 bytes, so half of
                // SmsSignatures.SIZE is skipped.
                tokenizer.incrementPos(SmsSignatures.SIZE / 2);
                // In this binary format the version is 3 UTF-8 bytes and must equal the string
                // "1.0". Any other version leaves mIsVoxSms false.
                String version = tokenizer.nextString(SmsVersionsBinary.SIZE);
                if (version.equals(SmsVersionsBinary.V1_0)) {
                    // The stimulation type is read as a single byte, because DB_COUNT is 1. Wire
                    // codes 0 to 2 map to parser codes 1 to 3.
                    int stimulationType = tokenizer.nextInteger(SmsStimulationSizes.DB_COUNT);
                    mIsVoxSms = true;
                    switch (stimulationType) {
	                    case SmsStimulationTypes.USER_INACTIVITY:
	                        mStimulationType = SMS_STIMULATION_TYPE_USER_INACTIVITY;
	                        break;
	                    case SmsStimulationTypes.NEVER_USED:
	                        mStimulationType = SMS_STIMULATION_TYPE_NEVER_USED;
	                        break;
	                    case SmsStimulationTypes.NON_USAGE:
	                        mStimulationType = SMS_STIMULATION_TYPE_NON_USAGE;
	                        break;
	                    default:
	                        // An unknown type clears mIsVoxSms, so handleSms ignores the message
	                        // even though the database ids below are still read.
	                        mIsVoxSms = false;
	                        break;
                    }
                    // A one-byte count is followed by that many 4-byte big-endian ids, which are
                    // OR-ed together. Example: ids 0x00000001 and 0x00002000 give mDbIds = 0x2001.
                    int dbCount = tokenizer.nextInteger(SmsStimulationSizes.DB_COUNT);
                    for (int i = 0; i < dbCount; i++) {
                        int dbId = tokenizer.nextInteger(SmsStimulationDbIds.SIZE);
                        mDbIds |= dbId;
                    }
                }
            }
        }
        
        /**
         * Parse SMS settings message.
         * @param a_Message
         */
        public void parseSmsSettings(String a_Message) {
            // Checks the end marker and version on the text, then passes only the payload between
            // them to the 1.1 parser. The Throwable catch keeps any decoding or read failure
            // inside this method.
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "Parsing SMS settings");
            
            try {
                if (a_Message.regionMatches(false, (a_Message.length() - SmsValues.END_SIZE), SmsValues.END, 0, SmsValues.END_SIZE)) {
                    // Version 1.0 settings are recognised but only logged, so mIsVoxSms stays
                    // false and the SMS is not handled.
                    if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_0, 0, SmsVersions.SIZE)) {
                        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "SMS Settings V1.0 is not supported, please use V1.1");
                    } else if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_1, 0, SmsVersions.SIZE)) {
                        // Example: for a message of length L, the payload is characters 10 to L-2,
                        // after the 4-character signature and 6-character version and before the
                        // 2-character end marker.
                        parseSmsSettings1_1(a_Message.substring(SmsSignatures.SIZE + SmsVersions.SIZE, a_Message.length() - SmsValues.END_SIZE));
                    }
                }
            } catch (Throwable t) {
                if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "Error parsing SMS Settings: " + t);
            }
        }
        
        protected void parseSmsSettings1_1(String a_Message) throws Exception {
            // The payload is Base64 text, decoded here into the bytes that Tokenizer walks
            // through.
            byte[] data = Base64.decodeBase64(a_Message.getBytes());
            Tokenizer tokenizer = new Tokenizer(data);
            // utilise pour savoir quelles DB il faut ajouter à la sync automatique
            ArrayList databasesToAdd = new ArrayList(2);
            ArrayList databasesToRemove = new ArrayList(2);
            int groupId;

            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "SMS settings version 1.1");
            int settingsSize;
            // Set before any record is read, so a payload that fails partway still counts as
            // handled with whatever fields were filled.
            mIsVoxSms = true;
            
            // The first byte is skipped and the second byte holds the operation. Only REPLACE is
            // supported.
            tokenizer.incrementPos(SmsSettingsOperations.SIZE);
            int operationType = tokenizer.nextInteger(SmsSettingsOperations.SIZE);
            switch (operationType) {
            case SmsSettingsOperations.REPLACE:
                // Each setting record has one byte each for group id, setting id, value type and
                // value size, followed by the value itself, value-size bytes long.
                int numberOfSettings = tokenizer.nextInteger(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);
                for (int i = 0; i < numberOfSettings; i++) {
                    int settingsId = -1;
                    groupId = tokenizer.nextInteger(SmsSettingsGlobalSizes.VALUE_LENGTH);
                    settingsId = tokenizer.nextInteger(SmsSettingsGlobalSizes.VALUE_LENGTH);
                    int settingsValueType = tokenizer.nextInteger(SmsSettingsGlobalSizes.SETTINGS_VALUE_SIZE);
                    settingsSize = tokenizer.nextInteger(SmsSettingsGlobalSizes.VALUE_LENGTH);
                    String stringValue = null;
                    int intValue = -1;
                    boolean booleanValue = false;
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP_SRV", TAG + "numberOfSettings = " + numberOfSettings 
                                + ", groupId = " + groupId 
                                + ", settingsId = " + settingsId 
                                + ", settingsValueType = " + settingsValueType 
                                + ", valueSize = " + settingsSize);
                    }
                    // Only the variable matching the value type is filled. The others keep null,
                    // -1 and false, which the group handling below relies on.
                    switch (settingsValueType) {
                        case SmsSettingsValueTypes.STRING:
                            stringValue = tokenizer.nextString(settingsSize);
                            break;
                        case SmsSettingsValueTypes.INTEGER:
                            intValue = tokenizer.nextInteger(settingsSize);
                            break;
                        case SmsSettingsValueTypes.BOOLEAN:
                            booleanValue = tokenizer.nextBoolean(settingsSize);
                            break;
                    }
                    int databaseId = -1;
                    // The group id decides how settingsId is read: global account fields,
                    // scheduler fields, or per-database flags.
                    switch (groupId) {
                        case SmsSettingsGroupIds.GLOBAL:
                            switch (settingsId) {
                                case SmsSettingsSettingsIds.LOGIN:
                                    mLogin = stringValue;
                                    break;
                                case SmsSettingsSettingsIds.PASSWORD:
                                    mPassword = stringValue;
                                    break;
                                case SmsSettingsSettingsIds.URL:
                                    mUrl = stringValue;
                                    break;
                                case SmsSettingsSettingsIds.ALLOW_ROAMING:
                                    // A roaming record that is not of boolean type leaves
                                    // booleanValue false, so it stores FORBID.
                                    if (booleanValue) {
                                        mRoaming = SmsSettingsRaomingModes.ALLOW;
                                    } else {
                                        mRoaming = SmsSettingsRaomingModes.FORBID;
                                    }
                                    break;
                                default:
                                    if (AppConfig.DEBUG) {
                                        Log.d("VODAFONEBACKUP_SRV", TAG + "Error parsing SMS Settings - unknown settings Id for global group: " + settingsId);
                                    }
                                    break;
                            }
                            break;
                        case SmsSettingsGroupIds.SCHEDULER:
                            switch (settingsId) {
                                case SmsSettingsSettingsIds.SCHEDULING_MODE:
                                    // Scheduler values are stored raw here; saveScheduleSettings
                                    // maps them to preference values later.
                                    mScheduleType = intValue;
                                    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "SMS Settings - schedule type : " + mScheduleType);
                                    break;
                                case SmsSettingsSettingsIds.DAY_OF_WEEK:
                                    mScheduleDayOfWeek = intValue;
                                    break;
                                case SmsSettingsSettingsIds.DAY_OF_MONTH:
                                    mScheduleDayOfMonth = intValue;
                                    break;
                                default:
                                    if (AppConfig.DEBUG) {
                                        Log.d("VODAFONEBACKUP_SRV", TAG + "Error parsing SMS Settings - unknown settings Id for scheduler group: " + settingsId);
                                    }
                                    break;
                            }
                            break;
                        case SmsSettingsGroupIds.DB_CONTACT:
                        case SmsSettingsGroupIds.DB_EVENT:
                        case SmsSettingsGroupIds.DB_TASK:
                        case SmsSettingsGroupIds.DB_PHOTO:
                        case SmsSettingsGroupIds.DB_VIDEO:
                        case SmsSettingsGroupIds.DB_MUSIC:
                            // The database group id itself serves as the database id recorded in
                            // the add and remove lists.
                            databaseId = groupId;
                            break;
                        default:
                            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "Error parsing SMS Settings - unknown group Id: " + groupId);
                            break;
                    }
                    if (databaseId != -1) {
                        // here parse database related settings
                        switch (settingsId) {
                            // An integer value of 0 removes the database from auto-sync. Any other
                            // value adds it, including -1 when the record was not of integer type.
                            case SmsSettingsSettingsIds.AUTO_SYNC_TASK:
                                if (intValue == 0) {
                                    databasesToRemove.add(databaseId);
                                } else {
                                    databasesToAdd.add(databaseId);
                                }
                                break;
                            default:
                                if (AppConfig.DEBUG) {
                                    Log.d("VODAFONEBACKUP_SRV", TAG + "Error parsing SMS Settings - unknown settings Id for database group: " + settingsId);
                                }
                                break;
                        }
                    }
                }
                // save databases parameter
                if (!databasesToAdd.isEmpty()) {
                    // The arrays are created only when non-empty, so null means the SMS listed no
                    // database for that action.
                    mAutoSyncAddDbs = new int[databasesToAdd.size()];
                    for (int i = 0; i < databasesToAdd.size(); i++) {
                        mAutoSyncAddDbs[i] = (Integer)databasesToAdd.get(i);
                    }
                }
                if (!databasesToRemove.isEmpty()) {
                    mAutoSyncRemoveDbs = new int[databasesToRemove.size()];
                    for (int i = 0; i < databasesToRemove.size(); i++) {
                        mAutoSyncRemoveDbs[i] = (Integer)databasesToRemove.get(i);
                    }
                }
                break;
            default:
                // Thrown for any operation other than REPLACE and caught in parseSmsSettings, with
                // mIsVoxSms already true.
                throw new Exception("Unknown operation type: " + operationType);
            }
        }
        
        /**
         * Decode hexadecimal message into byte array.
         * @param theHexString
         * @return byte[]
         */
        public byte[] hexStringToBytesArray(String theHexString) {
            // Each pair of hex characters becomes one byte. Example: "0A1F" gives {0x0A, 0x1F}. An
            // odd final character is dropped because of the integer division.
            byte[] theResult = new byte[theHexString.length() / 2];
            int i = 0;
            while (i + 2 <= theHexString.length()) {
                String theBytesHexString = theHexString.substring(i, i + 2);
                byte theByteValue = hexStringToByte(theBytesHexString);
                theResult[i / 2] = theByteValue;
                i = i + 2;
            }
            return theResult;
        }
        
        /**
         * Convert String hex to byte.
         * @param theByteHexString
         * @return byte of the String
         */
        public byte hexStringToByte(String theByteHexString) {
            // The cast keeps only the low 8 bits, so "FF" gives the byte -1. A non-hex pair throws
            // NumberFormatException.
            byte b = (byte) Integer.parseInt(theByteHexString, 16);
            return b;
        }
        
    }
    
    /**
     * End marker constants
     */
   public static class SmsValues {
       /**
        * End marker expected as the last characters of the hex or text message in the stimulation
        * and settings formats.
        */
       public static final String END = "00";
       /**
        * Derived from the marker's length, so the regionMatches calls stay in step if the marker
        * changes.
        */
       public static final int END_SIZE = SmsValues.END.length();
   }

   /**
    * This class contains all constants for notification types
    */
   public static class SmsSignatures {
       /**
        * Signature length in characters. The binary stimulation parser skips half this many bytes.
        */
       public static final int SIZE = 4;
       public static final String SETTINGS = "0051";
       public static final String FORMAT = "0053";
       public static final String STIMULATION = "0055";
       public static final String ALERT = "004F";
       public static final String COMMAND = "0100";
   }
   
   /**
    * This class contains all constants for version types
    */
   public static class SmsVersions {
       /**
        * Length, in characters of the hex text, of the version field that follows the signature in
        * alert and settings messages.
        */
       public static final int SIZE = 6;
       public static final String V1_0 = "312E30";
       public static final String V1_1 = "312E31";
   }
   
   /**
    * This class contains all constants for version types
    */
   public static class SmsVersionsBinary {
       /**
        * Version length in bytes in the binary stimulation format, compared against the readable
        * string V1_0.
        */
       public static final int SIZE = 3;
       public static final String V1_0 = "1.0";
   }
   
   /**
    * This class contains all constants for alert type
    */
   public static class SmsAlertsSizes {
	   // in hexa
       public static final int SYNC_MODE = 8;
       public static final int PARAM_TYPE = 1;
       /**
        * Parameter length field in hex characters. Its value counts bytes, which parseSmsAlert
        * doubles.
        */
       public static final int PARAM_LENGTH = 2;
       /**
        * Connector-count field in hex characters, read in base 16.
        */
       public static final int CONNECTOR_NUMBER = 2;
       public static final int END_CHARACTER = 2;
   }
   
   /**
    * This class contains all constants for action commands
    */
   public static class SmsAlertCommands {
       /**
        * parseSmsAlert compares commands for exact equality, so values that combine several of
        * these are not recognised.
        */
       public static final int NONE = 0x0000;
       public static final int BACKUP = 0x0001;
       public static final int RESTORE = 0x0002;
       public static final int SLOW_SYNC = 0x0004;
       public static final int FAST_SYNC = 0x0008;
       /**
        * Command field width in hex characters.
        */
       public static final int SIZE = 2;
   }
   
   /**
    * This class contains all constants for sync mode commands
    */
   public static class SmsAlertSyncModes {
       /**
        * NOT_SET (0) in a connector's mode field means the connector inherits the command's mode.
        */
       public static final int NOT_SET = 0;
       public static final int TWO_WAY_SYNC = 1;
       public static final int SLOW_SYNC = 2;
       public static final int ONE_WAY_CLIENT = 3;
       public static final int REFRESH_CLIENT = 4;
       public static final int ONE_WAY_SERVER = 5;
       public static final int REFRESH_SERVER = 6;
       public static final int OWNER_SYNC = 7;
       public static final int IMPORT_SYNC = 8;
       /**
        * BACKUP and RESTORE are produced from alert commands, and getSyncMode resolves them per
        * database.
        */
       public static final int BACKUP = 100;
       public static final int RESTORE = 101;
   }

   /**
    * This class contains connector identifiers constants
    */
   public static class SmsAlertConnectorsIds {
       /**
        * launchSync and getConnectorId compare these ids for equality, so they are never tested as
        * bit masks.
        */
       public static final int CONTACT = 0x0001;
       public static final int EVENT = 0x0002;
       public static final int TASK = 0x0004;
       public static final int AGENDA = 0x0006;
       public static final int EMAIL = 0x0008;
       public static final int SMS = 0x0080;
       public static final int FILE = 0x2000;
       public static final int PHOTO = 0x2000;
       public static final int VIDEO = 0x4000;
       public static final int MUSIC = 0x8000;
       public static final int ALL = 0xE08F;
       /**
        * Connector id field width in hex characters; the mode field is also 8 characters wide.
        */
       public static final int SIZE = 8;
   }
   
   /**
    * Connector entry of an SMS alert
    */
   public static class BConnectorSync {
       /**
        * SAN connector id, resolved to local databases in launchSync.
        */
       public int connectorId;
       /**
        * SAN sync mode, either read from the message or inherited from the alert command.
        */
       public int syncMode;
       public int connectorDataType;
       /**
        * Parameter text as hex characters. Its length in characters is twice the byte count given
        * in the message.
        */
       protected String connectorParam;
       protected int connectorParamLength;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsTypes {
       public static final int SIZE = 2;
       public static final int ASCII = 0x0001;
       public static final int UTF8 = 0x0001;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsGlobalSizes {
       /**
        * Byte widths for the count, id, type and size fields of a 1.1 settings record.
        */
       public static final int NUMBER_OF_SETTINGS = 1;
       public static final int VALUE_LENGTH = 1;
       public static final int SETTINGS_VALUE_SIZE = 1;
       public static final int END = 1;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsOperations {
       /**
        * Width in bytes both of the operation field and of the leading byte skipped before it.
        */
       public static final int SIZE = 1;
       public static final int REPLACE = 0x0001;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsGroupIds {
       /**
        * Group ids from the first byte of each settings record. The database groups are used
        * directly as database ids.
        */
       public static final int SIZE = 1;
       public static final int GLOBAL = 0x0000;
       public static final int DB_CONTACT = 0x0001;
       public static final int DB_EVENT = 0x0002;
       public static final int DB_TASK = 0x0003;
       public static final int SCHEDULER = 0x000D;
       public static final int DB_PHOTO = 0x000E;
       public static final int DB_VIDEO = 0x000F;
       public static final int DB_MUSIC = 0x0010;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsSettingsIds {
       /**
        * Setting ids shared by all groups; their meaning depends on the group id that comes before
        * them.
        */
       public static final int SIZE = 1;
       public static final int LOGIN = 0x0000;
       public static final int PASSWORD = 0x0001;
       public static final int URL = 0x0002;
       public static final int ALLOW_ROAMING = 0x0005;
       public static final int SCHEDULING_MODE = 0x0065;
       public static final int DAY_OF_WEEK = 0x0066;
       public static final int DAY_OF_MONTH = 0x0067;
       public static final int AUTO_SYNC_TASK = 0x0013;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsIds {
       public static final int SIZE = 2;
       public static final int LOGIN = 1;
       public static final int PASSWORD = 2;
       public static final int URL = 3;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsCommands {
       public static final int SIZE = 2;
       public static final int REPLACE = 0;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsSizes {
       public static final int SETTING_NUMBER = 2;
       public static final int VALUE_LENGTH = 2;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsRaomingModes {
       /**
        * -1 marks roaming as absent, which handleSms and saveAccountSettings check before changing
        * anything.
        */
       public static final int NOT_SET = -1;
       public static final int FORBID = 0;
       public static final int ALLOW = 3;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsSchedulingModes {
       /**
        * -1 marks an absent schedule field. WARNING_MESSAGE has no mapping in saveScheduleSettings
        * and leaves the stored mode unchanged.
        */
       public static final int NOT_SET = -1;
       public static final int NONE = 0;
       public static final int DAILY = 3;
       public static final int WEEKLY = 4;
       public static final int MONTHLY = 5;
       public static final int AT_ANY_CHANGE = 6;
       public static final int WARNING_MESSAGE = 7;
   }
   
   /**
    * This class contain constants for SMS settings
    */
   public static class SmsSettingsValueTypes {
       /**
        * The value type selects which Tokenizer read fills the record's value.
        */
       public static final int SIZE = 1;
       public static final int BOOLEAN = 0x0003;
       public static final int STRING = 0x0001;
       public static final int INTEGER = 0x0002;
   }
   
   public static class SmsStimulationSizes {
       public static final int SIGNATURE = 2;
       /**
        * Width in bytes of both the stimulation type and the database count.
        */
       public static final int DB_COUNT = 1;
   }
   
   public static class SmsStimulationTypes {
       public static final int SIZE = 1;
       /**
        * Wire codes for the stimulation type byte, translated into the parser's
        * SMS_STIMULATION_TYPE constants.
        */
       public static final int USER_INACTIVITY = 0x0000;
       public static final int NEVER_USED = 0x0001;
       public static final int NON_USAGE = 0x0002;
   }
   
   public static class SmsStimulationDbIds {
       /**
        * Each database id takes 4 bytes in the stimulation message. The other members are the bits
        * launchStimulation tests.
        */
       public static final int SIZE = 4;
       public static final int CONTACT = 0x0001;
       public static final int EVENT = 0x0002;
       public static final int TASK = 0x0004;
       public static final int PHOTO = 0x2000;
       public static final int VIDEO = 0x4000;
       public static final int MUSIC = 0x8000;
   }
}
