/*
 * Base service component that, once started, listens for the authentication-failed broadcast and
 * passes each one to the subclass's launchAction. onCreate must run first, because it takes the
 * Context that registering and unregistering later use. onStart then marks the component started
 * and registers the receiver, and onDestroy unregisters it and clears the started flag.
 */
package com.dalvato.service.impl;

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

import java.util.List;
import java.util.Map;

public abstract class BAuthenticationManager extends
		BAbstractServiceComponent {
	private static final String TAG = "BAuthenticationManager - ";
	public static final String ACTION_AUTHENTICATION_FAILED = "com.dalvato.vodafoneaddressbookbackup.authenticationfailed";
	
	protected Context mContext;
	
	/**
	 * Set by open, cleared by close, and only read by isStarted.
	 */
	private boolean mbStarted = false;

	/**
	 * Keeps registering and unregistering paired, since unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean mBroadcastRegistered;

	
	 /**
     * Broadcast to listen to failed authentification
     */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_AUTHENTICATION_FAILED)) {
            	if (AppConfig.DEBUG)
               		Log.d("VODAFONEBACKUP", TAG + "onReceive");
            	
            	// Runs on the main thread, because registration passes no handler.
            	launchAction();
            }
        }
    };
	
    
    /**
     * Offer access to the list of database components
     * @return The list of DatabaseComponent used by this service
     */
    public List getDatabaseComponents() {
    	return null;
    }
	
	/* -------------------------------------------------------------------
	 * Lifecycle
	 * -------------------------------------------------------------------
	 */
	
	public void onCreate(
		IServiceManager a_ServiceManager,
		ServiceParserConfig.TServiceParameters a_ConfigParams,
		final Map a_ShareObjects)
	{
		if (AppConfig.DEBUG)
    		Log.d("VODAFONEBACKUP_SRV", TAG + "OnCreate");
		
    	// The cast requires the manager's context object to be an Android Context; a null here
    	// would make a later onStart fail inside registerBroadcast.
    	mContext = (Context)a_ServiceManager.getContext();
	}

	
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG)
    		Log.d("VODAFONEBACKUP_SRV", TAG + "onStart");
		open();
	}
	
	public boolean isStarted() {
	    if (AppConfig.DEBUG)
    		Log.d("VODAFONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
		
		return mbStarted;
		
	}
	
	public void onDestroy() {
		// Does nothing if onStart never ran, because the registered flag is still false.
		unregisterBroadcast();
		close();
	}
	
	public Object onBind(Object a_Intent) {
		return null;
	}
	
	public ShareObject getShareObject() {
		return null;
	}

	/* -------------------------------------------------------------------
	 * events receiver
	 * -------------------------------------------------------------------
	 */
	private void registerBroadcast() {
		if (AppConfig.DEBUG)
    		Log.d("VODAFONEBACKUP", TAG + "registerBroadcast");
		if (!mBroadcastRegistered) {			
			IntentFilter filter = new IntentFilter(ACTION_AUTHENTICATION_FAILED);
			// Only broadcasts sent by holders of this permission reach the receiver.
			mContext.registerReceiver(mBroadcastReceiver, filter, AppConfig.PERMISSION_BROADCAST, null);
			mBroadcastRegistered = true;
		}
	}
	
	private void unregisterBroadcast() {
		if (AppConfig.DEBUG)
    		Log.d("VODAFONEBACKUP", TAG + "unregisterBroadcast");
		if (mBroadcastRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
	}
	
    /**
	 * Open the service
	 */
	protected void open() {
		// Marks the component started before registering, and a second start does not register the
		// receiver again.
		mbStarted = true;
		registerBroadcast();
	}
	
	/**
	 * Close the service
	 */
	private void close() {
		mbStarted = false;
	}
	
	/**
	 * Do the job when an authentication failure is received
	 */
	public abstract void launchAction();
}
