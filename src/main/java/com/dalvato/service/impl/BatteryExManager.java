package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

/**
 * Battery Extented manager.
 */
public class BatteryExManager extends BAbstractServiceComponent {

    public static final String BATTERY_EX_SHARE_OBJECT = "BatteryExShareObject";

    private static final String TAG = "BatteryExManager - ";
    
    /*
     * Battery Level Below which is declare the battery Level bad 
     */
    private static final int RATIO_BATTERY_LIMIT_LOW = 25; 
    
    /*
     * Battery Level Above which is declare the battery Level good 
     */
    private static final int RATIO_BATTERY_LIMIT_HIGH = 35;    

    /*
     * Intent extra for maximum level of battery
     */
    private static final String EXTRA_SCALE = "scale";

    /*
     * Intent extra for current level of battery
     */
    private static final String EXTRA_LEVEL = "level";
    
    /*
     * Intent extra for battery plugged or not
     */
    private static final String EXTRA_PLUGGED = "plugged";


    private Context mContext;

    private boolean mbStarted = false;

    private final IntentFilter mIntentFilterBatteryChanged = new IntentFilter(
        Intent.ACTION_BATTERY_CHANGED);

    private BatteryExShareObject mBatteryExShareObject;

    private List<BatteryEventListener> mBatteryEventListenerList = null;

    private int miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
    private int miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;

    private static boolean mbBadLevel = false;


    public interface IBatteryExEventRegister {
        public void registerBatteryEventListener(BatteryEventListener batteryEventListener);
        public void unregisterBatteryEventListener(BatteryEventListener batteryEventListener);
    }

    private class BatteryExShareObject extends ShareObject implements IBatteryExEventRegister {

        public BatteryExShareObject(String pName, Object pObject) {
            super(pName, pObject);
        }

        public void registerBatteryEventListener(
            BatteryEventListener a_BatteryEventListener) {

            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "registerEventListener");
            }

