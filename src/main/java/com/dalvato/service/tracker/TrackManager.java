/*
 * Service component that turns tracking requests into calls on every configured tracker. Static
 * helpers send page-view, event and enabling broadcasts. onStart always registers the enabling
 * receiver, but it registers the page/event receiver and starts the trackers only when the stored
 * preference allows tracking. Each page view or event is forwarded to all trackers and counted.
 * Once the count reaches the configured buffer size, every tracker is told to dispatch and the
 * count restarts. onCreate must run before onStart, since it sets the Context and builds the
 * TrackerFactory that getTrackers reads.
 */
package com.dalvato.service.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import java.util.List;
import java.util.Map;

public class TrackManager extends BAbstractServiceComponent {

	/**
	 * Preferences
	 */
	public static final String PREFS_NAME = "preferences_tracking";
	public static final String TRACKING_ENABLE = "TrackingEnable";
	
	/**
	 * Prefix of the intent actions and extras
	 */
	public static final String PREFIX = "com.dalvato.vodafoneaddressbookbackup.TrackManager.";

	/**
	 * Intent actions and extras broadcast to trigger the tracking
	 */

	public static final String ACTION_TRACK_PAGE = PREFIX
			+ "action.trackpage";
	/**
	 * Page URL extra; the receiver ignores page requests whose URL is null or empty.
	 */
	public static final String PARAM_PAGE_URL = PREFIX
			+ "msg.pageurl";
	
	public static final String ACTION_TRACK_EVENT = PREFIX
			+ "action.trackevent";
	public static final String PARAM_EVENT_CATEGORIE = PREFIX
			+ "msg.eventcategorie";
	public static final String PARAM_EVENT_ACTION = PREFIX
			+ "msg.eventaction";
	public static final String PARAM_EVENT_LABEL = PREFIX
			+ "msg.eventlabel";
	/**
	 * Int extra; a missing value is read back as -1.
	 */
	public static final String PARAM_EVENT_VALUE = PREFIX
			+ "msg.eventvalue";
	
	public static final String ACTION_TRACK_ENABLING = PREFIX
			+ "action.trackenabling";
	/**
	 * Boolean extra; when it is absent, the enabling receiver treats it as true.
	 */
	public static final String PARAM_TRACK_ENABLING = PREFIX
			+ "msg.trackanabling";
    
	protected static final String TAG = "TrackManager - ";
	
	private static final int DEFAULT_BUFFER_SIZE = 10;
	
	private static final boolean DEFAULT_TRACKING_ENABLE = true;
	
	protected Context mContext = null;
	
