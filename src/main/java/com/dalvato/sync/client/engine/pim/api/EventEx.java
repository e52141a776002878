/*
 * Integer identifiers for extra event fields and event types, all distinct, in the 1001–1003 and
 * 1100–1103 ranges.
 */
package com.dalvato.sync.client.engine.pim.api;

/**
 * Extension of event clas
 * 
 * 
 */
public class EventEx {
	
	public static final int UNTIMED = 1101;
	public static final int DURATION = 1003;
	
	public static final int CONTACT_EVENT_TYPE = 1001;
	public static final int EVENT_TYPE_BIRTHDAY = 1002;

	public static final int RRULE = 1100;
	
	public static final int EXDATE = 1102;

	public static final int ENTRYTYPE = 1103;
	
}
