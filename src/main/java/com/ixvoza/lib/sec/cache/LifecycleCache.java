package com.ixvoza.lib.sec.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.Settings;
import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.utils.EventUtils;
import com.ixvoza.lib.sec.utils.JsonUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.SharedPreferencesUtils;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide access to the shared preferences used to store variables that need to be persisted. Encapsulating
 * this within the cache hides all of the {@link SharedPreferences} details.
 */
public final class LifecycleCache {

	/** The name of the file in the shared preferences */
	public static final String PREFS_FILE = "seclib_lifecycle";

	/** The key used to save the wakeup time */
	private static final String KEY_WAKEUP_TIME = "time";

	/** The reason for the sleep */
	private static final String KEY_SLEEP_REASON = "reason";

	/** Uploads and remote configuration downloads should be roaming enabled */
	private static final String KEY_ROAMING = "roaming";

	/** Logging is user initiated and enabled */
	private static final String KEY_STATE_USER = "state_user";

	/** The key used to save the number of milliseconds to sleep for until another submission can be submitted */
	private static final String KEY_RETRY_DELAY = "retry_delay";

	/** The start of the key to history of when the last successful logging events occurred */
	private static final String KEY_EVENT_THROTTLE = "event_throttle_";

	/** The key used to track when the current 'time frame' in which the number of events are being tracked began */
	private static final String KEY_FAILURE_TIMER = "failure_timer";

	/** The key used to track the number of events logged during the current 'time frame' */
	private static final String KEY_EVENT_COUNTER = "event_counter";

	/** The key used to track the number of exception events logged during the current 'time frame' */
	private static final String KEY_EXCEPTION_EVENT_COUNTER = "exception_event_counter";

	/** The key used to track the number of resets during the time frame */
	private static final String KEY_RESET_COUNTER = "exception_reset_counter";

	/** The unique install identifier that is created when it is first requested */
	private static final String KEY_INSTALL = "install";

	/** The submission URL to use for submitting events */
	private static final String KEY_SUBMIT_URL = "submit_url";

	/** The submission URL to use for submitting anonymous events */
	private static final String KEY_SUBMIT_ANONYMOUS_URL = "submit_anonymous_url";

	/** The registered user id for the current instance */
	private static final String KEY_USER = "user";

	/** Key to the use case names that store correlation ids */
	private static final String KEY_USE_CASE = "use_case_name_";

	/** The location where the last geo location was detected */
	private static final String KEY_REGION = "region";

	/** The URL relationship for submitting events */
	private static final String KEY_SUBMIT_EVENTS =
			"http://a42.ixvoza.com/rels/sec/submit-events";

	/** The URL relationship for submitting anonymous events */
	private static final String KEY_SUBMIT_EVENTS_ANNONYMOUSLY =
			"http://a42.ixvoza.com/rels/sec/submit-events-anonymously";

	/** The number of milliseconds to a single second */
	private static final long MILLISECONDS = 1000;

	/** The shared preferences file used by the service and the current application */
	private final SharedPreferences mSharedPreferences;

	/**
	 * Create a new instance backed by the shared preferences of the given context
	 * 
	 * @param context a context of an object that wants to use this class
	 */
	public LifecycleCache(final Context context) {
		if (context != null) {
			mSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		} else {
			throw new InvalidParameterException("context must not be NULL");
		}
	}
	/**
	 * Set the sleep state
	 * 
	 * @param delay the number of milliseconds from now until wakeup or null to clear the sleep time
	 * @param reason the reason for the sleep
	 */
	public void setSleepState(final Long delay, final String reason) {
		final Editor editor = mSharedPreferences.edit();

		if (delay == null) {
			// -1 is the stored marker for "not sleeping", and it is also the default isSleeping
			// reads when nothing is stored.
			editor.putLong(KEY_WAKEUP_TIME, -1);
		} else {
			editor.putLong(KEY_WAKEUP_TIME, delay + SystemTime.currentTimeMillis());
		}

		editor.putString(KEY_SLEEP_REASON, reason);

		SharedPreferencesUtils.apply(editor);
	}

