/*
 * Tracks SIM, network and Wi-Fi state for a service host and answers requests that arrive as
 * broadcasts. Static helpers send request intents, and a receiver runs each one on a new thread
 * and replies with result broadcasts. onCreate must run first: it reads the stored SIM serial,
 * registers the receiver and the network listener, checks the current SIM and builds the share
 * object. The receiver and the share object then read the same ready flags, SIM serial and MCC/MNC
 * fields. close() undoes both registrations.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.widget.ApplicationEx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service component that is also notified of connectivity changes through NetworkManager; the
 * host drives it through onCreate, getShareObject and onDestroy.
 */
public class PhoneStateManager extends BAbstractServiceComponent
implements NetworkManager.NetworkEventListener 
{
	private final static String TAG = "PhoneStateManager - ";
	
	// Sim informations
	public final static String EMULATOR_MCC_MNC = "310260";
	
	// Numero mcc pour les Sim Vodafone
	public final static String SIM_MCC_208 = "208";
	public final static String SIM_MCC_647 = "647";
	public final static String SIM_MCC_234 = "234";
	public final static String SIM_MCC_260 = "260";
	public final static String SIM_MCC_214 = "214";

	// Pour le débuggage seulement
	public final static int DEBUG_SIM_MCC_VALUE = 0;
	public final static int DEBUG_SIM_MNC_VALUE = 0;	
	
	/**
	 * The extra keys below are written into the result broadcasts by sendSimMcc, sendSimMccMnc and
	 * sendSimSwap.
	 */
	public final static String MESSAGE_SIM_MCC_MNC = "x-mccmnc";

	public final static String MESSAGE_SIM_COUNTRY = "simCountry";
	public final static String MESSAGE_SIM_NETWORK = "simNetwork";
	public final static String MESSAGE_SIM_SWAP = "simswap";
	public final static String MESSAGE_SIM_NUMBER = "simnumber";
	
	// Messages of this service
	public final static String ACTION_GET_SIM_MCC         = "com.dalvato.service.vodafoneaddressbookbackup.getsimmcc";
	/**
	 * Each request action has a static sender helper further down and a matching branch in
	 * mBroadcastReceiver.
	 */
	public final static String ACTION_CHECK_SIM_SWAP      = "com.dalvato.service.vodafoneaddressbookbackup.checksimswap";
	public final static String ACTION_RESET_SIM_SWAP      = "com.dalvato.service.vodafoneaddressbookbackup.resetsimswap";
	public final static String ACTION_RESET_SIM_NUMBER      = "com.dalvato.service.vodafoneaddressbookbackup.resetsimnumber";
	public final static String ACTION_DEACTIVATE_WIFI     = "com.dalvato.service.vodafoneaddressbookbackup.deactivatewifi";
	public final static String ACTION_ACTIVATE_WIFI       = "com.dalvato.service.vodafoneaddressbookbackup.activatewifi";
	public final static String ACTION_GET_SIM_MCC_AND_MNC = "com.dalvato.service.vodafoneaddressbookbackup.getsimmccandmnc";

	// Results sent by this service
	public final static String ACTION_SIM_MCC_RESULT = "com.dalvato.service.vodafoneaddressbookbackup.mccresult";
	public final static String ACTION_SIM_MCC_MNC_RESULT = "com.dalvato.service.vodafoneaddressbookbackup.mccmncresult";
	public final static String ACTION_SIM_READY_RESULT = "com.dalvato.service.vodafoneaddressbookbackup.simready";
	
	// Internal messages
	public final static String ACTION_3G_NETWORK_ACTIVATED = "com.dalvato.service.vodafoneaddressbookbackup.3gnetworkactivated";
	public final static String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	
	/**
	 * Read from the "SaveNewSimNumberOnSwap" config entry; when true, a detected swap also stores
	 * the new serial, so the next start no longer reports a swap.
	 */
	private boolean mSaveNewSimNumberOnSwap = false;
	
	/**
	 * These static helpers only broadcast a request; any reply comes later as a result broadcast,
	 * and only while a created instance has its receiver registered.
	 */
	static public void resetSimNumber(final Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SIM_NUMBER));
	}
	
	static public void resetSimSwap(final Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SIM_SWAP));
	}
	
	static public void getSimSwap(final Context a_Context)
	{
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"getSimSwap");
		a_Context.sendBroadcast(new Intent(ACTION_CHECK_SIM_SWAP));
	}
	
	static public void deactivateWifi(final Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_DEACTIVATE_WIFI));
	}
	
	static public void activateWifi(final Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_ACTIVATE_WIFI));
	}
	
	static public void getSimMCC(final Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_GET_SIM_MCC));
	}
	
	static public void getSimMccMnc(final Context a_Context)
	{
		a_Context.sendBroadcast(new Intent(ACTION_GET_SIM_MCC_AND_MNC));
	}

	/**
	 * Relies on the exact "wifi" string that getNetWorkType returns for TYPE_WIFI.
	 */
	static public boolean isWifiNetWork(final Context a_Context)
	{
		String s = getNetWorkType(a_Context);
		return ( (s != null) && (s.equals("wifi")) );
	}
	
	/**
	 * Maps the active network to a short label; example: a mobile network whose subtype is not in
	 * the inner switch, such as LTE, falls through to default and yields "unknown".
	 */
	public static String getNetWorkType(final Context a_Context)
	{
		ConnectivityManager oConnectivityManager;
		oConnectivityManager = (ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( oConnectivityManager == null )
		{
			return "unknown";
		}
		
		NetworkInfo oNetworkInfo = oConnectivityManager.getActiveNetworkInfo();
		if ( oNetworkInfo == null )
		{
			return "unknown";
		}
		
		switch (oNetworkInfo.getType())
		{
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
				
			// No break follows the inner switch, so an unmatched mobile subtype falls into
			// default.
			case ConnectivityManager.TYPE_MOBILE:
				switch (oNetworkInfo.getSubtype())
				{
					case TelephonyManager.NETWORK_TYPE_CDMA:
						return "cdma";
					case TelephonyManager.NETWORK_TYPE_EDGE:
						return "edge";						
					case TelephonyManager.NETWORK_TYPE_GPRS:
						return "gprs";
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						return "3g";
				}
				// We have a MOBILE network, but could not find the exact type
				
			default:
				return "unknown";
		}
	}
    
	/**
	 * A missing TelephonyManager counts as not roaming.
	 */
	public static boolean isRoamingNetwork(final Context a_Context)
	{
		TelephonyManager oTelephonyManager;
		oTelephonyManager = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
		return ( (oTelephonyManager!=null) && (oTelephonyManager.isNetworkRoaming() == true) );
	}
	
	/**
	 * Returns true when the active network is CONNECTED, or else when TelephonyManager reports
	 * DATA_CONNECTED; a missing manager or no active network falls through to the event and false.
	 */
	public static boolean isNetworkConnected(final Context a_Context)
	{
		ConnectivityManager oConnectivityManager;
		oConnectivityManager = (ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( oConnectivityManager != null )
		{
			NetworkInfo oNetworkInfo = oConnectivityManager.getActiveNetworkInfo();
        	if ( oNetworkInfo != null )
        	{
        		if ( oNetworkInfo.getState() == NetworkInfo.State.CONNECTED )
        		{
        			return true;
        		}
        		else
        		{
        			// Reached only when an active network exists but is not CONNECTED, and the
        			// answer then comes from the mobile data state alone.
        			TelephonyManager oTelephonyManager;
    				oTelephonyManager = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
    				if ( oTelephonyManager != null )
    				{
    					return (oTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) ;	
    				}
        		}
        	}
		}		
		
		// Network Connection unavailability for Smapi
				if(AppConfig.ENABLE_SMAPI) {
					// Only the false paths that reach the end of the method raise this event; the
					// DATA_CONNECTED path returns before it, even when it returns false.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("event-context", ApplicationEx.smapiActualContext);
 					params.put("event-action", "client-network-unavailability");
 					SmapiLog.createInternalEvent(a_Context.getString(R.string.des_network_unavailability), a_Context.toString(), false, params);					
				}
        return false;				
	}

	// //////////////////////////////////////////////////
	// Service component
	// //////////////////////////////////////////////////
	@Override
	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParams,
			@SuppressWarnings("rawtypes") Map a_ShareObjects) {

		// mContext must be set first, because the receiver registration and every helper below use
		// it.
		mContext = (Context) serviceManager.getContext();

		if (a_ConfigParams != null)
		{
			// Boolean.parseBoolean yields false for a missing or null entry, so the option stays
			// off unless it is set to "true".
			mSaveNewSimNumberOnSwap = Boolean.parseBoolean(a_ConfigParams.get("SaveNewSimNumberOnSwap"));
		}
  
		// Receive the intents handled by this service
		final IntentFilter oIntentFilter = new IntentFilter(ACTION_GET_SIM_MCC);

		oIntentFilter.addAction(ACTION_CHECK_SIM_SWAP);
		oIntentFilter.addAction(ACTION_RESET_SIM_SWAP);
		oIntentFilter.addAction(ACTION_RESET_SIM_NUMBER);
		oIntentFilter.addAction(ACTION_DEACTIVATE_WIFI);
		oIntentFilter.addAction(ACTION_ACTIVATE_WIFI);
		oIntentFilter.addAction(ACTION_GET_SIM_MCC_AND_MNC);
		
		// SIM_STATE_CHANGED comes from the system, so it gets its own filter with no sender
		// permission; the request actions go in the second registration.
		mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
		// From API 33 the app-private actions are registered as not exported; older versions
		// instead require senders to hold AppConfig.PERMISSION_BROADCAST.
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mBroadcastReceiver, oIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mBroadcastReceiver, oIntentFilter, AppConfig.PERMISSION_BROADCAST, null);
		}
		// One flag covers both registrations, because unregisterReceiver removes every filter
		// registered for the receiver.
		mRegistered = true;

		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing share object just leaves the listener unregistered, and close() checks for the
		// same null.
		mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");


		if (mNetworkEventRegister!=null) {
			mNetworkEventRegister.registerNetworkEvent(this);
		}
        
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		

		// The stored serial is read once here; later saveSimNumber calls do not update
		// mOldSimNumber, so comparisons in this instance keep using this value.
		mOldSimNumber = getPreviousSimNumber();
		
		int nSimState = mTelManager.getSimState();
		
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate: SIM state = " + nSimState);
		
		// LG devices may report an unknown SIM state: treat it as ready
		if(nSimState == TelephonyManager.SIM_STATE_UNKNOWN){
			// An unknown state is promoted to READY only when Build.BRAND equals "LGE" (ignoring
			// case); any other brand leaves it unknown, and neither branch below runs.
			String manuf = Build.BRAND;
			
			if(manuf != null && manuf.equalsIgnoreCase("LGE")){
				nSimState = TelephonyManager.SIM_STATE_READY;
			}
		}
		
		// With no SIM both flags are set so that requests get answers; mSimMccMnc is still null
		// here, so sendSimMcc reports country 0.
		if (nSimState == TelephonyManager.SIM_STATE_ABSENT){
			mSimNumberReady = true;
			mSimMccReady    = true;
			sendSimMcc(mContext);
		} 
		else if (nSimState == TelephonyManager.SIM_STATE_READY){
			// getSimOperator gives MCC followed by MNC, for example "20801".
			mSimMccMnc = mTelManager.getSimOperator();
			if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"MCC+MNC : "+mSimMccMnc);
			
			// An empty or null serial leaves mSimNumberReady false; the SIM_STATE_CHANGED branch
			// retries later.
			mSimNumber = mTelManager.getSimSerialNumber();
			if ( (mSimNumber != null) && (mSimNumber.length() > 0))
			{
				// detect sim number change
				if (mOldSimNumber!=null && mOldSimNumber.length()!=0 && mSimNumber!=null && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) {	
					if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"simswap true when old & new number not match : ");
					// Example: stored "A", current "B", option off: mSimSwap becomes true and "A"
					// stays stored, so every later start reports a swap again until
					// ACTION_RESET_SIM_SWAP saves "B".
					setSimSwap(true, mSaveNewSimNumberOnSwap);
				}
				
				mSimNumberReady = true;
				
				// we never have a sim Number, it's the first use
				if ( (mOldSimNumber == null) || (mOldSimNumber.length()==0) ) {
					// On first use, or after ACTION_RESET_SIM_NUMBER stored "", the current serial
					// becomes the reference and no swap is reported.
					saveSimNumber(mSimNumber);
				}
				
				// Sent on each start with a readable serial, so listeners receive false when
				// nothing changed.
				sendSimSwap(mContext);
			}
			
			// debugSimMCC lets a subclass mark the MCC ready even when the operator string is
			// empty.
			if ( debugSimMCC() || ((mSimMccMnc != null) && (mSimMccMnc.length() > 0)) ) 
			{
				mSimMccReady = true;
				sendSimMcc(mContext);
			}
		}
		
		// Built last, so getShareObject returns null until onCreate has finished.
		mPhoneStateShareObject = new PhoneStateShareObject(PHONESTATE_SHARE_OBJECT, this);
	}

	
	/**
	 * Returns true only for SIM_STATE_READY, or for an unknown state on the brand matched in
	 * onCreate; every other state, ABSENT included, gives false.
	 */
	public static boolean isSimReady(final Context a_Context) {
		TelephonyManager mTel = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
		int nSimState = mTel.getSimState();
		
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG +"isSimReady "+nSimState);
		
		if (nSimState == TelephonyManager.SIM_STATE_UNKNOWN) {
			String manuf = Build.BRAND;
			
			if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG +"manufacturer "+manuf);
			
			if(manuf != null && manuf.equalsIgnoreCase("LGE")){
				return true;
			}
			
		}
		
		if (nSimState ==  TelephonyManager.SIM_STATE_ABSENT || nSimState !=  TelephonyManager.SIM_STATE_READY) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {

	}

	@Override
	public void onDestroy() {
		close();
	}

	@Override
	public ShareObject getShareObject() {
		return mPhoneStateShareObject;
	}

	@Override
	public Object onBind(Object intent) {
		return null;
	}

	/**
	 * Called by onDestroy; the null check and mRegistered make a second call skip both
	 * unregistrations.
	 */
	public void close()
	{
		if (AppConfig.VERBOSE) Log.d("VODAFONEBACKUP_SRV", TAG + "close");
		
		if (mNetworkEventRegister!=null) {
			mNetworkEventRegister.unregisterNetworkEvent(this);
		}
		
		if ( mRegistered )
		{
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}
	
	/**
	 * Uses the ConnectivityManager cached in onCreate; no active network, or one that is not
	 * connected, gives false.
	 */
	private boolean isConnected ()
	{
		if (mConnectivityManager != null)
		{
			NetworkInfo oNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (oNetworkInfo == null)
			{
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+ "isConnected - No ActiveNetworkInfo");
			} 
			else if (!oNetworkInfo.isConnected()) 
			{
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"isConnected - NetWork is unavailable");
			} 
			else 
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses mTelManager from onCreate, so it needs onCreate to have run first.
	 */
	private boolean isRoaming()
	{
		return mTelManager.isNetworkRoaming();
	}

	/**
	 * True only when the active network is Wi-Fi; no manager or no active network gives false.
	 */
	private boolean isWifi()
	{
		if (mConnectivityManager != null)
		{
			NetworkInfo oNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (oNetworkInfo != null)
			{
				return (oNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
			} 
		}
		return false;
	}
	
	/**
	 * check if the current sim card is differente during that stored during the last backup
	 * or if there is different sim cards
	 * @return
	 */
	protected boolean isSimSwapped() {
		// Both flags are needed, so a swap counts only after a usable serial has been read.
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"mSimNumberReady "+ mSimNumberReady +"mSimSwap" + mSimSwap);
		return mSimNumberReady && mSimSwap; 
	}
	
	/**
	 * return the subscriber id : IMSI
	 */
	private String getIMSI() {
		return mTelManager.getSubscriberId();
	}
	
	/**
	 * broadcast the status of simSwap
	 * @param a_Context
	 */
	protected void sendSimSwap(Context a_Context) {
		// Sent as ACTION_SIM_READY_RESULT carrying the current in-memory swap flag, which starts
		// false on each new instance.
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"sendSimswapValue "+ mSimSwap);
	  	mContext.sendBroadcast(new Intent(ACTION_SIM_READY_RESULT)
	        .putExtra(MESSAGE_SIM_SWAP, mSimSwap));
	}

	/**
	 * Stores the "wifideactivated" flag right after the request, whatever setWifiEnabled returned.
	 */
	protected void deactvateWifi() {
		mWifiManager.setWifiEnabled(false);
		wifiDeactivationDone();
	}
	
	protected void actvateWifi() {
		mWifiManager.setWifiEnabled(true);
		wifiActivationDone();		
	}
	
    
    /**
     * Actions are compared with equalsIgnoreCase, and any action with no matching branch is
     * ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(final Context a_Context, final Intent a_Intent) 
		{
			final Intent oIntent = a_Intent;
			// Each broadcast is handled on a new thread, so telephony, preference and Wi-Fi calls
			// do not run on the receiver's thread.
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					if( oIntent.getAction().equalsIgnoreCase(ACTION_GET_SIM_MCC) ) 
					{
						if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"onReceive GET_SIM_MCC");
						// Until the MCC is known the request gets no reply; the reply comes later
						// from sendSimMcc once the SIM becomes ready.
						if (mSimMccReady) { 
							sendSimMcc(mContext);
						} 
					} 
					else if( oIntent.getAction().equalsIgnoreCase(ACTION_GET_SIM_MCC_AND_MNC) ) 
					{
						if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG+"onReceive GET_SIM_MCC_AND_MNC");
						if (mSimMccReady) { 
							sendSimMccMnc(mContext);
						} 
					}
					else if ( oIntent.getAction().equalsIgnoreCase(ACTION_SIM_STATE_CHANGED) ) 
					{
				  	   
						if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"onReceive SIM_STATE_CHANGED");
						int nSimState = mTelManager.getSimState();

						if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive: SIM state = " + nSimState);
						
						// LG devices may report an unknown SIM state: treat it as ready
						if(nSimState == TelephonyManager.SIM_STATE_UNKNOWN){
							String manuf = Build.BRAND;
							
							if(manuf != null && manuf.equalsIgnoreCase("LGE")){
								nSimState = TelephonyManager.SIM_STATE_READY;
							}
						}
						
						// Same handling of an absent SIM as in onCreate: both flags are set and
						// country 0 is sent, unless an MCC was already read.
						if(nSimState == TelephonyManager.SIM_STATE_ABSENT){
							if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+ "SIM state absent");
							mSimNumberReady = true;
							mSimMccReady    = true;
							sendSimMcc(mContext);
						} 
						else if (nSimState == TelephonyManager.SIM_STATE_READY)
						{
							// Each part is read only once; after a serial or MCC has been
							// captured, later state changes in this instance do not read it again.
							if (!mSimNumberReady) 
							{
							  	mSimNumber = mTelManager.getSimSerialNumber();
							  	if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "SIM serial number: " + mSimNumber);
							  	if ( (mSimNumber != null) && (mSimNumber.length() > 0))
							  	{
							  	    mSimNumberReady = true;
							  	    // detect sim number change
							  	    if (mOldSimNumber != null && mOldSimNumber.length()!=0 && mSimNumber != null && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) {	
							  	    	if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"simswap true when old & new number not match : ");	
							  	    	// Same swap rule as onCreate, compared against the serial
							  	    	// stored when the instance was created.
							  	    	setSimSwap(true, mSaveNewSimNumberOnSwap);
							  	    }
							  	    
							  	    //we never have a sim Number, it's the first use
							  	    if (mOldSimNumber==null || mOldSimNumber.length()==0) {
							  	    	saveSimNumber(mSimNumber);
							  	    }
							  	    
							  	    sendSimSwap(mContext);
							  	}
							}
						
							// Unlike onCreate, debugSimMCC is not consulted here, so an empty
							// operator leaves the MCC not ready.
							if (!mSimMccReady) 
							{
							  	mSimMccMnc = mTelManager.getSimOperator();
							  	if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"MCC+MNC: "+ mSimMccMnc);
							  	if ( (mSimMccMnc != null) && (mSimMccMnc.length() > 0))
							  	{
							  		mSimMccReady = true;
							  		sendSimMcc(mContext);	
							  	}
							}
						}
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_CHECK_SIM_SWAP)) 
					{
						if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "PhoneStateManager onReceive ACTION_CHECK_SIM_SWAP");
						// No reply is sent before a serial has been read, so requesters must wait
						// for the ACTION_SIM_READY_RESULT that onCreate or a SIM state change
						// sends.
						if (mSimNumberReady) {
							sendSimSwap(mContext);
						}
					} 
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_SWAP)) 
					{
						if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"set simswap false");
						// Clears the swap and always stores mSimNumber as the new reference,
						// whatever SaveNewSimNumberOnSwap is set to.
						setSimSwap(false, true);
					} 
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_NUMBER)) 
					{
						// Storing "" makes the next instance treat its first readable serial as
						// first use; mOldSimNumber in this instance keeps its value.
						saveSimNumber("");
					}
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_DEACTIVATE_WIFI)) 
					{
						deactvateWifi();
					} 
					else if (oIntent.getAction().equalsIgnoreCase(ACTION_ACTIVATE_WIFI)) 
					{
						actvateWifi();
					} 
				}
			};
			t.start();
		}
    };

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {		return null;	}
	@Override
	public boolean isStarted() {		return true;	}
	@Override
	public void onStart(Object a_Params) {	}

	//  ////////////////////////////////////////////////////
	public static final String PHONESTATE_SHARE_OBJECT = "PhoneStateShareObject";
	
    /**
     * This method return TRUE from Android 4.2 when connected user of device is
     * the device owner. If version of Android is before 4.2 it return TRUE
     * because there are not notion of user.
     */
	public static boolean isAdminUser(final Context a_Context) 
	{
		// Before API 17 the method keeps this default of true.
		boolean bRet = true;

		if (Build.VERSION.SDK_INT >= 17) {
			final UserHandle myUserHandle = android.os.Process.myUserHandle();
			final UserManager userManager = (UserManager) a_Context.getSystemService("user");
			if (userManager != null) {
				long userSerialNumber = userManager.getSerialNumberForUser(myUserHandle);
				Log.d(TAG , "userSerialNumber = " + userSerialNumber);
				// Only the user whose serial number is 0 counts as admin; example: a secondary
				// user with serial 10 gives false.
				bRet = (0 == userSerialNumber);
			}
			else {
				//Assume it is not admin if we cannot get information
				bRet = false;
			}
		}

		return bRet;
	}

	
	/**
	 * The read-only view of the phone state that other components get through the share object.
	 */
	public interface PhoneState
	{
		public boolean getWifi();
		public boolean getRoaming();
		public boolean getConnected();
		public boolean getSimSwapped();
	}
	
	/**
	 * An inner class, so each getter reads the state of the enclosing manager.
	 */
	public class PhoneStateShareObject extends ShareObject implements PhoneState
	{
		/**
		 * The manager passes itself as the wrapped object, under the name PHONESTATE_SHARE_OBJECT.
		 */
		public PhoneStateShareObject(String a_Name, Object a_Object)
		{
			super(a_Name, a_Object);
		}

		@Override
		public boolean getWifi() {
			return isWifi();
		}

		@Override
		public boolean getRoaming() {
			return isRoaming();
		}

		@Override
		public boolean getConnected() {
			return isConnected();
		}

		@Override
		public boolean getSimSwapped() {
			return isSimSwapped();
		}
		
		/**
		 * Not part of PhoneState; callers must hold the concrete type to reach it.
		 */
		public String getIMSI() {
			return PhoneStateManager.this.getIMSI();
		}
	}

    	///////////////////////////////////////////////////
	// NetworkEventListener
	///////////////////////////////////////////////////

	@Override
	public void networkConnected() {
		// Broadcasts ACTION_3G_NETWORK_ACTIVATED for any active mobile network; the subtype is not
		// checked.
		if (mConnectivityManager != null)
		{
			NetworkInfo oNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (oNetworkInfo != null)
			{
				if (oNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) 
				{
					if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");

					mContext.sendBroadcast(new Intent(ACTION_3G_NETWORK_ACTIVATED));
				}
			}
		}
	}

	@Override
	public void networkDisConnected() {
	}

	@Override
	public void networkSwitch() {
		// A switch between networks is handled like a new connection, so moving onto mobile data
		// also sends the broadcast.
		networkConnected();
	}
	

	/////////////////////////////////////////////////////////
	// Member Variables
	/////////////////////////////////////////////////////////

	protected Context mContext;
	/**
	 * Stays null until onCreate has run.
	 */
	protected PhoneStateShareObject mPhoneStateShareObject;
	
	/**
	 * In-memory swap result; only setSimSwap changes it.
	 */
	protected boolean mSimSwap;
	/**
	 * Gates swap replies and isSimSwapped; it is also set when no SIM is present.
	 */
	protected boolean mSimNumberReady;
	/**
	 * Gates the MCC request replies.
	 */
	protected boolean mSimMccReady;
	protected String mSimNumber;
	/**
	 * Serial stored by an earlier run, read once in onCreate; "" means none.
	 */
	protected String mOldSimNumber;
	protected String mSimMccMnc;
	protected WifiManager mWifiManager;
	protected TelephonyManager mTelManager;
	/**
	 * Tells close() whether unregisterReceiver may be called.
	 */
	protected boolean mRegistered;
	protected ConnectivityManager mConnectivityManager;
	private NetworkManager.INetworkEventRegister mNetworkEventRegister;
	
	/**
	 * Returns false here; a subclass can override it to force the MCC ready flag in onCreate.
	 */
	protected boolean debugSimMCC()
	{
		return false;
	}
	
	protected void sendSimMcc(final Context a_Context) {
		
		// Stays 0 when the MCC/MNC is null or shorter than three characters.
		int internalCountry = 0;
		
		// The stored value 0 means nothing has been stored yet.
		int oldSimMcc = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "simmcc", 0);
		
		if ( (mSimMccMnc != null) && (mSimMccMnc.length()>2) )
		{
		
			// The first three characters of the operator string are the MCC; example: "310260"
			// gives "310", which matches no constant and maps to 4.
			String mcc = mSimMccMnc.substring(0, 3);

			// Example: "20801" gives "208", which maps to 1.
			if ( (mcc.equalsIgnoreCase(SIM_MCC_208)) || (mcc.equalsIgnoreCase(SIM_MCC_647)) )
			{
		    	internalCountry = 1;	// France
			}
			else if ( (mcc.equalsIgnoreCase(SIM_MCC_234)) || (mcc.equalsIgnoreCase(SIM_MCC_260)) )
			{
				internalCountry = 2;
			}
			else if (mcc.equalsIgnoreCase(SIM_MCC_214)) 
			{
				internalCountry = 3;
			}
			else 
			{
				internalCountry = 4;	// Not supported network
			}

		} 	
			
		// An internalCountry of 0 is stored as 0 and is treated again as first boot next time, so
		// no reset happens until a real code is saved.
		if (oldSimMcc == 0) {
			// first boot up
			PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME, "simmcc", internalCountry);
		} 	
		else if (oldSimMcc != internalCountry) {
			// Example: stored 1 and now 4 means sync data is reset and 4 is saved, so the reset
			// runs once per change.
			if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"sendSimMcc new Sim with different MCC");
			// new Sim with a different MCC : 
			// TODO migrate the old back up if necessary
			SyncManager.resetSyncInfos(mContext, true);		
			PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME, "simmcc", internalCountry);
		}
		
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"sendSimMcc internal country "+ internalCountry);
	
		// The broadcast is sent whether or not the stored value changed.
		mContext.sendBroadcast(new Intent(ACTION_SIM_MCC_RESULT).putExtra(MESSAGE_SIM_COUNTRY, internalCountry));
	}

	/**
	 * Unlike sendSimMcc it sends the raw numbers; example: "20801" gives country 208, network 1
	 * and mccmnc "20801".
	 */
	protected void sendSimMccMnc(final Context a_Context) 
	{
		int internalCountry = 0;
		int internalNetwork = 0;
		String internalMccMnc = null;
		
		// Shorter or missing strings leave country and network 0 and the x-mccmnc extra null.
		if ( (mSimMccMnc != null) && (mSimMccMnc.length()>=5) )
		{
			final String mcc = mSimMccMnc.substring(0, 3);
			final String mnc = mSimMccMnc.substring(3);

			// Integer.parseInt drops leading zeros, so an MNC of "01" becomes 1; listeners needing
			// the exact digits must read the x-mccmnc extra.
			internalCountry = Integer.parseInt(mcc);
			internalNetwork = Integer.parseInt(mnc);
			internalMccMnc = mSimMccMnc;
		}
		
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG+"sendSimMccMnc country "+ internalCountry + ", network " + internalNetwork);
	
		mContext.sendBroadcast(new Intent(ACTION_SIM_MCC_MNC_RESULT)
			.putExtra(MESSAGE_SIM_COUNTRY, internalCountry)
			.putExtra(MESSAGE_SIM_NETWORK, internalNetwork)
			.putExtra(MESSAGE_SIM_MCC_MNC, internalMccMnc));
	}

	/**
	 * Returns "" when nothing has been stored, and the swap checks treat that like null.
	 */
	protected String getPreviousSimNumber()
	{
		return PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, "");
	}
	
	// @TODO : replace this functions by an "update" on each access
	protected void saveSimNumber(final String a_SimNumber)
	{
		// Shares one preference key with getPreviousSimNumber; every writer of the reference
		// serial goes through this method.
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, a_SimNumber);
	}
	
	/**
	 * These flags only record the last request made through this class, not the real Wi-Fi state.
	 */
	protected void wifiDeactivationDone()
	{
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "wifideactivated", true);
	}
	
	protected void wifiActivationDone()
	{
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "wifideactivated", false);
	}

	/**
	 * Saving uses mSimNumber, so it stores the serial last read by this instance, which can be
	 * null if none was read.
	 */
	protected void setSimSwap(boolean a_SimSwapState, final boolean a_ShouldSaveNewSimNumber) 
	{
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG+"setSimswap:: "+ a_SimSwapState);
		
		mSimSwap = a_SimSwapState;
		
		if ( a_ShouldSaveNewSimNumber )
		{
			saveSimNumber(mSimNumber);
		}

	}
}
