/*
 * Runs a SIM import on a background thread and reports its progress to the rest of the app as
 * broadcasts. onCreate stores the service context, and onStart marks the component started,
 * registers a receiver for the start and close actions, then launches a first import. After that,
 * each start action launches another import thread, and each close action cancels and closes the
 * current import. Each import thread creates a SimImport with this object as its listener and runs
 * the query, count, import and end steps in order. The listener callbacks turn each import event
 * into an intent sent through the stored context.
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
import com.dalvato.tools.BImportAbstract;

import java.util.List;
import java.util.Map;

/**
 * This class starts the SIM import on a background thread.
 * The import is started when the action "action.importstart" is received
 * and closed when the action "action.importclose" is received.
 */
public class SimManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener {

    /**
     * Both action strings are built from this prefix, so the start and close intents stay separate
     * from other components' actions.
     */
    public static final String PREFIX = "com.dalvato.vodafoneaddressbookbackup.SimManager.";
    public static final String NAME = "SimManager";
    private static final String TAG = NAME + " - ";
    public static final String ACTION_IMPORT_START = PREFIX + "action.importstart";
    public static final String ACTION_IMPORT_STOP = PREFIX + "action.importclose";
    private Context mContext;
    /**
     * Set by cancel() and cleared when each import thread starts; startImport reads it and skips
     * all import steps while it is set.
     */
    private boolean mCanceled = false;
    /**
     * Holds the import created by the most recent worker thread and is shared with it; it stays
     * null until the first thread runs, so cancel and close check for null.
     */
    private SimImport mSimImport = null;
    /**
     * Set true in open and returned by isStarted; nothing in this class sets it back to false.
     */
    private boolean mbStarted = false;
    /**
     * Guards unregisterBroadcast, because calling unregisterReceiver on a receiver that was never
     * registered throws IllegalArgumentException, for example when onDestroy runs before onStart.
     */
    private boolean mRegistered = false;


    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public ShareObject getShareObject() {
        return null;
    }

    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public boolean isStarted() {
        if(AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", NAME + " - isStarted mbStarted " +mbStarted);
        }
        return mbStarted;
    }

    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public Object onBind(final Object obj) {
        return null;
    }

    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public void onCreate(final IServiceManager serviceManager,
                         final ServiceParserConfig.TServiceParameters serviceParams, final Map shareObjects) {
       if(AppConfig.DEBUG) {
           Log.v("VODAFONEBACKUP_SRV", NAME +" - onCreate");
       }
       // Registering the receiver and sending every broadcast use this context, so onCreate must
       // run before onStart.
       mContext = (Context) serviceManager.getContext();
    }

    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public void onUpgrade(final int oldVersion, final int newVersion) {
    }

    /**
     * This registers the receiver for "action.importstart" and "action.importclose"
     */
    private void registerBroadcast()
    {
        if(AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", NAME + " - registerBroadcast()");
        }

        final IntentFilter intentFilterReceiver = new IntentFilter(ACTION_IMPORT_START);
        intentFilterReceiver.addAction(ACTION_IMPORT_STOP);

        // Because a permission is given, only senders holding AppConfig.PERMISSION_BROADCAST reach
        // this receiver, and the null handler makes onReceive run on the main thread.
        mContext.registerReceiver(mBroadcastReceiver, intentFilterReceiver, AppConfig.PERMISSION_BROADCAST, null);
        mRegistered = true;
    }

