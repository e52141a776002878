package com.ixvoza.lib.sec;

public abstract class Settings {

	/** The milliseconds representing a HOUR */
	private static final long HOUR = (1000 * 60 * 60);

	/** The version of this library to include in each message */
	public static final String SECLIB_VERSION = "SecLib-0.0.01.0009";

	/** The number of milliseconds to wait before the service is started */
	public static final long SERVICE_START_DELAY = (5 * HOUR / 60);

	/** The minimum retry delay in milliseconds for recovering from a transient problem */
	public static final long MIN_RETRY_DELAY = HOUR;

	/**
	 * The error repeat period defines how long an error should sleep before it will be submitted again
	 */
	public static final long ERROR_REPEAT_PERIOD = (5 * 24 * HOUR);

	/** The maximum age in milliseconds of events with no user id */
	public static final long NO_USER_ID_EVENT_AGE = (5 * 24 * HOUR);

	/** The maximum age in milliseconds of an event */
	public static final long MAX_EVENT_AGE = (10 * 24 * HOUR);

	/** The length of time for the sliding window of remote profile requests to retry */
	public static final long TIME_FRAME = (7 * 24 * HOUR);

	/** The maximum number of events that can be sent in a single HTTP request */
	public static final int MAX_EVENTS_PER_HTTP_REQUEST = 10;

	/** HTTP Connection timeout in milliseconds */
	public static final int CONNECTION_TIMEOUT = 30000;

	/** HTTP Socket timeout in milliseconds */
	public static final int SOCKET_TIMEOUT = 60000;

	/** The maximum number of events in a time period of TIME_FRAME length */
	public static final long MAX_NUMBER_OF_EVENTS = (3000L);

	/** The maximum number of exception events in a time period of TIME_FRAME length */
	public static final long MAX_NUMBER_OF_EXCEPTIONS = (10L);

	/** The maximum number of resets in a time period of TIME_FRAME length */
	public static final long MAX_NUMBER_OF_RESETS = (10L);

	/** The maximum number of events in cache */
	public static final int MAX_EVENTS_IN_DATABASE = (1000);

    /** The delay before we retry when it come to connection failures */
	public static final long CONNECTION_FAILURES_SLEEP_TIME = (6 * HOUR);

	/** The time to sleep when there are Server Failures */
	public static final long SERVER_FAILURES_SLEEP_TIME = (24 * HOUR);
}
