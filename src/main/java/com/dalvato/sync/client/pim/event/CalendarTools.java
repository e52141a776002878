package com.dalvato.sync.client.pim.event;

import android.net.Uri;
import android.os.Build;

/**
 * This class contains information used to read the Calendar information to and
 * from PIM server. For this purpose, the projection is used for managed query
 * to the Calendar data base in Android device.
 * 
 */
public class CalendarTools {

	/*
	 * Calendar content provider authority differs from API level 8 on.
	 */
	public static Uri getEventsUri(){
		// The SDK string is parsed as an integer, so a non-numeric value would throw
		// NumberFormatException.
		String contentProvider;
		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			contentProvider = "com.android.calendar"; //CalendarContract.AUTHORITY
		} else {
			contentProvider = "calendar";
		}
		return Uri.parse(String.format("content://%s/events", contentProvider));
	}

    /** Index of the event id. */
    public static final int ID_COLUMN_INDEX = 0;

    /** Index of the event title. */
    public static final int TITLE_COLUMN_INDEX = 1;

    /** Index of the event location. */
    public static final int LOCATION_COLUMN_INDEX = 2;

    /** Index of the event description. */
    public static final int DESCRIPTION_COLUMN_INDEX = 3;

    /** Index of the event start. */
    public static final int START_COLUMN_INDEX = 4;

    /** Index of the event end. */
    public static final int END_COLUMN_INDEX = 5;

    /** Index of the all day info. */
    public static final int ALLDAY_COLUMN_INDEX = 6;

    /** Index of the event duration. */
    public static final int DURATION_COLUMN_INDEX = 7;

    /** Index of the rrule. */
    public static final int RRULE_COLUMN_INDEX = 8;

    /** Index of the exrule. */
    public static final int EXRULE_COLUMN_INDEX = 9;

    /** Index of the rdate. */
    public static final int RDATE_COLUMN_INDEX = 10;

    /** Index of the exdate. */
    public static final int EXDATE_COLUMN_INDEX = 11;

    /**
     * Constant of the event id field.
     */
    public static final String ID = "_id";

    /**
     * Constant of the event title field.
     */
    public static final String TITLE = "title";

    /**
     * Constant of the event location field.
     */
    public static final String LOCATION = "eventLocation";

    /**
     * Constant of the event description field.
     */
    public static final String DESCRIPTION = "description";

    /**
     * Constant of the event start field.
     */
    public static final String START = "dtstart";

    /**
     * Constant of the event end field.
     */
    public static final String END = "dtend";

    /**
     * Constant of the all day info field.
     */
    public static final String ALLDAY = "allDay";

    /**
     * Constant of the event duration field.
     */
    public static final String DURATION = "duration";

    /**
     * Constant of the recurring rules field.
     */
    public static final String RRULE = "rrule";

    /**
     * Constant of the exclude recuring rules field.
     */
    public static final String EXRULE = "exrule";

    /**
     * Constant of the rdate (special rule) field.
     */
    public static final String RDATE = "rdate";

    /**
     * Constant of the exclude rdate (special rule) field.
     */
    public static final String EXDATE = "exdate";

    /**
     * Used to define the default projection for the Calendar access using
     * ContentProvider Cursor.
     */
    public static final String[] EVENTS_PROJECTION = new String[] {
    	ID,
        TITLE,
        LOCATION,
        DESCRIPTION,
        START,
        END,
        ALLDAY,
        DURATION,
        RRULE,
        EXRULE,
        RDATE,
        EXDATE
    };
}
