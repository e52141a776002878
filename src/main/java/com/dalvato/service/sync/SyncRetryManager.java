/*
 * Schedules and persists automatic retries of a failed sync. A broadcast receiver registered in
 * onCreate listens for sync outcomes. When a sync fails with a configured error code, it stores
 * the databases and modes to retry and sets an RTC wake-up alarm whose delay grows with the retry
 * count. When the alarm fires, the count goes up and a start-sync request is broadcast again with
 * the stored parameters. A success or an explicit abort resets the count and cancels the alarm.
 * Retry time, count, databases and modes are kept in shared preferences, so onCreate can rearm a
 * pending retry after the component is recreated; the alarm flag and the 3G deferral flag live
 * only in memory.
 */
package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 * 
 * SyncRetryManager is responsible to setup retry if needed
 *
 */

public class SyncRetryManager extends BAbstractServiceComponent
{
	private static final String		TAG								= "SyncRetryManager - "						;
	public static final String      ACTION_SYNC_ABORT_RETRY			= "com.dalvato.service.impl.vodafoneaddressbookbackup.syncabortretry"					;
	/**
	 * Action of the broadcast carried by mIntent; the alarm manager fires it when a scheduled
	 * retry is due.
	 */
	private static final String     ACTION_RETRY_ALARM				= "com.dalvato.service.impl.vodafoneaddressbookbackup.syncretryalarm"					;
	private static final String		SEPARATOR						= ";"														;
	/**
	 * 1000*60*15 = 900000 ms; setRetry uses it as the threshold below which a stored retry time is
	 * rescheduled from now.
	 */
	private static final int		INTERVAL_FIFTEEN_MINUTES		= 1000*60*15												;
	/**
	 * With flags 0, the same action and request code give back a matching PendingIntent, so
	 * cancelAlarm can cancel the one set earlier.
	 */
	private static final int		REQUEST_CODE_INTENT				= 1															;
	/**
	 * Guards against stacking alarms. It starts false on every creation, so after a restart only
	 * the stored retry time tells setRetry that a retry is pending.
	 */
	private boolean                 mAlarmSet														;
	private AlarmManager            mAlarmManager													;
	private PendingIntent           mIntent															;
	private PowerManager.WakeLock   mWakeLock														;
	/**
	 * Index into mRetryDelays for the next retry; restored from preferences in onCreate and reset
	 * to 0 on success or abort.
	 */
	private int   					mRetryCount														;
	protected Context mContext = null;
	/**
	 * Retry delays in minutes, one per attempt; filled from the "RetriesDelays" config or the
	 * defaults 15, 30, 60 and 1440.
	 */
	private int[] 	mRetryDelays																	;
	//do not need to start sync when 3G is activated
	private boolean                 mbStartSyncWhen3GActivated = false								;

