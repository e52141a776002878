package com.dalvato.service.impl;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This Smsobserver class manage :
 *  - BroadcastReceiver to intercept Sms
 *  - SmsObserverShareObject to expose feature to register the smsObserver viaSmsEventListener
 *
 */
public class BSmsObserver extends BAbstractServiceComponent {

    public static final String SMS_OBSERVER_SHARE_OBJECT = "SmsObserverShareObject";

    private static final String TAG = "BSmsObserver - ";

    /** Action tu intercept SMS */
    protected static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /** Action to intercept SMS */
    protected static final String ACTION2 = "android.provider.telephony.SMS_RECEIVED";


    /** Access to SMS in Inbox */
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    /** Access to SMS */
    private static final Uri SMS_URI = Uri.parse("content://sms");

    /** SMS columns */
    private static final String[] PROJECTIONS = { "_id", "body" };
    
    /**
     * Intercept Binary SMS
     * Define a specific caracteristics to intercept binary SMS:
     *             <action android:name="android.intent.action.DATA_SMS_RECEIVED"
                    android:host="*" android:scheme="sms"   android:port="9009" />
     *             
     */
    protected static final String ACTION3 = "android.intent.action.DATA_SMS_RECEIVED";
    
    
    private Context mContext;

    private boolean mRegistered;

    private SmsObserverShareObject mSmsObserverShareObject;
    
    private String[] mSmsPort = null;

    private List<ISmsEventListener> mSmsEventListenerList = null;

    private int mSmsBodyNb;
    private String[] mSmsBody;


    public class SmsObserverShareObject extends ShareObject {

        public SmsObserverShareObject(String pName, Object pObject) {
            super(pName, pObject);
        }

