/*
 * Relays delete-account progress broadcasts from the backup service to a UI listener. register and
 * unregister add and remove this receiver on the stored context, and mRegistered keeps a repeated
 * call from doing either twice. onReceive maps each accepted action onto one listener callback.
 * The sent, not-sent and service-stopped actions are always handled, while the ok and failed
 * results reach the listener only when mIgnoreDeleteAccountResult is false. That flag is checked
 * both when the filter is built and when an intent arrives.
 */
package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * UIDeleteAccountReceiver.java
 * To be used to communicate delete account execution.
 * This class registers a BroadcastReceiver listening to backup service to be informed of 
 * service deleting account information.
 */
public class UIDeleteAccountReceiver extends BroadcastReceiver {
    
    private static final String TAG = "UIDeleteAccountReceiver - ";

    public static final String PREFIX                          = "com.dalvato.vodafoneaddressbookbackup.uideleteaccountreceiver.";
    public static final String ACTION_DELETE_ACCOUNT_SENT           = PREFIX + "action.updateprogress";
    public static final String ACTION_DELETE_ACCOUNT_NOT_SENT       = PREFIX + "action.updatetext";
    public static final String ACTION_DELETE_ACCOUNT_OK             = PREFIX + "action.updateitemname";
    public static final String ACTION_DELETE_ACCOUNT_FAILED         = PREFIX + "action.importend";
    
    
    /**
     * Keeps repeated register or unregister calls from registering twice or from unregistering a
     * receiver the system does not know, which would throw IllegalArgumentException.
     */
    private boolean mRegistered     =   false;
    // the delete account result is ignored until told otherwise
    private boolean mIgnoreDeleteAccountResult = true;
    private Context mContext;
    /**
     * Callbacks run on the thread that delivers broadcasts, and there is no null check before
     * calling it.
     */
    private IDeleteAccountUIListener mListener;
    
    public UIDeleteAccountReceiver (Context a_Context,IDeleteAccountUIListener listener) {
        mContext = a_Context;
        mListener = listener;
    }
    
    public interface IDeleteAccountUIListener {
        /**
         * When Delete account request is sent
         */
        public void notifyDeleteAccountSent();
        
        /**
         * Called for the service-stopped broadcast, which is in the filter whatever the ignore
         * flag says.
         */
        public void notifyServiceStopped();
        
        /**
         * When Delete account failed
         */
        public void notifyDeleteAccountFailed();
        
        /**
         * When Delete account OK
         */
        public void notifyDeleteAccountSucceeded();

        /**
         * When Delete account not sent
         */
        public void notifyDeleteAccountNotSent();
    }
    
    public void register(){
        registerBroadcast(mContext);
    }
    
    public void unregister(){ 
        unregisterBroadcast(mContext);
    }
    
    private void unregisterBroadcast(Context a_Context) {
        // With a null context this is a silent no-op and mRegistered keeps its value.
        if (a_Context != null) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + " unregisterBroadcast()");
            }
            if (mRegistered) {
                a_Context.unregisterReceiver(this);
                mRegistered = false;
            }
        }
    }
    
    /**
     * The new value applies at once in onReceive, but it only changes the filter at the next
     * registration. For example, after register with the flag true, setting it to false still
     * drops results until unregister and register run again.
     */
    public void setIgnoreDeleteAccountResult( boolean bIgnoreDeleteAccountResult){
        
        if (AppConfig.DEBUG){
            Log.d("VODAFONEBACKUP_SRV",TAG + " setIgnoreDeleteAccountResult");
        }
        mIgnoreDeleteAccountResult = bIgnoreDeleteAccountResult;
    }

    private void registerBroadcast(Context a_Context) {
        if (a_Context != null) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + " registerBroadcast()");
            }
            // When the receiver is already registered, a second call changes nothing, so a changed
            // ignore flag does not rebuild the filter.
            if (!mRegistered){
                IntentFilter l_IntentFilter = new IntentFilter(ACTION_DELETE_ACCOUNT_NOT_SENT);
                l_IntentFilter.addAction(ACTION_DELETE_ACCOUNT_SENT);
                l_IntentFilter.addAction("com.dalvato.app.service.vodafoneaddressbookbackup.service.stopped");
                // Result actions are left out of the filter while results are ignored, so the
                // system never delivers them here.
                if (!mIgnoreDeleteAccountResult){
                     l_IntentFilter.addAction(ACTION_DELETE_ACCOUNT_FAILED);
                     l_IntentFilter.addAction(ACTION_DELETE_ACCOUNT_OK);
                }
   
                // Only senders holding AppConfig.PERMISSION_BROADCAST can reach this receiver, and
                // the null scheduler makes onReceive run on the main thread.
                a_Context.registerReceiver(this, l_IntentFilter, AppConfig.PERMISSION_BROADCAST, null); 
                mRegistered = true;
            }
        }
    }
    

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive(): a_Intent " + a_Intent.toString());
        }
          
        // Actions are compared ignoring case, and the first match wins.
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_SENT )) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive(): action delete account sent");
            }
            mListener.notifyDeleteAccountSent();
        
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_NOT_SENT )) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive(): action delete account not sent");
            }
            mListener.notifyDeleteAccountNotSent();
            
        } else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.vodafoneaddressbookbackup.service.stopped")) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive(): action service have stopped");
            }
            mListener.notifyServiceStopped();
            
        } else if( !mIgnoreDeleteAccountResult){
            // Reached only when results are not ignored; any other action that matches nothing
            // falls through without a callback.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_OK )) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive(): action delete account ok");
                }
                mListener.notifyDeleteAccountSucceeded();
			
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_FAILED )) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive(): action delete account failed");
                }
                mListener.notifyDeleteAccountFailed();
            }
        }
    }
}
