/*
 * Base broadcast receiver that decides whether a network connection may be used under policies
 * supplied by a subclass, and reports any refusal through displayUI. The connectivity and
 * telephony managers come either from the context constructor or from onCreate. canConnect() reads
 * the four policy methods and passes them to the checking overload. Wi-Fi is accepted at once. Any
 * other network is accepted only if mobile data is allowed, the network is connected, its type is
 * known, and roaming, low battery and the update policy do not block it.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Map;

/**
 * Base receiver that checks whether a network connection may be used.
 *
 */
public abstract class BServiceManager extends BroadcastReceiver {
    /**
     * Error codes handed to displayUI to say which check refused the connection.
     */
    protected static final int ERROR_NONETWORK = 0;
    protected static final int ERROR_ROAMING = 1;
    protected static final int ERROR_NOBATTERY = 2;
    protected static final int ERROR_UPDATE = 3;
    protected Context mContext;
    private static final String TAG = "BServiceManager - ";
    private ConnectivityManager mConnectivityManager;
    private TelephonyManager mTelephonyManager;
 
    /**
     * Leaves both managers null until onCreate runs; a canConnect before that reports
     * ERROR_NONETWORK and returns false.
     */
    public BServiceManager() {

    }

    /**
     * @param a_Context
     */
    public BServiceManager(Context a_Context) {
        // A null context is only logged, leaving the managers null, with the same result as the
        // no-argument constructor.
        if (null != a_Context) {
            this.mContext = a_Context;
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        } else {
            Log.e("VODAFONEBACKUP_SRV", TAG + "BServiceManager FAILED null parameter");
        }
    }

    public void onCreate(IServiceManager pServiceManager, ServiceParserConfig.TServiceParameters configParams, Map<String, ShareObject> a_ShareObjects) {
        // Replaces any managers set by the constructor with ones from the service manager's
        // context.
        this.mContext = (Context) pServiceManager.getContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void onDestroy() {

    }

    /**
     * Display a UI according to the error
     *
     * @param a_iError
     */
    abstract protected void displayUI(int a_iError);

    abstract protected boolean canConnectWhenWifiOff();

    abstract protected boolean canConnectWhileRoaming();

    abstract protected boolean canConnectWhenBatteryLow();

    abstract protected boolean canConnectWhileWaitingForUpdate();

    protected boolean canConnect() {
        // Asks the subclass for each policy at call time, so policy changes apply to the next
        // check.
        return canConnect(canConnectWhenWifiOff(), canConnectWhileRoaming(), canConnectWhenBatteryLow(), canConnectWhileWaitingForUpdate());
    }

    /**
     * @param a_UseDataConnectWhenWifiOff whether the data connection may be used when the WIFI is not available
     * @return if the network is available
     */
    protected boolean canConnect(boolean a_UseDataConnectWhenWifiOff, boolean a_DataWhileRoaming, boolean a_DataWithLowBattery,
            boolean a_canConnectWhileWaitingForUpdate) {
        // Starts false; only the Wi-Fi branch and the final branch after all checks pass set it to
        // true.
        boolean bCanConnect = false;
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect");
        }

        if (mConnectivityManager == null) {

            Log.e("VODAFONEBACKUP_SRV", TAG + "canConnect - No ConnectivityManager");
            displayUI(ERROR_NONETWORK);

        } else {
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            // No active network returns false without calling displayUI.
            if (netInfo == null) {
                Log.e("VODAFONEBACKUP_SRV", TAG + "canConnect - No ActiveNetworkInfo");
            } else {
                // Wi-Fi passes without checking the connected state, roaming, battery or the
                // update flag.
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect - NetWork on WIFI");
                    }
                    bCanConnect = true;
                } else if (!a_UseDataConnectWhenWifiOff) {
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect - No WIFI and no data connection");
                    }
                } else { // check if the data connection is available and we are not in roaming
                    if (!netInfo.isConnected()) {
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect - NetWork is unavailable");
                        }
                        displayUI(ERROR_NONETWORK);
                    } else {

                        int iNetworkType = mTelephonyManager.getNetworkType();
                        if (AppConfig.DEBUG) {
                            Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect - NetWork type " + iNetworkType);
                        }

                        // An unknown network type is only logged; the result stays false and no UI
                        // is shown.
                        if (iNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                            Log.e("VODAFONEBACKUP_SRV", TAG + "canConnect - NetWork type unavailable " + iNetworkType);
                        } else if (!a_DataWhileRoaming && mTelephonyManager != null && mTelephonyManager.isNetworkRoaming()) {
                            if (AppConfig.DEBUG) {
                                Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect - NetWork is roaming");
                            }
                            displayUI(ERROR_ROAMING);
                        } else if (!a_DataWithLowBattery && BatteryExManager.isBatteryLevelBad()) {
                            if (AppConfig.DEBUG) {
                                Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect - Battery is low");
                            }
                            displayUI(ERROR_NOBATTERY);
                        } else if (!a_canConnectWhileWaitingForUpdate) {
                            if (AppConfig.DEBUG) {
                                Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect - Wainting for update");
                            }
                            displayUI(ERROR_UPDATE);
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.v("VODAFONEBACKUP_SRV", TAG + "canConnect = true");
                            }
                            bCanConnect = true;
                        }
                    }
                }
            }
        }

        return bCanConnect;
    }

    /**
     * Always returns null.
     */
    public Object onBind(Intent arg0) {
        return null;
    }
}