    /**
     * Unregister the receiver from all its related actions
     */
    private void unregisterBroadcast()
    {
        if(AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", NAME + " - unregisterBroadcast()");
        }
        if(mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public void onDestroy() {
        if(AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV",  NAME + " - onDestroy");
        }

        // The receiver is removed before closing, so a start action cannot launch a new import
        // while the current one is being cancelled.
        unregisterBroadcast();
        close();
    }

    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public void onStart(final Object obj) {
        if(AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", NAME + " - onStart");
        }

        // open registers the receiver first, then start launches an initial import without waiting
        // for a start broadcast.
        open();
        start();
    }

    /**
     * @see BAbstractServiceComponent
     */
    @Override
    public List getDatabaseComponents() {
        return null;
    }

    protected void open(){
        if(AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", NAME + " - open");
        }

        mbStarted = true;
        registerBroadcast();
    }


    protected void close(){
        if(AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", NAME + " - close");
        }

        // The cancel flag and the import's own cancel come before close, so a running import is
        // told to stop before its resources are released.
        cancel();
        if (mSimImport!=null) {
            mSimImport.close();
        }
    }

    /**
     * This method broadcasts action.importstart
     *
     * @param context the context used to send the broadcast
     */
    public static final void startSimCopy(final Context context)
    {
        // The intent carries no package, so delivery depends on the permission the receiver was
        // registered with; the sending app must hold AppConfig.PERMISSION_BROADCAST.
        Intent intent = new Intent(ACTION_IMPORT_START);
        context.sendBroadcast(intent);
    }

    /**
     * This method broadcasts action.importclose
     *
     * @param context the context used to send the broadcast
     */
    public static final void stopSimCopy(final Context context)
    {
        // Goes through the same receiver as the start action and leads to close(), which cancels
        // and closes the import but leaves the receiver registered.
        Intent intent = new Intent(ACTION_IMPORT_STOP);
        context.sendBroadcast(intent);
    }


    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Actions are compared case-insensitively; any other action is ignored.
            if (intent.getAction().equalsIgnoreCase(ACTION_IMPORT_START))
            {
                if(AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", NAME + " - onReceive(): action import start");
                }
                start();
            }
            else if (intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STOP))
            {
                if(AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", NAME +" - onReceive(): action import stop");
                }
                close();
            }
        }
    };


    private void start()
    {
        if(AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", NAME + " - startImport()");
        }
        // Each call creates a new thread and a new SimImport, so the blocking query and import
        // steps stay off the caller's thread, which for a broadcast is the main thread.
        final Thread t = new Thread()
        {
            @Override
            public void run()
            {
                mCanceled = false;
                // Inside the anonymous Thread, this would be the Thread itself, so getThis()
                // supplies the manager as the import's listener.
                mSimImport = new SimImport(mContext, getThis());
                startImport(mSimImport);
            }
        };

        t.start();
    }

    private SimManager getThis()
    {
        return this;
    }

    private void startImport(final BImportAbstract impBase)
    {
        // When the flag is set, none of the four steps run and no end broadcast is sent.
        if (!mCanceled)
        {
            try
            {
                // The steps run in a fixed order: query, then count, then import, then end. An
                // InterruptedException in any step skips the steps after it, including sendEnd,
                // and is only logged in debug builds.
                impBase.startQuery();
                impBase.sendCount();
                impBase.invokeImport();
                impBase.sendEnd();
            } catch (InterruptedException e)
            {
            	if(AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", NAME + " - startImport", e);
            	}
            }
        }
    }


    private void cancel()
    {
        // The flag is set first, so an import thread that has not reached startImport's check yet
        // skips the import.
        mCanceled = true;
        if (mSimImport != null)
        {
            mSimImport.cancel();
        }
    }


    /**
     * @see BImportAbstract.IImportListener
     */
    @Override
    public void sendCount(final int count)
    {
        // The total item count goes out before the import starts, so a receiver can size its
        // progress display.
        final Intent intent = new Intent(
                "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.sendcount");
        intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.sendcount", count);
        mContext.sendBroadcast(intent);
    }

    /**
     * @see BImportAbstract.IImportListener
     */
    @Override
    public void sendEnd()
    {
        final Intent intent = new Intent(
                "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.importend");
        mContext.sendBroadcast(intent);
    }

    /**
     * @see BImportAbstract.IImportListener
     */
    @Override
    public void sendEnd(final int result)
    {
        final Intent intent = new Intent(
                "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.importend");
        // The result is sent on the end action under the same extra key that sendCount uses.
        intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.sendcount", result);
        mContext.sendBroadcast(intent);
    }

    /**
     * @see BImportAbstract.IImportListener
     */
    @Override
    public void sendProgress(final int count)
    {
        final Intent intent = new Intent(
                "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.updateprogress");
        // always advances the progress by one step
        intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.updateprogress",
                1);
        mContext.sendBroadcast(intent);
    }

    /**
     * @see BImportAbstract.IImportListener
     */
    @Override
    public void sendItemName(final String name)
    {
        final Intent intent = new Intent(
                "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.updateitemname");
        intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.updateitemname", name);
        // Of the broadcasts in this class, only this one is limited to the app's own package, so
        // the item name does not reach other apps.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * @see BImportAbstract.IImportListener
     */
    @Override
    public void sendText(final int textId)
    {
        final Intent intent = new Intent(
                "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.updatetext");
        // The text is passed as an int id and not as a string, so the receiver resolves the text
        // itself.
        intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.updatetext", textId);
        mContext.sendBroadcast(intent);
    }


}