	/**
	 * Only broadcasts the request; it is recorded only while the manager's page/event receiver is
	 * registered.
	 */
	public static void pageView(Context a_Context, String a_Url) {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP", TAG+"page View: url="+a_Url);
		}
		Intent intent = new Intent(ACTION_TRACK_PAGE);
		intent.putExtra(PARAM_PAGE_URL, a_Url);
		a_Context.sendBroadcast(intent);
	}
	
	/**
	 * The receiver drops an event whose label is null or empty, whatever the other fields hold.
	 */
	public static void event(Context a_Context, String a_Category, String a_Action, String a_Label, int a_Value) {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP", TAG+"Event: "+a_Category+", "+a_Action+", "+a_Label+", "+ a_Value);
		}
		Intent intent = new Intent(ACTION_TRACK_EVENT);
		intent.putExtra(PARAM_EVENT_CATEGORIE, a_Category)
			.putExtra(PARAM_EVENT_ACTION, a_Action)
			.putExtra(PARAM_EVENT_LABEL, a_Label)
			.putExtra(PARAM_EVENT_VALUE, a_Value);
		a_Context.sendBroadcast(intent);
	}
	
	public static void setTrackingEnable(Context a_Context, boolean a_Enable) {
		Intent intent = new Intent(ACTION_TRACK_ENABLING);
		intent.putExtra(PARAM_TRACK_ENABLING, a_Enable);
		a_Context.sendBroadcast(intent);
	}
	
	public void onCreate(IServiceManager aServiceManager,
			ServiceParserConfig.TServiceParameters aConfigParams, Map aShareObjects) {
		
		mContext = (Context) aServiceManager.getContext();
		
		trackerFactory = new TrackerFactory();
			
		if (aConfigParams != null) {
			// If aConfigParams is null, mBufferSize stays 0 and newTrack dispatches after every
			// track.
			mBufferSize = aConfigParams.getInt("TrackBufferSize", DEFAULT_BUFFER_SIZE);
			
			// Builds trackers from the "trackers" parameter list; getTrackers reads the factory's
			// list on first use.
			trackerFactory.init(aConfigParams.getParametersList("trackers"));
		}
	}
	
	public void onUpgrade(int oldVersion, int newVersion) {
	}

	public void onDestroy() {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"onStop");
		}
		
		stopTracking();
		unregisterBroadcast();

		mbStarted = false;
	}

	public void onStart(Object aBundleParams) {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"onStart");
		}
		
		mbStarted = true;
		// The enabling receiver is registered regardless of the preference, so tracking can be
		// switched on later by broadcast.
		registerBroadcast();
		startTracking();
	}
	
	private void newTrack() {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"new track");
		}
		// count is reset on each dispatch, so tracks are buffered again until mBufferSize is
		// reached.
		count++;
		if (count >= mBufferSize) {
			dispatch();
		}
	}
	
	/**
	 * Synchronized because each broadcast is handled on its own thread; this keeps tracker calls
	 * and the count update serialized.
	 */
	protected synchronized void pageView(String a_Url) {
        // Builds "android/<versionName>/<url>", so url "home" becomes
        // "android/<versionName>/home".
        StringBuilder firstLevelVoxPlusPage = new StringBuilder(getPrefix());
        firstLevelVoxPlusPage.append("/").append(a_Url);
		
		for (ITracker t : getTrackers()) {
			t.pageView(firstLevelVoxPlusPage.toString());
		}

		newTrack();
	}
	
	protected synchronized void event(String a_Category, String a_Action, String a_Label, int a_Value) {
		for (ITracker t : getTrackers()) {
			t.event(a_Category, a_Action, a_Label, a_Value);
		}

		newTrack();
	}
	
	private class TrackManagerBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context a_context, Intent a_Intent) {
			final Intent oIntent=a_Intent;
			// Work runs off the main thread because trackers may touch files or the network, so
			// calls to pageView/event are synchronized on this manager.
			Thread t= new Thread() {
				public void run() {
					if(oIntent.getAction().equalsIgnoreCase(TrackManager.ACTION_TRACK_PAGE))
					{
						if (AppConfig.DEBUG)
						{
							Log.d("VODAFONEBACKUP_SRV", TAG+"onReceive(): action track page");
						}
						String url = oIntent.getStringExtra(TrackManager.PARAM_PAGE_URL);
						if (!TextUtils.isEmpty(url)) {
							pageView(url);
						}
					}
					else if(oIntent.getAction().equalsIgnoreCase(TrackManager.ACTION_TRACK_EVENT))
					{
						if (AppConfig.DEBUG)
						{
							Log.d("VODAFONEBACKUP_SRV", TAG+"onReceive(): action track event");
						}
						String categorie = oIntent.getStringExtra(TrackManager.PARAM_EVENT_CATEGORIE);
						String action = oIntent.getStringExtra(TrackManager.PARAM_EVENT_ACTION);
						String label = oIntent.getStringExtra(TrackManager.PARAM_EVENT_LABEL);
						int value = oIntent.getIntExtra(TrackManager.PARAM_EVENT_VALUE, -1);
						if (!TextUtils.isEmpty(label)) {
							event(categorie, action, label, value);
						}
					}
				}
			};
			t.start();
		}
	};
	
	private int mBufferSize;
	/**
	 * Tracks forwarded since the last dispatch.
	 */
	private int count=0;
	private boolean mbStarted = false;
	/**
	 * These flags guard against registering a receiver twice or unregistering one that is not
	 * registered, which Android rejects with an exception.
	 */
	private boolean mbRegistred = false;
	private boolean mbTrackRegistred = false;
	private TrackerFactory trackerFactory = null;
	private List<ITracker> trackers = null;
	private TrackManagerBroadcastReceiver tmbr = null;
	private String prefix;
    
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"isStarted mbStarted "+mbStarted);
		}
		return mbStarted;
	}

	@Override
	public Object onBind(Object aIntent) {
		return null;
	}

	private void startTracking() {
		if (isTrackingEnable(mContext)) {
			// A fresh receiver is created each time tracking starts, and
			// unregisterTrackingBroadcast clears it again.
			tmbr = new TrackManagerBroadcastReceiver();
			registerTrackingBroadcast();
			for (ITracker t : getTrackers()) {
				// Trackers receive the Context as their start parameter;
				// SerializableTrackerAdapter casts it to Context.
				t.start(mContext);
			}
		}
	}
	
	private void stopTracking() {
		// Unregister first so no further page/event broadcasts are delivered while pending tracks
		// are dispatched and trackers stopped.
		unregisterTrackingBroadcast();
		if (count > 0) {
			dispatch();
		}
		for (ITracker t : getTrackers()) {
			t.stop();
		}
	}
	

	private void registerBroadcast() {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"registerBroadcast() "+mbRegistred);
		}
		
		if(!mbRegistred)
		{
			// Only senders holding AppConfig.PERMISSION_BROADCAST can reach this receiver.
			mContext.registerReceiver(mBroadcastReceiver,new IntentFilter(ACTION_TRACK_ENABLING), AppConfig.PERMISSION_BROADCAST, null);
			mbRegistred = true;
		}
	}
	
	private void registerTrackingBroadcast() {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"registerTrackingBroadcast() "+mbTrackRegistred);
		}
		
		if(!mbTrackRegistred)
		{
			IntentFilter iFilter = new IntentFilter(ACTION_TRACK_PAGE);
			iFilter.addAction(ACTION_TRACK_EVENT);
			mContext.registerReceiver(tmbr,iFilter, AppConfig.PERMISSION_BROADCAST, null);
			mbTrackRegistred = true;
		}
	}

	
	private void unregisterBroadcast() {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"unregisterBroadcast() "+mbRegistred);
		}
		if(mbRegistred)
		{			
			mContext.unregisterReceiver(mBroadcastReceiver);
			mbRegistred = false;
		}
	}
	
	private void unregisterTrackingBroadcast() {
		if (AppConfig.DEBUG)
		{
			Log.d("VODAFONEBACKUP_SRV", TAG+"unregisterTrackingBroadcast() "+mbTrackRegistred);
		}
		if(mbTrackRegistred)
		{			
			mContext.unregisterReceiver(tmbr);
			tmbr = null;
			mbTrackRegistred = false;
		}
	}
	
	/**
	 * Synchronized with pageView and event so the count reset cannot interleave with an increment.
	 */
	private synchronized void dispatch() {
		for (ITracker t : getTrackers()) {
			t.dispatch();
		}
		count = 0;
	}
	
	/**
     * BroadcastReceivers for this component
     */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		
		public void onReceive(Context a_context, Intent a_Intent) {
			if(a_Intent.getAction().equalsIgnoreCase(TrackManager.ACTION_TRACK_ENABLING))
			{
				// A broadcast without the extra counts as enabling.
				boolean bEnable=a_Intent.getBooleanExtra(TrackManager.PARAM_TRACK_ENABLING, DEFAULT_TRACKING_ENABLE);
				if (AppConfig.DEBUG)
				{
					Log.d("VODAFONEBACKUP_SRV", TAG+"onReceive(): action track enabling : "+bEnable);
				}
				setTrackingEnable(bEnable);
			}
		}
	};

	/**
	 * Reads the persisted flag; tracking counts as enabled until false is stored.
	 */
	public static boolean isTrackingEnable(Context aContext) {
		return PreferencesManager.getBoolean(aContext, PREFS_NAME, TRACKING_ENABLE, DEFAULT_TRACKING_ENABLE);
	}
	
	private void setTrackingEnable(boolean a_TrackingEnable) {
		boolean bIsEnable = PreferencesManager.getBoolean(mContext, PREFS_NAME, TRACKING_ENABLE, DEFAULT_TRACKING_ENABLE);
		// XOR is true only when the request differs from the stored value. Example: stored true
		// with request false gives true, so tracking stops; stored true with request true gives
		// false, and nothing restarts.
		bIsEnable ^= a_TrackingEnable;
    	
		// The new value is stored before starting or stopping, so the isTrackingEnable check in
		// startTracking sees it.
		PreferencesManager.setBoolean(mContext, PREFS_NAME, TRACKING_ENABLE, a_TrackingEnable);
		if (bIsEnable) {
			if (a_TrackingEnable) {
				startTracking();
			} else {
				stopTracking();
			}
		}
	}
	
	private String getPrefix() {
		// Computed once and cached; an empty value is rebuilt on the next call.
		if (prefix == null || prefix.equals("")) {
			prefix = new StringBuilder("android/").append(VersionTools.getVersionName(mContext)).toString();
		}
		return prefix;
	}
	
	private List<ITracker> getTrackers() {
		// Caches the factory's list on first use, so onCreate must have created trackerFactory
		// before any tracking call.
		if (trackers == null) {
			trackers = trackerFactory.getTrackers();
		}
		return trackers;
	}
}
