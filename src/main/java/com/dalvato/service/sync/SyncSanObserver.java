/*
 * Listens for WAP push broadcasts that carry SyncML data-sync notifications, parses their payload
 * with BSanParser and turns the server alerts into a start-sync broadcast. onCreate takes the
 * context and the shared SyncShareObject, then registers the receiver; onDestroy and close
 * unregister it. The receiver calls launchSync directly, or hands the parameters to a
 * SyncLauncherThread that sleeps first when the device reports a positive delay. launchSync keeps
 * only entries whose mode is supported and whose server URI maps to a local database id.
 */
package com.dalvato.service.sync;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSanParser;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.parser.PARSERENUM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncSanObserver extends BAbstractServiceComponent {

	private static final String TAG = "SyncSanObserver - ";

	private static final String ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String TYPE = "application/vnd.syncml.ds.notification";

	/**
	 * Set only after a successful registration, so unregistering is skipped when registration
	 * failed or was already undone.
	 */
	private boolean mRegistered;
	protected Context mContext;
	private SyncManager.SyncShareObject mSyncManager;
	
	/**
	 * The action and type are checked again here even though the IntentFilter already restricts
	 * both.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (a_Intent.getAction().equals(ACTION)) {
				if (a_Intent.getType().equals(TYPE)) {
					if (AppConfig.DEBUG) { Log.v("VODAFONEBACKUP_SRV", TAG +"a_Intent.getAction() =" + a_Intent.getAction()); }
					if (AppConfig.DEBUG) { Log.v("VODAFONEBACKUP_SRV", TAG +"a_Intent.getType() =" + a_Intent.getType()); }

					// Extract the content from the intent.
					byte[] pushData = a_Intent.getByteArrayExtra("data");

					// A missing or empty payload is logged and dropped without parsing.
					if (pushData != null && pushData.length > 0) {
						BSanParser sanParser = new BSanParser();

						// Parse the push data
						sanParser.parse(mSyncManager,pushData);
						// A null or empty parameter list means the notification asked for nothing
						// to sync.
						if (sanParser.SyncParams != null && sanParser.SyncParams.length > 0) {
						  // The delay is in milliseconds, as the thread's sleep and its seconds
						  // log show; zero or a negative value launches at once on the receiver's
						  // thread.
						  long delay = DeviceFactory.getInstance().getSyncDelayAfterSan();					
						  if(delay > 0)
						  {
						    new SyncLauncherThread(sanParser.SyncParams, delay).start();
						  } else {
						    launchSync(sanParser.SyncParams);
						  }
						}
					} else {
						if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", TAG +"no data");}
					}
				}
			}
		}
	};

	public void onCreate(IServiceManager serviceManager, 
			     ServiceParserConfig.TServiceParameters configParams,
			     Map a_ShareObjects) {

		// Retrieve the Android system service context
		mContext = (Context) serviceManager.getContext();
		// Must be assigned before the receiver is registered, because onReceive and launchSync use
		// it.
		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		// Register the WAP push receiver
		registerContentObserver();
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}
	
	public void onDestroy() {
  		close();
	}

	public void onStart(Object a_Params) {
	}

	/**
	 * Returns true whether or not the receiver was registered.
	 */
	public boolean isStarted() {
  		return true;
	}

	public Object onBind(Object intent) {
  		return null;
	}

	public ShareObject getShareObject() {
  		return null;
	}

	public List getDatabaseComponents() {
  		return null;
	}
  
	protected void registerContentObserver() {
		
		if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG +"registerContentObserver");}

		try {
  		 	// Throws MalformedMimeTypeException for a bad type string, in which case mRegistered
  		 	// stays false.
  		 	IntentFilter filter = new IntentFilter(ACTION, TYPE);
			// Only senders holding BROADCAST_WAP_PUSH are delivered; with a null handler onReceive
			// runs on the main thread.
			mContext.registerReceiver(mBroadcastReceiver,	filter, Manifest.permission.BROADCAST_WAP_PUSH, null);
  			mRegistered = true;
		} catch (final IntentFilter.MalformedMimeTypeException e) {
			if (AppConfig.DEBUG) {Log.d("VODAFONEBACKUP_SRV", TAG +"registerContentObserver Exception ", e);}
		}
	}

	protected void unregisterContentObserver() {
		// Avoids the IllegalArgumentException Android raises when unregistering a receiver that is
		// not registered.
		if (mRegistered) {
		mContext.unregisterReceiver(mBroadcastReceiver);
    mRegistered = false;
		}
	}

	public void close() {
		unregisterContentObserver();
	}
	
	protected void launchSync(BSanParser.TSyncParam[] a_SyncParams) {

		// dbIds and syncModes are parallel lists: entry i of one belongs with entry i of the
		// other.
		ArrayList dbIds = new ArrayList(a_SyncParams.length);
		ArrayList<Integer> syncModes = new ArrayList<Integer>(a_SyncParams.length);
		for (int i = 0; i < a_SyncParams.length; i++) {
			// Map the SAN alert code to the local sync mode (0 = unsupported)
			int syncMode;
			// Each server-alerted code maps to its client-side mode, e.g.
			// REFRESH_FROM_SERVER_BY_SERVER becomes REFRESH_FROM_SERVER; any other code gives 0
			// and the entry is skipped.
			switch (a_SyncParams[i].SyncMode) {
				case PARSERENUM.SyncMode.TWO_WAY_BY_SERVER:
					if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", TAG + "2 way sync");}
					syncMode = PARSERENUM.SyncMode.TWO_WAY;
					break;
				case PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT_BY_SERVER:
					if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", TAG + "1 way client");}
					syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT;
					break;
				case PARSERENUM.SyncMode.REFRESH_FROM_CLIENT_BY_SERVER:
					if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", TAG + "client refresh");}
					syncMode = PARSERENUM.SyncMode.REFRESH_FROM_CLIENT;
					break;
				case PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER_BY_SERVER:
					if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", TAG + "1 way server");}
					syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER;
					break;
				case PARSERENUM.SyncMode.REFRESH_FROM_SERVER_BY_SERVER:
					if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", TAG + "server refresh");}
					syncMode = PARSERENUM.SyncMode.REFRESH_FROM_SERVER;
					break;
				default:
					if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", TAG + "sync mode NOT SUPPORTED");}
					syncMode = 0;
					break;
			}
			
			if (syncMode != 0) {
			 	// -1 means the server URI matches no local database, so the entry is dropped.
			 	int dbId = mSyncManager.getDBIdEx(a_SyncParams[i].ServerUri);
			 	if (dbId != -1) {
			 	 	dbIds.add(Integer.valueOf(dbId));
				 	syncModes.add(Integer.valueOf(syncMode));
			 	} else if (AppConfig.DEBUG) {Log.v("VODAFONEBACKUP_SRV", "SanObserver - Sync database " + a_SyncParams[i].ServerUri + " Not supported");}
			}
		
		}

		// For three parameters where one has an unsupported mode and one an unknown URI, only one
		// id and mode reach the broadcast; if none survive, nothing is sent.
		if (dbIds.size() > 0) 
		{
			int pos=0;
			int[] ids = new int[dbIds.size()];
			int[] modes = new int[syncModes.size()];

			// pos advances in step with i, so both arrays are filled in the same order as the
			// lists.
			for (int i = 0; i < dbIds.size(); i++) {
				ids[pos] = ((Integer) dbIds.get(i)).intValue();
				modes[pos] = syncModes.get(pos).intValue();
				if(AppConfig.DEBUG) {
		 			Log.v("VODAFONEBACKUP_SRV", TAG + "launchSync db : " + ids[pos] + " mode : " + modes[pos]);
				}
				pos++;
			}

			// Make sure syncing is enabled before triggering a sync
			SyncManager.enableSyncable(mContext, true);

			// Sends the surviving database ids and modes as int arrays, with the roaming flag read
			// from the current setting.
			Intent sendIntent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
			sendIntent.putExtra("synccmd", 1);
			sendIntent.putExtra("databases", ids);
			sendIntent.putExtra("syncmodes", modes);
			sendIntent.putExtra("resume", false);
			sendIntent.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
			sendIntent.putExtra("synctype", 3);
			sendIntent.putExtra("retrysync", false);
			sendIntent.putExtra("stopifnochange", false);
			mContext.sendBroadcast(sendIntent);
		} else {
			if(AppConfig.DEBUG) {
		 		Log.v("VODAFONEBACKUP_SRV", TAG + "launchSync nothing to sync");
			}
		}
	}

	/**
	 * Runs the delayed launch off the receiver's thread, so the sleep does not block onReceive.
	 */
	private class SyncLauncherThread extends Thread {
		BSanParser.TSyncParam[] mSyncParams;
		long mDelay;
		SyncLauncherThread(BSanParser.TSyncParam[] a_SyncParams, long a_Delay)
		{
			mSyncParams = a_SyncParams;
			mDelay = a_Delay;
		}
					
		@Override
		public void run() 
		{
			try {
				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV", TAG + "Waiting " + mDelay/1000 + " s before launching sync");
				}	
				Thread.sleep(mDelay);
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					Log.e("VODAFONEBACKUP_SRV", TAG + "SyncLauncherThread",e);
				}
			}
			launchSync(mSyncParams);
		}
	}
}
