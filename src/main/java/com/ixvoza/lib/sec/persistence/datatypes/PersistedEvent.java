package com.ixvoza.lib.sec.persistence.datatypes;

import java.util.Map;

/**
 * An event as read back from the events table.
 */
public final class PersistedEvent {

	public final long id;

	public final long timestamp;

	public final Map<String, String> payload;

	public PersistedEvent(long id, long timestamp, Map<String, String> payload) {
		this.id = id;
		this.timestamp = timestamp;
		this.payload = payload;
	}
}