            if (mBatteryEventListenerList != null) {
                if (a_BatteryEventListener != null) {
                    boolean bAddOK = mBatteryEventListenerList.add(a_BatteryEventListener);
                    if (!bAddOK) {
                        Log.e("VODAFONEBACKUP_SRV", TAG
                            + "registerEventListener FAILED to add event listener");
                    }
                } else {
                    Log.e("VODAFONEBACKUP_SRV", TAG + "registerEventListener FAILED listener null");
                }
            } else {
                Log.e("VODAFONEBACKUP_SRV", TAG
                    + "setEventListener FAILED mBatteryEventListenerList null");
            }

        }

        public void unregisterBatteryEventListener(
            BatteryEventListener a_BatteryEventListener) {

            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "unregisterEventListener");
            }

            if (mBatteryEventListenerList != null) {
                if (a_BatteryEventListener != null) {
                    boolean bRemoveOK = mBatteryEventListenerList.remove(a_BatteryEventListener);
                    if (!bRemoveOK) {
                        Log.e("VODAFONEBACKUP_SRV", TAG
                            + "unregisterEventListener FAILED to remove event listener");
                    }
                } else {
                    mBatteryEventListenerList.clear();
                }
            } else {
                Log.e(
                    "VODAFONEBACKUP_SRV",
                    TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
            }

        }

    }

    /**
     * Battery event listener.
     */
    public interface BatteryEventListener {

        /**
         * Notify the listener the battery level is good
         */
        public void batteryLevelGood();

        /**
         * Notify the listener the battery level is low
         */
        public void batteryLevelBad();

    }

    public void onCreate(IServiceManager pServiceManager,
        ServiceParserConfig.TServiceParameters pConfigParams, Map pShareObjects) {

        if (AppConfig.VERBOSE) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate");
        }

        mContext = (Context) pServiceManager.getContext();

        mBatteryEventListenerList = new CopyOnWriteArrayList<BatteryEventListener>();

        mBatteryExShareObject = new BatteryExShareObject(BATTERY_EX_SHARE_OBJECT, this);

        miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;

        String param = pConfigParams.get("LevelBad");

        if (param != null) {

            int levelBad = Integer.parseInt(param);

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate LevelBad from config " + levelBad);
            }

            if ((levelBad > 0) && (levelBad <= 100)) {
                miRatioBatteryLimitForAutoDisconnect = levelBad;
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG
                        + "onCreate miRatioBatteryLimitForAutoDisconnect "
                        + miRatioBatteryLimitForAutoDisconnect);
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "onCreate bad LevelBad from config ");
                }
            }
        }

        miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;

        param = pConfigParams.get("LevelGood");

        if (param != null) {

            int levelGood = Integer.parseInt(param);

            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG + "onCreate levelGood from config " + levelGood);
            }

            if (levelGood > miRatioBatteryLimitForAutoDisconnect) {
                miRatioBatteryLimitForAutoConnect = levelGood;
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP_SRV", TAG + "onCreate bad levelGood from config ");
                }
            }
        }

        // fall back to the default levels if the configured ones are inconsistent
        if (miRatioBatteryLimitForAutoConnect <= miRatioBatteryLimitForAutoDisconnect) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP_SRV", TAG
                    + "onCreate invalid value from config , then used default value");
            }
            miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
            miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;
        }

    }

    public void onUpgrade(int oldVersion, int newVersion) {
    }

    public void open() {


    }

    public void onStart(Object pBundle) {

        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "onStart");
        }

        mbStarted = true;

        if (mContext != null) {
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilterBatteryChanged);
        } else {
            Log.e("VODAFONEBACKUP_SRV", TAG + "onStart mContext null");
        }

        return;
    }

    public void onDestroy() {

        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "onDestroy");
        }
        if (mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } else {
            Log.e("VODAFONEBACKUP_SRV", TAG + "onDestroy mContext null");
        }


        mbStarted = false;

        return;
    }

    public boolean isStarted() {
        return mbStarted;
    }

    public ShareObject getShareObject() {
        return mBatteryExShareObject;
    }

    public static boolean isBatteryLevelBad() {
        return mbBadLevel;
    }

    public Object onBind(Object pParams) {
        return null;
    }

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, final Intent pIntent) {

            if (AppConfig.VERBOSE) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive " + pIntent.toString());
            }

            Thread t = new Thread() {
                public void run() {

                    if (pIntent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {

                        if (AppConfig.VERBOSE) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive " + pIntent.toString());
                        }

                        int iMaxBatLevel = pIntent.getExtras().getInt(EXTRA_SCALE);
                        int iBatLevel = pIntent.getExtras().getInt(EXTRA_LEVEL);

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG
                                + "onReceive ACTION_BATTERY_CHANGED battery level " + iBatLevel
                                + " iMaxBatLeval " + iMaxBatLevel);
                        }

                        int iRatioBatteryLimitForAutoDisconnect =
                            (miRatioBatteryLimitForAutoDisconnect * iMaxBatLevel) / 100;
                        int iRatioBatteryLimitForAutoConnect =
                            (miRatioBatteryLimitForAutoConnect * iMaxBatLevel) / 100;

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG
                                + "onReceive ACTION_BATTERY_CHANGED battery level limit "
                                + iRatioBatteryLimitForAutoDisconnect);
                        }

                        int iPlugStatus = pIntent.getExtras().getInt(EXTRA_PLUGGED);
                        switch (iPlugStatus) {
                            // not plugged
                            case 0: {
                                if (iBatLevel > iRatioBatteryLimitForAutoDisconnect) {
                                    if (iBatLevel > iRatioBatteryLimitForAutoConnect) {

                                        if (AppConfig.DEBUG) {
                                            Log.d("VODAFONEBACKUP_SRV", TAG
                                                + "onReceive ACTION_BATTERY_CHANGED batteryLevelGood ");
                                        }
                                        mbBadLevel = false;

                                        if (mBatteryEventListenerList != null) {
                                            for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
                                                aBatteryEventListener.batteryLevelGood();
                                            }
                                        }

                                    } else {

                                        if (AppConfig.DEBUG) {
                                            Log.d("VODAFONEBACKUP_SRV", TAG
                                                + "onReceive ACTION_BATTERY_CHANGED not completly Good ");
                                        }
                                        mbBadLevel = true;
                                    }
                                    
                                } else {
                                    
                                    if (AppConfig.DEBUG) {
                                        Log.d("VODAFONEBACKUP_SRV", TAG
                                            + "onReceive ACTION_BATTERY_CHANGED batteryLevelBad");
                                    }
                                    mbBadLevel = true;
                                    
                                    if (mBatteryEventListenerList != null) {
                                        for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
                                            aBatteryEventListener.batteryLevelBad();
                                        }
                                    }
                                }
                                break;
                            }

                            default:
                            // USB / AC plugged
                            {
                                if (AppConfig.DEBUG) {
                                    Log.w("VODAFONEBACKUP_SRV", TAG
                                        + "onReceive ACTION_BATTERY_CHANGED SUB/ AC plugged");
                                }

                                // battery level is good when we are plugged
                                mbBadLevel = false;

                                if (mBatteryEventListenerList != null) {
                                    for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
                                        aBatteryEventListener.batteryLevelGood();
                                    }
                                }

                                break;
                            }
                        }

                    }

                }
            };
            t.start();

        }

    };

}