	/**
	 * @return the reason that sleep was last used or "Reason not given" otherwise
	 */
	public String getSleepStateReason() {
		return mSharedPreferences.getString(KEY_SLEEP_REASON, "Reason not given");
	}

	/**
	 * @return true if the system is in a timed sleep state
	 */
	public boolean isSleeping() {

		boolean isAspleep = false;

		final long wakeupTime = mSharedPreferences.getLong(KEY_WAKEUP_TIME, -1);
		if (wakeupTime != -1) {

			// A wakeup time that has passed clears the sleep state as a side effect, so the reason
			// becomes "Sleep time over".
			if (wakeupTime < SystemTime.currentTimeMillis()) {
				setSleepState(null, "Sleep time over");
			} else {
				LogUtils.i("LifecycleCache.isSleeping() Wake at [" + wakeupTime
						+ "] or in [" + (wakeupTime - SystemTime.currentTimeMillis()) + "ms]");
				isAspleep = true;
			}
		}

		return isAspleep;
	}

	/**
	 * Set whether roaming is enabled
	 * 
	 * @param enable true if it can roam
	 */
	public void setRoamingEnabled(final boolean enable) {
		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().putBoolean(KEY_ROAMING, enable));
	}

	/**
	 * @return true if the cache is allowed to roam to download and upload content
	 */
	public boolean isRoamingEnabled() {
		return mSharedPreferences.getBoolean(KEY_ROAMING, true);
	}

	/**
	 * Set the geo location of the device
	 * 
	 * @param region the geo location
	 */
	public void setRegion(final String region) {
		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().putString(KEY_REGION, region));
	}

	/**
	 * @return the region of the device
	 */
	public String getRegion() {
		return mSharedPreferences.getString(KEY_REGION, "XX");
	}

	/**
	 * Enable user logging
	 * 
	 * @param enable true if user logging is enabled
	 */
	public void setUserEnabled(final boolean enable) {
		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().putBoolean(KEY_STATE_USER, enable));
	}

	/**
	 * @return true if user logging is enabled
	 */
	public boolean isUserEnabled() {
		return mSharedPreferences.getBoolean(KEY_STATE_USER, true);
	}

	/**
	 * Determine whether a new event can be logged or an exception should be thrown
	 * 
	 * @param numberOfEvents the number of events about to be submitted
	 * @throws SecProtocolException when the amount of events stored on the device has exceeded the maximum
	 *             number that can be sent in a given period of time
	 */
	public void incrementEvents(final long numberOfEvents) throws SecProtocolException {
		resetTimer();

		// The counter is stored only when the limit is not exceeded, so a rejected batch leaves it
		// unchanged. For example, a stored 2995 plus 10 gives 3005, which is over 3000 and throws
		// without writing.
		final long numEvents = mSharedPreferences.getLong(KEY_EVENT_COUNTER, 0) + numberOfEvents;
		if (numEvents > Settings.MAX_NUMBER_OF_EVENTS) {
			throw new SecProtocolException(SecProtocolException.Action.SLEEP,
					getTimeRemaining(), "Exceeded the maximum number of events permitted");
		}

		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().putLong(KEY_EVENT_COUNTER, numEvents));
	}

	/**
	 * Determine whether a new event can be logged or an exception should be thrown when an exception is
	 * being submitted
	 * 
	 * @throws SecProtocolException when the amount or exceptions has exceeded the maximum number
	 *             that can be sent in a given period of time
	 */
	public void incrementExceptions() throws SecProtocolException {

		resetTimer();

		final long numExceptions = mSharedPreferences.getLong(KEY_EXCEPTION_EVENT_COUNTER, 0) + 1;
		if (numExceptions > Settings.MAX_NUMBER_OF_EXCEPTIONS) {
			throw new SecProtocolException(SecProtocolException.Action.SLEEP,
					getTimeRemaining(), "Exceeded the maximum number of exceptions permitted");
		}

		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().putLong(KEY_EXCEPTION_EVENT_COUNTER, numExceptions));
	}

	/**
	 * Determine whether a new event can be logged or an exception should be thrown when a reset is being
	 * requested.
	 * 
	 * @throws SecProtocolException when the amount or resets has exceeded the maximum number that
	 *             can be sent in a given period of time
	 */
	public void incrementResets() throws SecProtocolException {

		resetTimer();

		final long numResets = mSharedPreferences.getLong(KEY_RESET_COUNTER, 0) + 1;
		if (numResets > Settings.MAX_NUMBER_OF_RESETS) {
			throw new SecProtocolException(SecProtocolException.Action.SLEEP,
					getTimeRemaining(), "Exceeded the maximum number of resets permitted");
		}

		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().putLong(KEY_RESET_COUNTER, numResets));
	}

	/**
	 * Get the current retry delay time in milliseconds to wait before trying to resend events and
	 * double the stored delay for the next attempt
	 * 
	 * @return the number of milliseconds to wait for before processing the queue again
	 */
	public long getRetryDelay() {
		// This returns the current delay and stores double it for the next call: 1h, then 2h, then
		// 4h. It keeps growing with no upper bound until resetRetryDelay removes the key.
		final long delay = mSharedPreferences.getLong(KEY_RETRY_DELAY, Settings.MIN_RETRY_DELAY);
		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().putLong(KEY_RETRY_DELAY, delay * 2));
		return delay;
	}

	/**
	 * Reset the retry delay to the default - this should normally be called after a sucessfull HTTP server
	 * request has been made.
	 */
	public void resetRetryDelay() {
		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().remove(KEY_RETRY_DELAY));
	}

	/**
	 * Determine whether this event has already been logged within the last period defined in the event.
	 * 
	 * @param event the event to evaluate
	 * @return true if the event cannot be logged due to duplication
	 */
	public boolean throttleEvent(final Event event) {

		boolean throttled = false;

		// Check our configuration, do we want this duplicated
		final String duplicationKey = event.getDuplicationKey();
		if (duplicationKey != null) {
			// Protect from duplication and see if this error is repeating

			final long current = SystemTime.currentTimeMillis();
			// The stored value is the time when the blackout ends, not the time the key was last
			// seen. An unseen key defaults to 0, so it is never throttled.
			final long blackoutTime = mSharedPreferences.getLong(KEY_EVENT_THROTTLE + duplicationKey, 0);

			// Only an event that gets through moves the end time forward, so repeats inside the
			// blackout do not extend it.
			if (current >= blackoutTime) {
				// The period has passed and we are now in a non-blackout period
				SharedPreferencesUtils.apply(mSharedPreferences
						.edit().putLong(KEY_EVENT_THROTTLE + duplicationKey,
								SystemTime.currentTimeMillis() + event.getRepeatPeriod()));
			} else {
				// We are still inside the blackout period
				throttled = true;
			}
		}

		return throttled;
	}

	/**
	 * Generate a use case id based on the name of the use case requested - if a new id is requested
	 * then create one based on the current transaction id
	 * 
	 * @param useCaseName the name of the use case for this event - used to correlate multiple log
	 *            messages across requests
	 * @param startNew true if a new correlation id should be created
	 * @param traceTransactionId the transaction id of the request that's correlation id is being returned
	 * @return returns the use case id associated with this event or null if no use case name is given
	 */
	public String getUseCaseId(final String useCaseName, final boolean startNew, final String traceTransactionId) {
		final String transactionId;

		// The transaction id is checked first, so a null id throws even when there is no use case
		// name.
		if (traceTransactionId != null) {
			if (useCaseName != null) {
				if (startNew) {
					transactionId = traceTransactionId;
				} else {
					// Without startNew, the stored id for this name is reused, or this
					// transaction's id if none is stored. Either way it is written back, so later
					// events follow the same chain.
					transactionId = mSharedPreferences.getString(KEY_USE_CASE + useCaseName, traceTransactionId);
				}

				SharedPreferencesUtils.apply(mSharedPreferences
						.edit().putString(KEY_USE_CASE + useCaseName, transactionId));
			} else {
				transactionId = null;
			}
		} else {
			throw new InvalidParameterException("traceTransactionId must not be NULL");
		}

		return transactionId;
	}

	/**
	 * Set the logged in user so that subsquent events are logged as the transaction user
	 * 
	 * @param type the type of sec identifier
	 * @param value the user id to use for the event
	 * @return true if the user has changed
	 */
	public boolean setUser(final String type, final String value) {

		final boolean changed;

		if ((type != null) && !type.trim().equals("")) {
			if ((value != null) && !value.replace(":", "").replace(",", "").trim().equals("")) {

				// ':' and ',' are removed because the stored value uses them as separators, in the
				// form "type:id,type:id".
				final String safeType = type.replace(":", "").replace(",", "");
				final String safeUserId = value.replace(":", "").replace(",", "");

				final String previousMap = mSharedPreferences.getString(KEY_USER, null);
				if (previousMap == null) {
					// The very first user stored is not reported as changed.
					changed = false;
					// No previous users so store this one
					SharedPreferencesUtils.apply(mSharedPreferences
							.edit().putString(KEY_USER, safeType + ":" + safeUserId));

				} else {
					// Read our current map
					final Map<String, String> map = new HashMap<String, String>();
					final String[] entries = previousMap.split(",");
					for (String entry : entries) {
						final String[] keyval = entry.split(":");
						// Assumes every entry holds "key:value"; an entry without ':' would make
						// keyval[1] go out of range.
						map.put(keyval[0], keyval[1]);
					}

					// Map the type to the new user id and return any changed if the id is different now
					if (map.containsKey(safeType) && !(map.get(safeType).equals(safeUserId))) {
						changed = true;
						// Does not match so replace the existing
						SharedPreferencesUtils.apply(mSharedPreferences
								.edit().putString(KEY_USER, safeType + ":" + safeUserId));

					} else {
						changed = false;
						map.put(safeType, safeUserId);

						// Create a string representation of the mapping of all user ids
						final StringBuilder all = new StringBuilder();
						for (String key : map.keySet()) {
							if (all.length() != 0) {
								all.append(",");
							}

							all.append(key);
							all.append(":");
							all.append(map.get(key));
						}

						// Store the set
						SharedPreferencesUtils.apply(mSharedPreferences
								.edit().putString(KEY_USER, all.toString()));
					}
				}
			} else {
				changed = false;
			}
		} else {
			changed  = false;
		}

		return changed;
	}

	/**
	 * Remove the cached 'user' information so that no additional information can be tracked for this
	 * individual on the device unless a non null logged in user is logged
	 */
	public void logoutUser() {
		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().remove(KEY_USER));
	}

	/**
	 * Gets the current logged in user associated to this device or null if no user has yet been set for
	 * this install.
	 * 
	 * @return the current user or null
	 */
	public String getUser() {
		return mSharedPreferences.getString(KEY_USER, null);
	}

	/**
	 * If the current 'time frame' has run out, start a new one and reset the event, exception and reset
	 * counters.
	 */
	private void resetTimer() {
		// With no stored timer the default is -1, so -1 + TIME_FRAME is in the past and the first
		// call starts a window. The three counters are cleared together so they always share one
		// window.
		if (mSharedPreferences.getLong(KEY_FAILURE_TIMER, -1) + Settings.TIME_FRAME < SystemTime.currentTimeMillis()) {
			// Our tracking timer has run out so set a new one and reset our failure count
			final Editor editor = mSharedPreferences.edit();
			editor.remove(KEY_EVENT_COUNTER);
			editor.remove(KEY_EXCEPTION_EVENT_COUNTER);
			editor.remove(KEY_RESET_COUNTER);
			editor.putLong(KEY_FAILURE_TIMER, SystemTime.currentTimeMillis());
			SharedPreferencesUtils.apply(editor);
		}
	}

	/**
	 * The amount of time before increasing the number of events or exceptions is allowed
	 * 
	 * @return the number of milliseconds before the next period begins
	 */
	private long getTimeRemaining() {
		// This uses a default of 0 rather than -1, but resetTimer always runs first and stores a
		// timer. Math.max stops the value going negative if the window ends during the call.
		return Math.max(0,
				(mSharedPreferences.getLong(KEY_FAILURE_TIMER, 0) + Settings.TIME_FRAME)
				- SystemTime.currentTimeMillis());
	}

	/**
	 * Get the unique installation's identifier
	 * 
	 * @return a unique install identifier used to track this install
	 */
	public String getInstall() {
		// The id is created lazily on the first request and kept after that. Two callers racing
		// here could each make a different id.
		String configInstall = mSharedPreferences.getString(KEY_INSTALL, null);
		if (configInstall == null) {
			configInstall = EventUtils.generateCorrelationId();
			SharedPreferencesUtils.apply(mSharedPreferences
					.edit().putString(KEY_INSTALL, configInstall));
		}
		return configInstall;
	}

	/**
	 * Determine whether the remote configuration needs to be downloaded
	 * 
	 * @return true if either submission URL is missing
	 */
	public boolean isRemoteConfigRequired() {
		return !mSharedPreferences.contains(KEY_SUBMIT_URL)
				|| !mSharedPreferences.contains(KEY_SUBMIT_ANONYMOUS_URL);
	}

	/**
	 * Save the configuration as part of the remote configuration for the current user
	 * 
	 * @param response the http response that was received
	 * @throws SecProtocolException if the response is invalid or could not be parsed
	 */
	public void setRemoteConfig(final Response response) throws SecProtocolException {

		// The reset counter is increased before the response is checked, so even a null or invalid
		// response counts toward the reset limit.
		incrementResets();

		if (response == null) {
			throw new SecProtocolException(
					SecProtocolException.Action.SLEEP, 24 * 60 * 60 * MILLISECONDS,
					"Expected configuration content at ["
					+ SystemTime.currentTimeMillis() + "]");
		}

		if (response.getAllHeaders() == null) {
			throw new SecProtocolException(
					SecProtocolException.Action.SLEEP, 24 * 60 * 60 * MILLISECONDS,
					"Expected configuration headers at ["
					+ SystemTime.currentTimeMillis() + "]");
		}

		// Check the headers for the value of Cache-Control max-age
		long max_age = 24 * 60 * 60 * MILLISECONDS;
		for (Header header : response.getAllHeaders()) {
			if ((header != null) && header.getName().equals("Cache-Control")) {
				// Parse the cache control contents
				final HeaderElement[] elements = header.getElements();
				for (HeaderElement element : elements) {
					if (element.getName().equals("max-age")) {
						try {
							// max-age is given in seconds; "max-age=3600" gives 3,600,000 ms. A
							// non-numeric value keeps the one-day default.
							max_age = (Long.parseLong(element.getValue()) * MILLISECONDS);
						} catch (NumberFormatException nfe) {
							LogUtils.w("Invalid max-age [" + element.getValue() + "]");
						}
					}
				}
			}
		}

		try {
			// Now parse the content to get the new URLs
			final JSONObject object = JsonUtils.entityToJsonObject(response.getEntity());
			if (object != null) {
				final JSONObject links = object.getJSONObject("links");

				final String submitEventsUrl = JsonUtils.getHref(links, KEY_SUBMIT_EVENTS);
				final String submitEventsAnonymouslyUrl = JsonUtils.getHref(links, KEY_SUBMIT_EVENTS_ANNONYMOUSLY);

				// It is enough for one URL to be present. The missing one is stored as null, and
				// isRemoteConfigRequired then reports the key as absent.
				if ((submitEventsUrl == null) && (submitEventsAnonymouslyUrl == null)) {
					throw new SecProtocolException(
							SecProtocolException.Action.SLEEP, max_age,
							"No remote configuraiton URLs provided at ["
									+ SystemTime.currentTimeMillis() + "]");
				} else {
					final Editor editor = mSharedPreferences.edit();
					editor.putString(KEY_SUBMIT_URL, submitEventsUrl);
					editor.putString(KEY_SUBMIT_ANONYMOUS_URL, submitEventsAnonymouslyUrl);
					SharedPreferencesUtils.apply(editor);

					LogUtils.i("New configuration URLs set as submitEvents[" + submitEventsUrl
							+ "] and submitEventsAnonymously[" + submitEventsAnonymouslyUrl + "]");
				}
			} else {
				throw new SecProtocolException(
						SecProtocolException.Action.SLEEP, max_age,
						"Expected a configuration at ["
						+ SystemTime.currentTimeMillis() + "]");
			}

		} catch (JSONException e) {
			LogUtils.e("JSONException while setting remote configuration", e);
			throw new SecProtocolException(
					SecProtocolException.Action.SLEEP, max_age,
					"JSONException while setting remote configuraiton at ["
							+ SystemTime.currentTimeMillis() + "]");
		}
	}

	/**
	 * Reset the existing content so that new content must be downloaded
	 */
	public void reset() {
		SharedPreferencesUtils.apply(mSharedPreferences
				.edit().remove(KEY_SUBMIT_ANONYMOUS_URL).remove(KEY_SUBMIT_URL));
	}

	/**
	 * Get the URL that should be used for this configuration and user profile
	 * 
	 * @param user the user or null if logging should be done anonymously
	 * @return the endpoint to call
	 * @throws SecProtocolException if no configuration file has been downloaded
	 */
	public String getUrl(final String user) throws SecProtocolException {

		final String submitUrl = mSharedPreferences.getString(KEY_SUBMIT_URL, null);
		final String submitAnnonymousUrl = mSharedPreferences.getString(KEY_SUBMIT_ANONYMOUS_URL, null);

		// Determine the correct endpoint
		final String url;
		// Identified users fall back to the anonymous URL. Anonymous users get no fallback, and
		// WAIT is raised with -1 instead of SLEEP.
		if ((submitUrl != null) || (submitAnnonymousUrl != null)) {
			if (user != null) {
				if (submitUrl != null) {
					url = submitUrl;
				} else {
					url = submitAnnonymousUrl;
				}
			} else {
				if (submitAnnonymousUrl != null) {
					url = submitAnnonymousUrl;
				} else {
					// If we can't post annonymously then we need to wait
					throw new SecProtocolException(
							SecProtocolException.Action.WAIT, -1,
							"Annonymous upload disabled at ["
									+ SystemTime.currentTimeMillis() + "]");
				}
			}
		} else {
			// We have absolutely no capabilities
			throw new SecProtocolException(
					SecProtocolException.Action.SLEEP, 24 * 60 * 60 * MILLISECONDS,
					"Sleeping due to missing configuration at ["
							+ SystemTime.currentTimeMillis() + "]");
		}

		return url;
	}

	/**
	 * Determine whether enrichment is required - this is true when there is no user or no submission URL
	 * for identified users is configured.
	 * 
	 * @param user the user or null
	 * @return true if enrichment is required
	 */
	public boolean isEnrichmentRequired(final String user) {
		// A stored but blank submit URL counts as missing.
		return ((user == null)
				|| !mSharedPreferences.contains(KEY_SUBMIT_URL)
				|| mSharedPreferences.getString(KEY_SUBMIT_URL, "").trim().equals(""));
	}
}
