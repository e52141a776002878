package com.ixvoza.lib.sec.network;

/**
 * Raised when events cannot be sent or a limit is reached; the action tells the uploader what to
 * do next and the duration, when given, how long in milliseconds.
 */
public class SecProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Action {
		/** Retry after the duration, or after the cached retry delay when there is none */
		WAIT,
		/** Retry when any internet connection is available */
		WAIT_FOR_INTERNET,
		/** Retry when a mobile internet connection is available */
		WAIT_FOR_MOBILE_INTERNET,
		/** Drop the remote configuration so that it is downloaded again */
		RESET,
		/** Stop sending for the duration */
		SLEEP
	}

	private final Action mAction;

	private final Long mDuration;

	private final String mDescription;

	public SecProtocolException(final Action action, final Long duration, final String description) {
		super(description);
		mAction = action;
		mDuration = duration;
		mDescription = description;
	}

	public SecProtocolException(final Action action, final long duration, final String description) {
		this(action, Long.valueOf(duration), description);
	}

	public Action getAction() {
		return mAction;
	}

	public Long getDuration() {
		return mDuration;
	}

	public String getDescription() {
		return mDescription;
	}
}
