package com.ixvoza.lib.sec.persistence;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;

public interface IDatabase {

	void logEvent(Event event);

	/** Assigns the events stored without a user to the given user */
	void setUser(String key);

	String[] getUsers();

	/** Up to numberOfEvents events of the user (null: without a user), or null when there are none */
	PersistedEvent[] getLogs(String key, int numberOfEvents);

	/** Up to defaultEvents events without a user older than timeSpan milliseconds, or null */
	PersistedEvent[] getOldLogs(long timeSpan, int defaultEvents);

	void deletePersistedEvents(PersistedEvent[] persistedEvents);

	void deleteAllLogs();

	void houseKeeping();

	void preSetup();
}