	/**
	 * Default set of sync return codes that trigger a retry after a terminated sync;
	 * "RetriesErrors" in the config replaces it.
	 */
	private int[] mArraySyncRetryErrorCode = new int[]
	{ 
		8231,
		8226
	};

  	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
  	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			// Each branch matches one of the actions registered in onCreate; every branch except
			// the alarm one releases the wake lock if held.
			if(a_Intent.getAction().equalsIgnoreCase(ACTION_RETRY_ALARM))
			{
				if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive = " + a_Intent.getAction());

				//clear the flag alarm is set
				mAlarmSet = false;

				// The lock is not reference counted, so this acquire is undone by a single release
				// in a later sync-started, terminated, cannot-start or 3G branch, or in close.
				if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Acquire WakeLock " + mWakeLock.toString());
				//Ensure that phone wont be suspended during broadcast
				mWakeLock.acquire();
				if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "run start sync, retry number " + mRetryCount);
				// The work runs off the receiver's thread. The count is raised before launching,
				// so a later failure picks the next delay: after the first alarm the count is 1
				// and the next retry waits mRetryDelays[1], 30 minutes by default.
				Thread t = 
					  new Thread()
					  {
				      public void run() {
				    	  //increase the retry count
				    	  mRetryCount++;
				    	  //save the retry time: -1 because execution date is now
				    	  saveRetryTime(-1);
				    	  // The stored time was cleared just above, so setRetry on a later
				    	  // creation will not rearm an alarm that has already fired.
				    	  saveRetryCount(mRetryCount);
				    	  launchRetryAction();
				      }
				    };
				    t.start();
			}
			else if(a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_ABORT_RETRY))
			{
				if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Retry is canceled due to specific scenario");

				//reset the retry count
		    	mRetryCount = 0;
				// cancel retry alarm
		    	cancelAlarm();
		    	// save the retry time
		    	saveRetryTime(-1);
		    	// Clearing the stored time and count keeps setRetry from rearming this retry when
		    	// the component is created again.
		    	saveRetryCount(mRetryCount);

			}
			else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated"))
			{
				if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive = " + a_Intent.getAction());
				// A missing "syncok" extra defaults to true and is treated as success.
				if (a_Intent.getBooleanExtra("syncok", true))
				{
					if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive stop retry due to successfull sync");
					//reset the retry count
			    	mRetryCount = 0;
					// cancel retry alarm
			    	cancelAlarm();
			    	// save the retry time
			    	saveRetryTime(-1);
			    	saveRetryCount(mRetryCount);
				}
				else
				{
					//get all params...
					int iRetCode = a_Intent.getIntExtra("syncretcode", 0);
					// A missing "syncretcode" reads as 0, which retries only if 0 is in the
					// configured code list.
					if( errorFound(iRetCode))
					{
						//schedule retry if not set
						if( !mAlarmSet && a_Intent.getBooleanExtra("retryallowed", true))
						{
							// The databases and modes are persisted first because
							// launchRetryAction reads them back from preferences when the alarm
							// fires.
							saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
					   	    saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
							scheduleRetry();
						}
						else
						{
							if(AppConfig.DEBUG)Log.v("VODAFONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
						}
					}
				}

				if(mWakeLock.isHeld())
				{
					if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
					mWakeLock.release();
				}	
			}
			else if(a_Intent.getAction().equals("com.dalvato.service.vodafoneaddressbookbackup.3gnetworkactivated"))
			{
				if(AppConfig.DEBUG) Log.i("VODAFONEBACKUP_SRV", TAG + "ACTION_3G_NETWORK_ACTIVATED ");
				//re launch sync automatically
				if (mbStartSyncWhen3GActivated)
				{
					if(AppConfig.DEBUG) Log.i("VODAFONEBACKUP_SRV", TAG + "ACTION_3G_NETWORK_ACTIVATED mbStartSyncWhen3GActivated");
					// The flag is cleared before launching, so the deferred sync runs once per
					// cannot-start report.
					mbStartSyncWhen3GActivated = false;
					launchRetryAction();
				}

				if(mWakeLock.isHeld())
				{
					if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
					mWakeLock.release();
				}	
			}
			else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart"))
			{
				if (!mAlarmSet)
				{
					//get all params...
					int iRetCode = a_Intent.getIntExtra("syncretcode", 0);
					// Codes 8228, 8221 and 8216 never retry. Code 8217 skips the first branch and
					// reaches the else-if whatever "retryallowed" says. Any other code schedules a
					// retry only when "retryallowed" is true or absent.
					if( (iRetCode != 8228) &&  
							(iRetCode != 8221) && 
							(iRetCode != 8217) && 
							(iRetCode != 8216) &&
							a_Intent.getBooleanExtra("retryallowed", true))
					{
						saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
						saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
						scheduleRetry();
					}
					else if (iRetCode == 8217)
					{
						// retry deferred until the 3G network is activated
						if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "retry will be done when 3g will be activated");
						saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
						saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
						// Held only in memory, so a deferral is lost if the component is recreated
						// before the 3G broadcast arrives.
						mbStartSyncWhen3GActivated = true;
					}
				}
				else
				{
					if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
				}

				if(mWakeLock.isHeld())
				{
					if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
					mWakeLock.release();
				}	
			}
			else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted"))
			{
				//Start sync
				if(mWakeLock.isHeld())
				{
					if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
					mWakeLock.release();
				}	
			}
		}//onReceive
	};

	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects)
  	{
    	// The context must be set before getRetryCount, which reads preferences through it.
    	mContext = (Context)serviceManager.getContext();
    	
    	//get the current count
    	mRetryCount = getRetryCount();
    	
    	try
		{    	
    		String delays = configParams.get("RetriesDelays");
    		if (delays != null)
    		{
    			// Example: "15;30;60;1440" gives {15, 30, 60, 1440}. One bad entry, or an empty
    			// string that splits to a single empty item, makes parseInt throw and restores all
    			// defaults.
    			String[] delaysArray = delays.split(SEPARATOR);
	    		if (delaysArray != null && delaysArray.length>0)
	    		{
	    			mRetryDelays = new int[delaysArray.length];
					
					for (int i=0; i<delaysArray.length; i++)
					{
						mRetryDelays[i] = Integer.parseInt(delaysArray[i]);
					}
				}
    		}
				
		}
		catch (NumberFormatException e) 
		{
			Log.e("VODAFONEBACKUP_SRV", TAG + "error parsing sync retries delays");
			mRetryDelays = new int[]{15,30,60,1440};

		} 
		finally
		{
			// Also covers a missing "RetriesDelays" key, where neither the loop nor the catch
			// assigns the array.
			if (mRetryDelays == null)
    		{
				mRetryDelays = new int[]{15,30,60,1440};
    		}
		}
    	
    	try
		{
    		String retrys = configParams.get("RetriesErrors");
    		if (retrys != null)
    		{
    			String[] errorsArray = retrys.split(SEPARATOR);
	    		if (errorsArray != null && errorsArray.length>0)
	    		{
	    			mArraySyncRetryErrorCode = new int[errorsArray.length];
					
					for (int i=0; i<errorsArray.length; i++)
					{
						// Example: "8231;8226" gives {8231, 8226}; a non-numeric entry falls back
						// to the defaults below.
						mArraySyncRetryErrorCode[i] = Integer.parseInt(errorsArray[i]);
					}
				}
    		}
	    }
    	catch (NumberFormatException e) 
    	{
    		Log.e("VODAFONEBACKUP_SRV", TAG + "error parsing sync retries delays");
    		mArraySyncRetryErrorCode = new int[]{8231, 8226};
    	} 
    	finally
    	{
    		if (mArraySyncRetryErrorCode == null)
    		{
    			mArraySyncRetryErrorCode = new int[]{8231, 8226};
    		}
    	}
			
  		//register for synchronisation callbacks
    	IntentFilter intentFilter = new IntentFilter("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated");
    	intentFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart");
    	intentFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted");
    	intentFilter.addAction(ACTION_SYNC_ABORT_RETRY);
    	intentFilter.addAction(ACTION_RETRY_ALARM);
	    intentFilter.addAction("com.dalvato.service.vodafoneaddressbookbackup.3gnetworkactivated");
    	// Only senders holding AppConfig.PERMISSION_BROADCAST reach the receiver.
    	mContext.registerReceiver(mBroadcastReceiver,	intentFilter, AppConfig.PERMISSION_BROADCAST, null);
    	
    	//create the wake lock to avoid phone suspended
    	PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    	mWakeLock   = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
    	// Not reference counted: repeated acquires from several alarms are all freed by one
    	// release.
    	mWakeLock.setReferenceCounted(false);
    	
    	mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Created before setRetry, which hands this PendingIntent to the alarm manager.
		mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, new Intent(ACTION_RETRY_ALARM), 0);
    	
		// check if a retry has to be scheduled
		setRetry();
  	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion)
  	{
  	}

  	public void onDestroy()
  	{
  		close();
  	}
  	
	public ShareObject getShareObject()
  	{
		return null;
	}
  	
	public Object onBind(Object intent)
	{
		return null;
	}
	
	/**
	 * check if a retry has to be scheduled
	 */
	private void setRetry()
	{
		// Decides from the persisted retry time whether a retry left over from an earlier run must
		// be rearmed; a stored time of -1 or 0 means none.
		long currentTime = System.currentTimeMillis();
  		
  		if (mAlarmSet)
  		{
  			if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
  			return;
  		}

  		long retryTime = getRetryTime();
		
  		if(retryTime > 0)
  		{
  			// A time in the past or less than 15 minutes away is not kept. Instead scheduleRetry
  			// computes a fresh time from now using the current count, e.g. count 2 gives now plus
  			// 60 minutes.
  			if ((retryTime - currentTime) < INTERVAL_FIFTEEN_MINUTES)
  			{
  				scheduleRetry();
  			}
  			else
  			{
  				if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "scheduleRetry in " + (((retryTime - currentTime)/1000)/60) + " minutes");
  				// A time 15 minutes or more away keeps its stored value, so the stored time stays
  				// unchanged.
  				mAlarmManager.set(AlarmManager.RTC_WAKEUP,retryTime , mIntent);
  				mAlarmSet = true;
  			}
  		}
	}
	
	/**
	 * Schedule a retry
	 */
	public void scheduleRetry()
	{
		if (mAlarmSet)
  		{
  			if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
  			return;
  		}
		
  		//determine the retry delay
  		long retryDelay = getRetryDelay()*1000L;
  		
  		long retryTime = System.currentTimeMillis() + retryDelay;
  		
  		// Persisting the absolute time and count lets setRetry restore this alarm if the component
  		// is recreated before it fires.
  		saveRetryTime(retryTime);
  		saveRetryCount(mRetryCount);
  		if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "scheduleRetry in " + (retryDelay/1000)/60 + " minutes");
  		mAlarmManager.set(AlarmManager.RTC_WAKEUP,retryTime , mIntent);
  		mAlarmSet = true;
	}

	/**
	 * Free all resources
	 */
	public void close()
	{
		if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "close");
		
		// Releasing first means a sync that was waiting on a retry no longer keeps the device
		// awake after the component is gone.
		if(mWakeLock.isHeld())
		{
			if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
			mWakeLock.release();
		}

		// cancel retry alarm
		cancelAlarm();
		
		// Pairs with the registerReceiver call in onCreate.
		mContext.unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * Cancel the pending retry alarm, if any
	 */
	private void cancelAlarm()
	{
		//already set ?
		if (mAlarmSet)
		{
			//cancel
			mAlarmManager.cancel(mIntent);
			//clear flag
			mAlarmSet = false;
		}
	}
	
	/**
	 * Retrieve the retry delay
	 * @return delay, in seconds
	 */
	private int getRetryDelay()
	{
		// Picks the delay for the current retry count, clamped to the last entry. For example,
		// with four entries and a count of 7 it uses 1440, and the method returns 1440*60 = 86400
		// seconds.
		int retryDelay;
		//check if the array size is lower than retry count
		if (mRetryCount >= mRetryDelays.length)
		{
			//get the last entry
			retryDelay = mRetryDelays[mRetryDelays.length - 1];
		}
		else
		{
			retryDelay = mRetryDelays[mRetryCount];
		}
		// Configured delays are minutes; the result is seconds.
		return retryDelay*60;
	}
	
	@Override
	public List getDatabaseComponents()
	{
		return null;
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public void onStart(Object params)
	{		
	}

	protected void saveRetryDbs (int[] a_Dbs)
	{   
	    // Joins the values with ";", e.g. {1, 3} becomes "1;3"; getRetryDbs splits it back.
	    StringBuilder stringA = new StringBuilder();
	
	        for (int i = 0; i < a_Dbs.length; i++) {
	                if (i > 0) stringA.append(SEPARATOR);
	                stringA.append(String.valueOf(a_Dbs[i]));
	        }		
		
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrydbs", stringA.toString());
	}
	
	private int[] getRetryDbs()
	{
	
		int[] a_Dbs = null;
		
		// An absent or empty stored value yields null rather than an empty array.
		String dbsList = PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrydbs", null);
		
        if (dbsList != null && dbsList.length() > 0) {
                String[] dbsArray = dbsList.split(SEPARATOR);
                if (dbsArray != null && dbsArray.length > 0) {
                        a_Dbs = new int[dbsArray.length];
                        
                        for (int i=0; i<dbsArray.length; i++) {
                                a_Dbs[i] = Integer.parseInt(dbsArray[i]);
                        }
                }
        }
        
        return a_Dbs;
	}

    protected void saveRetryModes (int[] a_Modes)
    {
 
        // Same ";" format as saveRetryDbs, under the "retrymodes" key.
        StringBuilder stringA = new StringBuilder();

        for (int i = 0; i < a_Modes.length; i++) {
                if (i > 0) stringA.append(SEPARATOR);
                stringA.append(String.valueOf(a_Modes[i]));
        }
        
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrymodes", stringA.toString());

    }
    
    private int[] getRetryModes()
    {
    
    	int[] a_Modes = null;
        
        // Null is returned when nothing has been saved.
        String modesList = PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrymodes", null);
        
        if (modesList != null && modesList.length() > 0) {
                String[] modesArray = modesList.split(SEPARATOR);
                if (modesArray != null && modesArray.length > 0) {
                        a_Modes = new int[modesArray.length];
                        
                        for (int i=0; i<modesArray.length; i++) {
                                a_Modes[i] = Integer.parseInt(modesArray[i]);
                        }
                }
        }
        
        return a_Modes;
    }
    
    protected void saveRetryTime (long a_retryTime)
    {
    	// An absolute wall-clock time in ms, or -1 meaning no retry is pending.
    	PreferencesManager.setLong(mContext, PreferencesManager.PREFS_SRV_NAME, "retrytime", a_retryTime);
    }
    
    protected long getRetryTime()
    {
    	long result = -1;
        // A ClassCastException means the key holds a value of another type; it is overwritten with
        // -1 and -1 is returned.
        try {
        	result = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_SRV_NAME, "retrytime", -1);
        } catch (ClassCastException e) {
                saveRetryTime(-1);
        }
        return result;
    }
	
    //set the retry count in the shared preferences
	protected void saveRetryCount (int a_Count)
	{
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME, "retrycount", a_Count);
	}
	
    protected int getRetryCount ()
    {
                // Defaults to 0 when nothing was saved, so a fresh install starts with the first
                // delay.
                return PreferencesManager.getInt(mContext, PreferencesManager.PREFS_SRV_NAME, "retrycount", 0);
 
    }
    
    //launch the retry action.
    protected void launchRetryAction()
    {
                if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "launchRetryAction");
                
                // Builds the start-sync request from the databases and modes saved when the
                // failure was reported, flagged as a resumed retry sync.
                Intent i = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
                i.putExtra("synccmd", 1);
                i.putExtra("databases", getRetryDbs());
                i.putExtra("syncmodes", getRetryModes());
                i.putExtra("resume", true);
                // The roaming setting is read again at launch time, not stored with the retry.
                i.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
                i.putExtra("synctype", 1);
                //flag the sync as a retry
                i.putExtra("retrysync", true);
                //start sync even if no local data has changed before
                i.putExtra("stopifnochange", false);
                mContext.sendBroadcast(i);                
    }

    private boolean errorFound( int a_iRetCode)
    {
    	if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "bErrorFound a_iRetCode " + a_iRetCode);
    	boolean bFound = false;
    	// Linear scan of the configured codes; it returns true on the first match.
    	for ( int i=0; i < mArraySyncRetryErrorCode.length; i++)
    	{
    		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "bErrorFound mArraySyncRetryErrorCode " + mArraySyncRetryErrorCode[i]);
    		if ( a_iRetCode == mArraySyncRetryErrorCode[i])
    		{
    			bFound = true;
    			break;
    		}
    	}
    	return bFound;
    }
}
