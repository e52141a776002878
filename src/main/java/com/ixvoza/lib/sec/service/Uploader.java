/*
 * Performs one upload pass: it sends stored events to the server in batches and reacts to protocol
 * failures by scheduling retries, waiting for connectivity, resetting, or going to sleep. upload
 * first fetches remote configuration when LifecycleCache asks for it and prunes the database. It
 * then drains events ten at a time in three groups: per known user, old events with no user, and
 * the remaining events with no user. getData stores each fetched batch in mEvents, which the loops
 * then send and delete. A SecProtocolException aborts the whole pass, and the catch block maps it
 * to an action.
 */
package com.ixvoza.lib.sec.service;

import android.content.Context;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.network.ConfigRequest;
import com.ixvoza.lib.sec.network.ISecProtocol;
import com.ixvoza.lib.sec.network.SecEventRequest;
import com.ixvoza.lib.sec.network.SecProtocol;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.persistence.IDatabase;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.utils.ConnectivityHelper;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

import java.security.InvalidParameterException;

public final class Uploader implements IUploader
{

    // ==========================================
    // Private data
    // ==========================================

    private Context mContext;
    private ISecProtocol mSecProtocol;
    private LifecycleCache mLifecycleCache;
    private Identifiers mIdentifiers;
    /**
     * The current batch, shared between getData and the loop bodies; it is null once a query
     * returns nothing.
     */
    private PersistedEvent[] mEvents;

    // ==========================================
// Public methods
// ==========================================

    public Uploader(LifecycleCache lifecycleCache, Context context) {
        if (lifecycleCache == null) throw new InvalidParameterException("lifecycleCache must not be NULL");
        if (context == null) throw new InvalidParameterException("context must not be NULL");

        mLifecycleCache = lifecycleCache;
        mContext = context;
        // Identifiers are captured once here and reused for every config and event request this
        // instance makes.
        mIdentifiers = new Identifiers(
                TelephonyUtils.getDevice(mContext),
                lifecycleCache.getInstall(),
                TelephonyUtils.getSim(mContext),
                TelephonyUtils.getRoaming(mContext));
        mSecProtocol = new SecProtocol();
    }
    @Override
    public void upload(IDatabase database, Configuration configuration) {

        if (database == null) throw new InvalidParameterException("database must not be NULL");
        if (configuration == null) throw new InvalidParameterException("configuration must not be NULL");

        try {
            // This runs before housekeeping, so an exception here leaves the database untouched.
            checkRemoteConfiguration(configuration);
            LogUtils.i("SecLib is sending logs", configuration);
            database.houseKeeping();

            int numberOfEvents = 0;
            String[] users = database.getUsers();

            // For each user, batches are fetched and sent until getLogs returns null; a batch is
            // deleted only after sendEvents returns, so if sendEvents throws, those events stay
            // stored for a later pass.
            for (String user : users) {
                while (getData(database.getLogs(user, 10))) {
                    LogUtils.i("Sending [" + mEvents.length + "] events for user [" + user + "]");
                    sendEvents(user, mEvents, configuration);
                    database.deletePersistedEvents(mEvents);
                    numberOfEvents += mEvents.length;
                }
            }

            // Events without a user that are older than five days
            while (getData(database.getOldLogs(432000000L, 10))) {
                // The query used 432000000 ms, which is five days (5 × 86,400,000); these events
                // are sent under "Unknown", the same literal DatabaseHelper.setUser stores for a
                // null key.
                LogUtils.i("Sending [" + mEvents.length + "] events for unknown user");
                sendEvents("Unknown", mEvents, configuration);
                database.deletePersistedEvents(mEvents);
                numberOfEvents += mEvents.length;
            }

            //If there is a user set, also send events that don't have any
            while (getData(database.getLogs(null, 10))) {
                LogUtils.i("Sending [" + mEvents.length + "] new events");
                // Events stored with no user key are attributed to whichever user the cache holds
                // when they are sent.
                sendEvents(mLifecycleCache.getUser(), mEvents, configuration);
                database.deletePersistedEvents(mEvents);
                numberOfEvents += mEvents.length;
            }

            LogUtils.i("Total of [" + numberOfEvents + "] events sent", configuration);

        } catch (SecProtocolException exception) {

            // Every action keeps the unsent events in the database except the default case, which
            // deletes all of them.
            switch (exception.getAction()) {
                case WAIT_FOR_INTERNET:
                    LogUtils.i("Waiting for an Internet connection", configuration);
                    // Only the third argument differs from the mobile case below: true here and
                    // false there, with the roaming setting passed through in both.
                    LifecycleUtils.configureConnectivityReceiver(mContext, true, true, mLifecycleCache.isRoamingEnabled());
                    break;

                case WAIT_FOR_MOBILE_INTERNET:
                    LogUtils.i("Waiting for a Mobile Internet connection", configuration);
                    LifecycleUtils.configureConnectivityReceiver(mContext, true, false, mLifecycleCache.isRoamingEnabled());
                    break;

                case WAIT:
                    // Retry after a certain duration
                    long duration;
                    // A duration supplied by the server takes precedence; otherwise the cache's
                    // retry delay is used, so a server duration of 60000 sleeps and restarts the
                    // service after one minute.
                    if (exception.getDuration() != null) {
                        duration = exception.getDuration();
                    } else {
                        duration = mLifecycleCache.getRetryDelay();
                    }
                    // With -1 no retry is scheduled and no sleep state is set, and the events
                    // remain for a later pass.
                    if (duration != -1) {
                        LogUtils.i("Server is not able to process the logs at the moment, will sleep and resend after [" + duration + "ms]", configuration);
                        mLifecycleCache.setSleepState(duration, exception.getDescription());
                        LifecycleUtils.startServiceLater(mContext, duration);
                    } else {
                        LogUtils.i("Unable to send logs", configuration);
                        // Give up for now and keep events.
                    }
                    break;

                case RESET:
                    // Only the cache is reset here, and the database keeps its events.
                    mLifecycleCache.reset();
                    break;

                default:
                    LogUtils.i("SecLib going to sleep due to unexpected behaviour", configuration);
                    // Unrecognised actions discard every stored event before sleeping, unlike the
                    // WAIT case.
                    database.deleteAllLogs();
                    mLifecycleCache.setSleepState(exception.getDuration(), exception.getDescription());
            }
        }

    }

