/*
 * Turns the system's screen-off and screen-on broadcasts into sleep and awake callbacks for
 * listeners that other components register through the shared object. onCreate reads the
 * SleepDelay setting and builds the listener list and the share object. onStart registers the
 * broadcast receiver and onDestroy unregisters it, so onCreate must run first. Each broadcast is
 * handled on a fresh thread: screen-off queues a delayed handler message whose dispatch calls
 * sleep on every listener, and screen-on either cancels that pending message or, when none is
 * pending, calls awake on every listener.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenSaverManager extends BAbstractServiceComponent
{
    private static final String TAG = "ScreenSaverManager - ";

    public static final String SCREEN_SAVER_SHARE_OBJECT = "ScreenSaverShareObject";

    /**
     * Default sleep delay in seconds; while it stays 0, no sleep is ever scheduled unless the
     * SleepDelay parameter sets a positive value.
     */
    private static int SCREEN_SAVER_SHUTDOWN_DELAY = 0; 
    /**
     * Set by onStart and cleared by onDestroy; it only reports lifecycle state and is not checked
     * before broadcasts are handled.
     */
    private boolean mbStarted = false;
    private Context mContext;
    private ScreenSaverShareObject mScreenSaverShareObject;

    /**
     * Null until onCreate creates it, so a registration made before onCreate only logs an error,
     * and broadcasts received before then are ignored.
     */
    protected List<ScreenSaverEventListener> mScreenSaverEventListenerList = null;

    /**
     * Seconds to wait after screen-off before listeners get sleep; it is converted to milliseconds
     * when the message is posted.
     */
    private int mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this component and delivers sleep on that thread. dispatchMessage is overridden,
     * so every message, whatever its what value, calls sleep on all listeners; the receiver uses
     * what 1 both to post and to cancel.
     */
    private final Handler mHandler = new Handler() 
    {
        @Override public void dispatchMessage(Message msg) 
        {
            // Listeners are walked on the handler thread while register/unregister may change the
            // list from other threads; the copy-on-write list keeps each walk on a stable snapshot.
            if (mScreenSaverEventListenerList != null)
            {
                for(ScreenSaverEventListener aScreenSaverEventListener:mScreenSaverEventListenerList) 
                {
                    aScreenSaverEventListener.sleep();
                }
            }
        }
    };

    /**
     * Registered in onStart for the screen off and on actions only; each call hands its work to a
     * new thread.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("APPBKP_SRV", TAG
                        + "onReceive " + a_Intent.toString());
            }
            final Intent oIntent = a_Intent;

            // The work runs on a new thread for each broadcast, so onReceive returns at once.
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    // When no listener is registered, neither action is handled, and a sleep
                    // message posted earlier stays in the queue.
                    if(mScreenSaverEventListenerList != null && !mScreenSaverEventListenerList.isEmpty())
                    {
                        // SCREEN_OFF case
                        if(oIntent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF))
                        {
                            // A delay of 0 or less skips scheduling, so in that configuration
                            // listeners never receive sleep, although they still receive awake on
                            // screen-on.
                            if (mSleepDelay > 0)
                            {
                                if (AppConfig.DEBUG)
                                {
                                    Log.d("APPBKP_SRV", TAG
                                            + "onReceive ACTION_SCREEN_OFF postdelayMessage mSleepDelay " + mSleepDelay);
                                }
                                // Example: SleepDelay "30" gives 30 * 1000 = 30000 ms; if the
                                // screen comes back on within those 30 s, the message is removed
                                // before dispatch and no sleep is delivered.
                                mHandler.sendEmptyMessageDelayed(1, mSleepDelay * 1000);
                            }
                        }
                        // SCREEN_ON case
                        else if(oIntent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON))
                        {
                            // A pending message means sleep was never delivered, so cancelling it
                            // is enough and awake is not sent. Listeners get awake only after
                            // sleep has been dispatched, or when no sleep was scheduled at all.
                            if (mHandler.hasMessages(1))
                            {
                                if (AppConfig.VERBOSE)
                                {
                                    Log.d("APPBKP_SRV", TAG
                                            + "onReceive ACTION_SCREEN_ON removePendingMessage");
                                }
                                mHandler.removeMessages(1);
                            }
                            else
                            {
                                if (AppConfig.VERBOSE)
                                {
                                    Log.d("APPBKP_SRV", TAG
                                            + "onReceive ACTION_SCREEN_ON parse listener");
                                }
                                if (mScreenSaverEventListenerList != null)
                                {
                                    for(ScreenSaverEventListener aScreenSaverEventListener:mScreenSaverEventListenerList) 
                                    {
                                        if (AppConfig.VERBOSE)
                                        {
                                            Log.d("APPBKP_SRV", TAG
                                                    + "onReceive ACTION_SCREEN_ON invoke awake");
                                        }
                                        aScreenSaverEventListener.awake(); 
                                    }
                                }
                            }
                        }
                    }
                }
            };
            t.start();
        }
    };

    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
            Map a_ShareObjects)
    {
        if (AppConfig.VERBOSE)
        {
            Log.d("APPBKP_SRV", TAG
                    + "onCreate");
        }
        // getContext returns an Object, which is cast here; onStart and onDestroy use it to
        // register and unregister the receiver.
        mContext = (Context) a_ServiceManager.getContext();

        // A copy-on-write list lets receiver threads, the handler and registration calls use it
        // without extra locking.
        mScreenSaverEventListenerList = new CopyOnWriteArrayList<ScreenSaverEventListener>();

        // Wraps this component under the ScreenSaverShareObject name; other components register
        // their listeners through it.
        mScreenSaverShareObject = new ScreenSaverShareObject(SCREEN_SAVER_SHARE_OBJECT, this);

        // Get allowed delay
        mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;
        // SleepDelay is read as whole seconds. A missing value keeps the default of 0, and a
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of onCreate.
        String param = a_ConfigParams.get("SleepDelay");
        if (param != null) 
        {
            mSleepDelay = Integer.parseInt(param);
        }
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion)
    {
    }

    public void close()
    {
    }

    @Override
    public void onStart(Object a_BundleParams)
    {
        if (AppConfig.DEBUG)
        {
            Log.v("APPBKP_SRV", TAG
                    + "onStart");
        }
        // Marked as started before registration, even when mContext is null and no receiver gets
        // registered.
        mbStarted = true;
        // Register for screen off/on events
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        if(mContext != null)
        {
            // Screen on and off broadcasts reach only receivers registered at runtime like this
            // one, not receivers declared in a manifest.
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }
        else
        {
            Log.e("APPBKP_SRV", TAG
                    + "onStart mContext null");
        }
    }

    @Override
    public void onDestroy()
    {
        if (AppConfig.DEBUG)
        {
            Log.v("APPBKP_SRV", TAG
                    + "onDestroy");
        }
        if(mContext != null)
        {
            // Android throws IllegalArgumentException when a receiver that is not registered is
            // unregistered, so onDestroy expects onStart to have run.
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        else
        {
            Log.e("APPBKP_SRV", TAG
                    + "onDestroy mContext null");
        }
        mbStarted = false;
    }

    @Override
    public boolean isStarted()
    {
        return mbStarted;
    }

    @Override
    public ShareObject getShareObject()
    {
        return mScreenSaverShareObject;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public Object onBind(Object a_Intent)
    {
        return null;
    }

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------ 
    
    public interface ScreenSaverEventListener
    {
        /**
         * Called on the handler's thread once the screen has stayed off for the configured delay.
         */
        void sleep();
        /**
         * Called on a broadcast worker thread when the screen turns on and no sleep message was
         * pending.
         */
        void awake();
    }
    
    public interface IScreenSaverEventRegister
    {
        void registerScreenSaverEventListener(ScreenSaverEventListener a_EventListener);
        void unregisterScreenSaverEventListener(ScreenSaverEventListener a_EventListener);
    }
    
    /**
     * Registration entry point returned by getShareObject; it adds to and removes from the
     * enclosing component's listener list.
     */
    private class ScreenSaverShareObject extends ShareObject implements IScreenSaverEventRegister
    {
        public ScreenSaverShareObject(String name, Object object)
        {
            super(name, object);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void registerScreenSaverEventListener(ScreenSaverEventListener a_EventListener)
        {
            if(AppConfig.DEBUG)
            {
                Log.w("APPBKP_SRV", TAG
                        + "registerEventListener");
            }
            if(mScreenSaverEventListenerList != null)
            {
                if(a_EventListener != null)
                {
                    // Duplicates are not filtered, so a listener registered twice receives each
                    // callback twice.
                    if(!mScreenSaverEventListenerList.add(a_EventListener))
                    {
                        Log.e("APPBKP_SRV", TAG
                                + "registerEventListener FAILED to add event listener");
                    }
                }
                else
                {
                    Log.e("APPBKP_SRV", TAG
                            + "registerEventListener FAILED listener null");
                }
            }
            else
            {
                Log.e("APPBKP_SRV", TAG
                        + "setEventListener FAILED mBatteryEventListenerList null");
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void unregisterScreenSaverEventListener(ScreenSaverEventListener a_EventListener)
        {
            if(AppConfig.DEBUG)
            {
                Log.w("APPBKP_SRV", TAG
                        + "unregisterEventListener");
            }
            if(mScreenSaverEventListenerList != null)
            {
                if(a_EventListener != null)
                {
                    // remove drops only the first matching entry, so one call undoes one
                    // registration of a listener that was added twice.
                    if(!mScreenSaverEventListenerList.remove(a_EventListener))
                    {
                        Log.e("APPBKP_SRV", TAG
                                + "unregisterEventListener FAILED to remove event listener");
                    }
                }
                else
                {
                    // A null listener clears every registration instead of being treated as an
                    // error.
                    mScreenSaverEventListenerList.clear();
                }
            }
            else
            {
                Log.e("APPBKP_SRV", TAG
                        + "unregisterEventListener FAILED mBatteryEventListenerList null");
            }
        }
    }
}
