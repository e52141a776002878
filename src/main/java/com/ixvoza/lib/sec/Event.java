package com.ixvoza.lib.sec;

import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.utils.CloseUtils;
import com.ixvoza.lib.sec.utils.EventUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Contains a single event of activity recorded on the device
 *
 * <h1>Logging events</h1>
 * There are three types of events that can be logged:
 * <ol>
 * <li>Request - used to log network requests to capture the HTTP response code and duration of the request
 * <li>Client - used to log point-in-time client user-based activities such as the display of a screen
 * <li>Internal - used to report internal fault and error conditions
 * </ol>
 * 
 * <h1>Use case correlation</h1>
 * Events can be correlated based on a 'use case' name set with {@link #setUseCase(String, boolean)}.
 * 
 * <h1>Pooling</h1>
 * {@link Event} objects are pooled and reused - call {@link #recycle()} to return an event to the pool.
 */
public final class Event {

	/** Date format for the timestamp */
	private static final DateFormat ISO8601_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);

	/** The object pool of reusable events */
	private static Event mEventPool = null;

	/**
	 * Types of events that can be logged.
	 */
	public enum Type {

		/** The event is for user/client activity */
		CLIENT("client"),

		/** The event is for a network request (i.e. Http or Https) */
		REQUEST("request"),

		/** The event is for internal errors */
		INTERNAL("internal");

		/** The string name of the types content */
		private final String mName;

		/**
		 * Constructor
		 * 
		 * @param name the name to use to identify the type
		 */
		Type(final String name) {
			// The lowercase name is the value written to the "event-type" payload entry.
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/** The timestamp for when the event occurred */
	private long mTimestamp;

	/** The short human-readable summary of the content */
	private String mSummary;

	/** The map of content for the event to be logged */
	private Map<String, String> mPayload;

	/** The type of event to log */
	private Type mType;

	/** The key used to group events for duplication protection or null */
	private String mDuplicationKey;

	/** The period in milliseconds for which the event is protected from duplication */
	private long mRepeatPeriod;

	/**
	 * The use case name used for correlation across log messages or null to prevent correlation
	 */
	private String mUseCaseName;

	/** True if a new use case correlation id should be used */
	private boolean mStartNew;

	/** The transaction id for this event */
	private String mTraceTransactionId;

	/**
	 * Construct a new blank {@link Event}.
	 */
	private Event() {
		mPayload = new HashMap<String, String>();
		LogUtils.i("Create a new blank event");
	}

	/**
	 * Create a new {@link Event} for a client activity - it will be initialised with generic initial values that
	 * can be modified as needed.
	 * 
	 * @param action the action that was performed
	 * @param context the context in which the event occurred
	 * @param tags the short tags that are associated with the event
	 * @return an event to submit
	 */
	public static Event clientEvent(final String action, final String context, final String tags) {

		// The action is checked only after the pooled event has been taken and initialised, so a
		// null action throws and the event is never returned to the pool.
		final Event clientEvent = getPoolledEvent();
		clientEvent.init(Type.CLIENT);

		if (action != null) {
			EventUtils.add(clientEvent.getPayload(), "event-action", action);
		} else {
			throw new InvalidParameterException("action must not be NULL");
		}
		EventUtils.add(clientEvent.getPayload(), "event-context", context);
		EventUtils.add(clientEvent.getPayload(), "event-tags", tags);

		clientEvent.mSummary = "Action[" + action + "] Context[" + context + "] Tags[" + tags + "]";
		return clientEvent;
	}

	/**
	 * Create a new {@link Event} for a request activity - it will be initialised with generic initial values
	 * that can be modified as needed.
	 * 
	 * @param description the description of the entry to make it easier to locate and read
	 * @param traceDestination the destination system or component to which the request has been sent
	 * @param protocol the protocol used to make the request (i.e. Http, Https, Socket)
	 * @param url the URL used to make the request
	 * @param method the HTTP method used to make the request
	 * @param body the body sent as part of the request
	 * @return an event to submit
	 * @throws MalformedURLException if the url is invalid and cannot be parsed as a URL
	 */
	public static Event requestEvent(final String description, final String traceDestination,
			final String protocol, final String url, final String method, final String body)
			throws MalformedURLException {

		// All four null checks run after init, so a rejected call leaves the pooled slot empty and
		// the event unreturned.
		final Event event = getPoolledEvent();
		event.init(Type.REQUEST);

		if (traceDestination == null) {
			throw new InvalidParameterException("traceDestination must not be NULL");
		}
		if (protocol == null) {
			throw new InvalidParameterException("protocol must not be NULL");
		}
		if (url == null) {
			throw new InvalidParameterException("url must not be NULL");
		}
		if (method == null) {
			throw new InvalidParameterException("method must not be NULL");
		}

		EventUtils.add(event.getPayload(), "event-description", description);
		EventUtils.add(event.getPayload(), "x-vf-trace-destination", traceDestination);
		EventUtils.add(event.getPayload(), "request-protocol", protocol);

		try {
			// The URI is parsed before any request-url entry is added, so an unparsable url adds
			// none of them. URISyntaxException is turned into MalformedURLException to match the
			// declared throws.
			final URI uri = new URI(url);

			EventUtils.add(event.getPayload(), "request-url", url);
			EventUtils.add(event.getPayload(), "request-url-path", uri.getPath());
			EventUtils.add(event.getPayload(), "request-url-qs", uri.getQuery());
			// The trailing dot in the key sets this entry apart from the raw "request-url-qs"
			// entry; it holds the decoded query.
			EventUtils.add(event.getPayload(), "request-url-qs.", EventUtils.decodeQuery(uri.getQuery()));
			EventUtils.add(event.getPayload(), "request-url-fragment", uri.getFragment());
			EventUtils.add(event.getPayload(), "request-method", method);
		} catch (URISyntaxException e) {
			throw new MalformedURLException();
		}

		if (body != null) {
			// Line breaks are removed before the body is stored and decoded, so "a=1\r\nb=2" is
			// stored as "a=1b=2".
			final String processedBody = body.replace("\n", "").replace("\r", "");
			EventUtils.add(event.getPayload(), "request-body", processedBody);
			// As with the query, the key with the trailing dot holds the decoded form of the
			// processed body.
			EventUtils.add(event.getPayload(), "request-body.", EventUtils.decodeQuery(processedBody));
		}

		event.mSummary = "Description[" + description + "] URL[" + url + "]";
		return event;
	}

	/**
	 * Create a new {@link Event} for an internal system error - it will be initialised with generic
	 * initial values that can be modified as needed.
	 * 
	 * @param description the description of the entry to make it easier to locate and read
	 * @param exception the throwable that was caught and to be logged or NULL to prevent adding any details
	 * @return an event to submit
	 */
	public static Event internalEvent(final String description, final Throwable exception) {

		final Event event = getPoolledEvent();
		event.init(Type.INTERNAL);

		EventUtils.add(event.getPayload(), "event-description", description);
		event.mSummary = "Description[" + description + "]";

		if (exception != null) {
			// The writer is declared outside the try so the finally block can close it even when
			// printStackTrace throws.
			PrintWriter pw = null;
			try {
				final ByteArrayOutputStream ba = new ByteArrayOutputStream();
				pw = new PrintWriter(ba);

				exception.printStackTrace(pw);
				// Flushing before reading the byte stream makes sure all buffered trace text is in
				// ba.toString().
				pw.flush();

				EventUtils.add(event.getPayload(), "stack-trace", ba.toString());
			} finally {
				CloseUtils.close(pw);
			}
		}

		return event;
	}

	/**
	 * Store the response information associated with this event - this call will only work on Request
	 * events!
	 * 
	 * @param code the http status code received
	 * @param roundTripTime the time taken for the request to complete
	 * @return the event to allow further modification
	 */
	public Event setResponse(final int code, final long roundTripTime) {
		// Response data is allowed only on REQUEST events; any other type throws
		// IllegalStateException and adds nothing.
		if (mType == Type.REQUEST) {
			EventUtils.add(getPayload(), "response-code", String.valueOf(code));
			EventUtils.add(getPayload(), "round-trip-time", roundTripTime);
		} else {
			throw new IllegalStateException("Only call this method for Request events");
		}

		return this;
	}

	/**
	 * Store the headers that were set on the request and the values to add to the event payload - this call
	 * will only work on Request events!
	 * 
	 * @param key the name of the header
	 * @param value the value of the header
	 * @return the event to allow further modification
	 */
	public Event addRequestHeader(final String key, final String value) {
		if (mType == Type.REQUEST) {
			if (key != null) {
				if (value != null) {
					// Header keys get the "request-header." prefix so they cannot collide with the
					// fixed payload keys; a repeated key overwrites the earlier value.
					mPayload.put("request-header." + key, value);
				} else {
					throw new InvalidParameterException("value must not be NULL");
				}
			} else {
				throw new InvalidParameterException("key must not be NULL");
			}
		} else {
			throw new IllegalStateException("Only call this method for Request events");
		}

		return this;
	}

	/**
	 * Store the response headers that were received and the values to add to the event payload - this call
	 * will only work on Request events!
	 * 
	 * @param key the name of the header
	 * @param value the value of the header
	 * @return the event to allow further modification
	 */
	public Event addResponseHeader(final String key, final String value) {
		if (mType == Type.REQUEST) {
			if (key != null) {
				if (value != null) {
					mPayload.put("response-header." + key, value);
				} else {
					throw new InvalidParameterException("value must not be NULL");
				}
			} else {
				throw new InvalidParameterException("key must not be NULL");
			}
		} else {
			throw new IllegalStateException("Only call this method for Request events");
		}

		return this;
	}

	/**
	 * Store a new payload member inside the payload for this message
	 * 
	 * @param key the name of the payload member
	 * @param value the value of the payload member
	 * @return the event to allow further modification
	 */
	public Event addPayload(final String key, final String value) {
		// Unlike the header methods, there is no null check here and the key is not prefixed, so
		// it can overwrite a fixed key such as "event-type".
		mPayload.put(key, value);
		return this;
	}

	/**
	 * Notify the event that it should be duplication protected for the period using a unique key - the key
	 * allows you to cluster and group different logs into different groups and a good key would be the event
	 * description
	 * 
	 * @param duplicationKey the key for the repeat protection
	 * @param repeatPeriod the period in milliseconds that it should be repeat protected for
	 * @return the event for further updates
	 */
	public Event setDuplicationPeriod(final String duplicationKey, final long repeatPeriod) {
		mDuplicationKey = duplicationKey;
		mRepeatPeriod = repeatPeriod;
		return this;
	}

	/**
	 * Notify the event that it should be correlated with other events that are logged based on a
	 * user-defined use case (like a journey). This can be useful for cases such as a button's onClick action
	 * results in two http calls and logs.
	 * 
	 * @param name the name of the use case
	 * @param startNew true if a new correlation id should be created
	 * @return the event for further updates
	 */
	public Event setUseCase(final String name, final boolean startNew) {
		mUseCaseName = name;
		mStartNew = startNew;
		return this;
	}

	/**
	 * @return the timestamp when the {@link Event} was created
 	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * @return the payload to be sent - note that this map can be validated and updated directly if needed
	 */
	public Map<String, String> getPayload() {
		return mPayload;
	}

	/**
	 * @return the duplication key or null if it shouldn't be protected from duplication
	 */
	public String getDuplicationKey() {
		return mDuplicationKey;
	}

	/**
	 * @return the period in milliseconds for which the event is protected from duplication
	 */
	public long getRepeatPeriod() {
		return mRepeatPeriod;
	}

	/**
	 * @return returns the unique transaction id associated with this event
 	 */
	public String getTransactionId() {
		return mTraceTransactionId;
	}

	/**
	 * Apply correlation to the event using the cache - this will generate a new id if the use case is
	 * marked with start or associate the current transaction to the previous or parent id
	 * 
	 * @param lifecycleCache the cache used to correlate use cases
	 */
	public void correlateUseCaseId(final LifecycleCache lifecycleCache) {
		// Requires init to have set the transaction id, because getUseCaseId throws on a null id.
		// When no use case name is set, the id passed here is null.
		EventUtils.add(mPayload, "x-vf-trace-usecase-id",
				lifecycleCache.getUseCaseId(mUseCaseName, mStartNew, mTraceTransactionId));
	}

	/**
	 * Recycle the {@link Event} to be reused in another request.
	 */
	public synchronized void recycle() {
		// Only the most recently recycled event is kept; an earlier one in the slot is dropped.
		// The caller must not touch this event after recycling, because the next factory call may
		// hand it out and clear it.
		mEventPool = this;
	}

	@Override
	public String toString() {
		return "Type[" + mType + "] " + mSummary;
	}

	/**
	 * Request an event from the pool or create a new one otherwise
	 * 
	 * @return an event to use
	 */
	private static synchronized Event getPoolledEvent() {

		final Event event;
		// The pool holds at most one event: taking it empties the slot, and a second caller in
		// between gets a freshly built event.
		if (mEventPool != null) {
			event = mEventPool;
			mEventPool = null;
		} else {
			event = new Event();
		}

		return event;
	}

	/**
	 * Initialise the {@link Event} so that it represents a newly recorded event of the given type.
	 * 
	 * @param type the type of event to be created
	 */
	private void init(final Type type) {

		if (type == null) {
			throw new InvalidParameterException("type must not be NULL");
		}

		// A pooled event still holds the previous event's payload and settings, so every field is
		// reset here before the new type is stored.
		mPayload.clear();
		mSummary = null;
		mDuplicationKey = null;
		mRepeatPeriod = 0;
		mUseCaseName = null;
		mStartNew = false;
		mType = type;
		mTraceTransactionId = EventUtils.generateCorrelationId();
		// Timestamp is read after the transaction id is generated, so the payload timestamp and
		// getTimestamp() always come from this one reading.
		mTimestamp = SystemTime.currentTimeMillis();

		EventUtils.add(mPayload, "event-type", type.toString());
		EventUtils.add(mPayload, "x-vf-trace-transaction-id", mTraceTransactionId);
		synchronized (ISO8601_DATEFORMAT) {
			EventUtils.add(mPayload, "x-vf-trace-timestamp", ISO8601_DATEFORMAT.format(new Date(mTimestamp)));
		}
	}
}