    public boolean getData(PersistedEvent[] events) {
        // Returns false only for null, which ends the caller's loop; the array is kept in mEvents
        // for the loop body.
        mEvents = events;
        return mEvents != null;
    }
    public void sendEvents(String user, PersistedEvent[] events, Configuration configuration) throws SecProtocolException {
        // The connectivity check comes first, so if it throws, the event count is not incremented;
        // the count is raised before the request, so it grows even if makeRequest throws.
        ConnectivityHelper.checkConnection(mContext, mLifecycleCache.isEnrichmentRequired(user), mLifecycleCache.isRoamingEnabled());
        mLifecycleCache.incrementEvents(events.length);
        mSecProtocol.makeRequest(
                mContext,
                new SecEventRequest(events, configuration, mIdentifiers, user, mLifecycleCache.getRegion()),
                mLifecycleCache.getUrl(user));
        // The retry delay is reset only after makeRequest returns without throwing.
        mLifecycleCache.resetRetryDelay();
    }
    public void checkRemoteConfiguration(Configuration configuration) throws SecProtocolException {
        // Returns immediately unless the cache reports that remote config is required.
        if (!mLifecycleCache.isRemoteConfigRequired()) return;
        // Enrichment is never required for the config request.
        ConnectivityHelper.checkConnection(mContext, false, mLifecycleCache.isRoamingEnabled());
        LogUtils.i("SecLib.blockingLogUpload() Remote configuration", configuration);
        // The config request goes to the environment URL from configuration, whereas events go to
        // mLifecycleCache.getUrl(user); the response is stored as the new remote config.
        mLifecycleCache.setRemoteConfig(
                mSecProtocol.makeRequest(
                        mContext, new ConfigRequest(configuration, mIdentifiers, mLifecycleCache.getUser(), mLifecycleCache.getRegion()),
                        configuration.getEnvironment().getUrl()));
    }

}
