/*
 * Holds process-wide state for the app: a navigation timer that sets mResumeState to true 2000 ms
 * after startNavigationTimer unless stopNavigationTimer cancels it first, and two contact-account
 * configurations that are parsed once and then reused. The main configuration is loaded in
 * onCreate; the excluded one only on its first getter call.
 */
package com.dalvato.widget;

import android.app.Application;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dalvato data application class
 * 
 */

public class ApplicationEx extends Application {
    private static final String TAG = "ApplicationEx - ";
    /**
     * Read when the timer task runs, not when it is scheduled, and passed to the log call in two
     * argument positions.
     */
    public static String smapiActualContext;
    public boolean mResumeState = false;
    private final long NAVIGATION_TIME_MAX = 2000;
    private Timer mNavigationActivityTimer = null;
    private TimerTask mNavigationActivityTask = null;
    private ContactAccountParserConfig mContactAccountConfig;
    private ContactAccountParserConfig mExcludedContactAccountConfig;

    /**
     * Each call replaces both fields, so stopNavigationTimer can cancel only the most recently
     * started timer and task.
     */
    public void startNavigationTimer() {
        mNavigationActivityTimer = new Timer();
        mNavigationActivityTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own background thread once NAVIGATION_TIME_MAX milliseconds
                // have passed.
                mResumeState = true;
                if (AppConfig.ENABLE_SMAPI) {
                    SmapiLog.createClientLog("client-minimized", smapiActualContext,
                            null, smapiActualContext, false, null);
                }
            }
        };
        mNavigationActivityTimer.schedule(mNavigationActivityTask, NAVIGATION_TIME_MAX);
    }

    public void stopNavigationTimer() {
        if (mNavigationActivityTask != null) {
            mNavigationActivityTask.cancel();
        }
        if (mNavigationActivityTimer != null) {
            mNavigationActivityTimer.cancel();
        }
        // Cleared even if no timer was ever started, so calling this alone resets the flag.
        mResumeState = false;
    }

    @Override
    public void onCreate() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate:");
        }

        // Parse contactAccount configuration
        mContactAccountConfig = new ContactAccountParserConfig();
        mContactAccountConfig.loadAndParse(this);
    }

    @Override
    public void onTerminate() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onTerminate:");
        }
    }

    public ContactAccountParserConfig getContactAccountParserConfig() {
        // Rebuilds and parses the configuration whenever the field is still null.
        if (mContactAccountConfig == null) {
            mContactAccountConfig = new ContactAccountParserConfig();
            mContactAccountConfig.loadAndParse(this);
        }
        return (mContactAccountConfig);
    }

    public ContactAccountParserConfig getExcludedContactAccountParserConfig() {
        if (mExcludedContactAccountConfig == null) {
            mExcludedContactAccountConfig = new ContactAccountParserConfig();
            // Parses the excluded_account XML resource rather than the default source used for the
            // main configuration.
            mExcludedContactAccountConfig.loadAndParse(this, R.xml.excluded_account);
        }
        return (mExcludedContactAccountConfig);
    }
}