        public void registerSmsEventListener(ISmsEventListener smsEventListener) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "registerSmsEventListener");
            }
            mSmsEventListenerList.add(smsEventListener);
        }


        public void unregisterSmsEventListener(ISmsEventListener smsEventListener) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "unregisterSmsEventListener");
            }
            mSmsEventListenerList.remove(smsEventListener);
        }

    }

    public void onCreate(final IServiceManager pServiceManager,
            final ServiceParserConfig.TServiceParameters pConfigParams, final Map pShareObjects) {

        mContext = (Context) pServiceManager.getContext();

        String param = pConfigParams.get("SmsPort");
        if (param != null) {
            mSmsPort = param.split(";");
        }
        
        mSmsObserverShareObject = new SmsObserverShareObject(SMS_OBSERVER_SHARE_OBJECT, this);
        mSmsEventListenerList = new CopyOnWriteArrayList<ISmsEventListener>();

        registerReceiver();

    }/* onCreate */

    public void onUpgrade(int pOldVersion, int pNewVersion) {
    }/* onUpgrade */

    public void onDestroy() {
        close();
    }

    public ShareObject getShareObject() {
        return mSmsObserverShareObject;
    }/* getShareObject */

    public Object onBind(Object pParams) {
        return null;
    }/* onBind */

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }/* getDatabaseComponents */

    public void onStart(Object pParams) {

    }/* onStart */

    public boolean isStarted() {
        return true;
    }/* isStarted */

    /**
     * Register the broadcast receiver to intercept incoming SMS from the right port
     */
    protected void registerReceiver() {                
        // Start the broadcast receiver
        //Register generic SMS for each port different of the port defined in manifest
        boolean mGenericSmsRegistration = false;
        // Register specific SMS to be intercept (binary SMS) on the right port
        boolean mSpecificSmsRegistration = false;
        
        if (mSmsPort == null) {
            mGenericSmsRegistration = true;
        }
        
        if (mSmsPort != null) {
            IntentFilter filter = new IntentFilter(ACTION);
            filter.addAction(ACTION2);
            filter.addAction(ACTION3);
            
            for (int i = 0; i < mSmsPort.length; i++) {
                if (mSmsPort[i].equals("*")) {
                    mGenericSmsRegistration = true;                            
                } else {
                    filter.addDataAuthority("localhost", mSmsPort[i]);
                    mSpecificSmsRegistration = true;
                }
            }
            
            if (mSpecificSmsRegistration) {
                // For binary Sms intercept
                filter.addDataScheme("sms"); 
                mContext.registerReceiver(mBroadcastReceiver, filter, Manifest.permission.BROADCAST_SMS, null);
            }
        }
        
        if (mGenericSmsRegistration) {
            IntentFilter filter = new IntentFilter(ACTION);
            filter.addAction(ACTION2);
            filter.addAction(ACTION3);
            mContext.registerReceiver(mBroadcastReceiver, filter, Manifest.permission.BROADCAST_SMS, null);
        }

        mRegistered = true;
    }

    /**
     * Unregister the broadcast receiver
     */
    protected void unregisterReceiver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * Close the Sms observer
     */
    public void close() {
        unregisterReceiver();
    }



    /** Broadcast receiver for intent and broadcast */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, final Intent pIntent) {
            //SMS
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive - describeContents = " + pIntent.describeContents());
            }
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "action = " + pIntent.getAction());
            }
            
            mSmsBodyNb = 0;
            if (pIntent.getAction().equalsIgnoreCase(ACTION)
                    || pIntent.getAction().equalsIgnoreCase(ACTION2)
                    || pIntent.getAction().equalsIgnoreCase(ACTION3)) {
                
                Thread smsThread = new Thread() {
                    public void run() {
                        manageSms(pIntent);
                    }
                };
                smsThread.start();
            }
        }
        
        private void manageSms(Intent pIntent) {
            int iSmsBodyNbDeleted = 0;

            // Retrieve SMS message from the broadcast
            Bundle bundle = pIntent.getExtras();
            SmsMessage[] msgs = null;
            if (bundle != null) {
                // ---retrieve the SMS message received---
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                
                mSmsBody = new String[pdus.length];
                
                for (int i = 0; i < msgs.length; i++) {
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "SMS data = " + BUtils.bytesToHexaRaw((byte[]) pdus[i]));
                    }
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "message body = " + msgs[i].getMessageBody());
                    }
                    
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "user data = " + BUtils.bytesToHexaRaw(msgs[i].getUserData()));
                    }

                    
                    for (ISmsEventListener smsEventListener : mSmsEventListenerList) {
                        if (smsEventListener.handleSms(msgs[i])) {
                            abortBroadcast();
                            mSmsBody[mSmsBodyNb] = msgs[i].getMessageBody();
                            mSmsBodyNb++;
                            break;
                        }
                    }
                }
                
                int retries = 0;
                /*
                 * Retry deletion 5 times if necessary
                 */
                while ( retries < 5 && iSmsBodyNbDeleted < mSmsBodyNb) {
                    iSmsBodyNbDeleted = deleteSMS();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Nothing to do
                    }
                    retries++;
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "Launch deleteSMS retry "+retries+" sms is in inbox now");
                    }
                    iSmsBodyNbDeleted += deleteSMS();
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "delete item number = " + iSmsBodyNbDeleted);
                    }
                }
            }
        }
        
        private int deleteSMS() {
            int iSmsBodyNbDeleted = 0;
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "deleteSMS");
            }
            for (int i = 0; i < mSmsBodyNb; i++ ) {
                Cursor c = mContext.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, "read=0", null, "date DESC");
                if (c != null && c.moveToFirst()) {
                    do {
                        String body = c.getString(1);
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "unread SMS with body : " + body);
                        }
                        if ( (body != null && mSmsBody[i] != null && body.equals(mSmsBody[i])) || (body == null && mSmsBody[i] == null) ) {
                            if (AppConfig.DEBUG) {
                                Log.v("VODAFONEBACKUP_SRV", TAG + "try to delete unread SMS with body : " + body);
                            }

                            long threadId = c.getLong(0);
                            c.close();
                            int iSmsBodyNb = mContext.getContentResolver().delete(ContentUris.withAppendedId(SMS_URI, threadId), null, null);
                            iSmsBodyNbDeleted += iSmsBodyNb;
                            if (AppConfig.DEBUG) {
                                Log.v("VODAFONEBACKUP_SRV", TAG + "deleteSMS ; nbDeleted = " + iSmsBodyNb);
                            }
                            break;
                        }
                    } while (c.moveToNext());
                }
            }
            return iSmsBodyNbDeleted;
        }
    };

    /**
     * Observer on SMS event
     */
    public interface ISmsEventListener {
        boolean handleSms(SmsMessage smsMessage);

    }

}
