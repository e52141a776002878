/*
 * Front end of the event library: it gates, enriches and stores events, keeps the current user and
 * region in LifecycleCache, and schedules the upload service through LifecycleUtils. Events pass
 * through logEvent into DatabaseHelper, and blockingLogUpload hands that database and the
 * configuration to a lazily built Uploader. The database is opened on a background thread during
 * construction. blockingLogUpload does nothing until setConfiguration has run, while the other
 * methods pass mConfiguration to LogUtils even while it is still null.
 */
package com.ixvoza.lib.sec.service;

import android.content.Context;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.persistence.DatabaseHelper;
import com.ixvoza.lib.sec.persistence.IDatabase;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

public final class LogsManager implements ILogsManager
{

    // ==========================================
    // Private data
    // ==========================================

    private Context mContext;
    /**
     * The concrete DatabaseHelper, shared by logEvent and by every upload run.
     */
    private IDatabase mDatabase;
    private LifecycleCache mLifecycleCache;
    private Configuration mConfiguration;
    /**
     * Built by the first blockingLogUpload that passes all of its checks, then reused.
     */
    private IUploader mUploader;


    // ==========================================
    // Public methods
    // ==========================================

    public LogsManager(Context context)
    {
        mContext = context;
        mDatabase = new DatabaseHelper(context);
        mLifecycleCache = new LifecycleCache(context);
        // The thread only calls preSetup, so construction returns without waiting for the database
        // to be created or upgraded.
        new SetupDatabaseThread().start();
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public void setUser(String userType, String user) {
        LogUtils.i("SecLib.setUser() [" + userType + "][" + user + "]", mConfiguration);
        // The previous user must be read before mLifecycleCache.setUser replaces it, because that
        // is the value passed to the database.
        String oldUser = mLifecycleCache.getUser();
        boolean changed = mLifecycleCache.setUser(userType, user);

        // mDatabase.setUser is called only when the cache reports a real change, but the delayed
        // service start below, 300000 ms or five minutes, runs in either case.
        if (changed) {
            LogUtils.i("Change in user.  Archiving events for user[" + oldUser + "]", mConfiguration);
            mDatabase.setUser(oldUser);
        }
        //TODO: Why does this need to be delayed? He may do several set user calls in a row
        LifecycleUtils.startServiceLater(mContext, 300000L);
    }

    @Override
    public void setRegion(String region) {
        mLifecycleCache.setRegion(region);
    }

    @Override
    public void logoutUser() {
        LogUtils.i("SecLib.logoutUser()", mConfiguration);
        // The outgoing user is passed to mDatabase.setUser before logoutUser runs on the cache.
        mDatabase.setUser(mLifecycleCache.getUser());
        mLifecycleCache.logoutUser();
    }

    @Override
    public void logEvent(Event event)
    {
        // Checks run in order: a disabled user drops the event, then throttleEvent may drop it as
        // a duplicate, and only the remaining events are stored.
        if (! mLifecycleCache.isUserEnabled()) {
            LogUtils.i("SecLib.logEvent() Logging Disabled", mConfiguration);
        }
        else if (mLifecycleCache.throttleEvent(event)) {
            LogUtils.i("SecLib.logEvent() Deduplicating event", mConfiguration);
        }else
        {
            event.correlateUseCaseId(mLifecycleCache);
            // Connectivity info is attached when the event is logged, not when it is uploaded,
            // under the key "event-bearer".
            event.addPayload("event-bearer",TelephonyUtils.getConnectivityInfo(mContext));
            LogUtils.i("SecLib.logEvent() " + event, mConfiguration);
            mDatabase.logEvent(event);
            // Every stored event schedules the service 300000 ms, or five minutes, ahead.
            LifecycleUtils.startServiceLater(mContext, 300000L);
        }
    }
    @Override
    public void flush() {

        if (!mLifecycleCache.isUserEnabled()) {
            LogUtils.i("SecLib.flush() Logging Disabled", mConfiguration);
        } else {
            LogUtils.i("SecLib.flush()", mConfiguration);
            // Unlike the other paths, this starts the service without any delay.
            LifecycleUtils.startServiceNow(mContext);
        }
    }
    @Override
    public void setRoamingEnabled(boolean state) {
        LogUtils.i("SecLib.setRoamingEnabled() enabled[" + state + "]", mConfiguration);
        mLifecycleCache.setRoamingEnabled(state);
        // Only enabling roaming schedules a service run; disabling it just updates the cache.
        if (state) {
            //TODO: this is duplicated in setUser()
            LifecycleUtils.startServiceLater(mContext, 300000L);
        }
    }

    @Override
    public void setLogEnabled(boolean enabled) {
        LogUtils.i("SecLib.setLogEnabled() enabled[" + enabled + "]", mConfiguration);
        mLifecycleCache.setUserEnabled(enabled);
        if (enabled) {
            LifecycleUtils.startServiceLater(mContext, 300000L);
        }
    }
    @Override
    public void blockingLogUpload() {

        // Guards run in order: missing configuration, logging disabled, then a sleep state such as
        // the one Uploader sets through setSleepState after a failed upload.
        if (mConfiguration == null) {
            LogUtils.w("Not configured yet");
        } else if (!mLifecycleCache.isUserEnabled()) {
            LogUtils.i("SecLib.blockingLogUpload() Logging Disabled", mConfiguration);
        } else if (mLifecycleCache.isSleeping()) {
            LogUtils.i("SecLib.blockingLogUpload() SecLib is sleeping due to [" + mLifecycleCache.getSleepStateReason() + "]", mConfiguration);
        } else {
            if (mUploader == null) {
                // Uploader reads device, SIM and roaming identifiers once in its constructor, so
                // they stay fixed for the lifetime of this LogsManager.
                mUploader = new Uploader(mLifecycleCache, mContext);
            }
            mUploader.upload(mDatabase, mConfiguration);
        }
    }

    // ==========================================
    // Nested classes
    // ==========================================

    // Opens (and creates/upgrades) the database away from the calling thread.
    private class SetupDatabaseThread extends Thread
    {

        @Override
        public void run() {
            mDatabase.preSetup();
        }

    }

}
