/*
 * Adapts one calendar event row, reached through CalendarTools.getEventsUri(), to the sync
 * engine's Event interface by holding the row's title, description, location, start, end, all-day
 * flag, duration and repeat rule in fields. An instance is filled from a cursor row
 * (createAndLoad, or load with a cursor) or by querying its own event URI, and commit writes it
 * back, inserting when the id is still -1 and updating otherwise. The engine reads and writes
 * values through generic getters and setters keyed by numeric field codes, and codes a method does
 * not handle are ignored or answer 0, false or null. The repeat rule is kept as RRULE text and
 * converted to and from RepeatRule bit-flag fields by parseAndroidRRule and formatAndroidRRule.
 * hashCode is computed from content fields only, not from the id.
 */
package com.dalvato.sync.client.pim.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.contact.HashUtils;
import com.dalvato.utils.BUtils;

public class BEvent implements Event {
    
	private static final String TAG = "BEvent - ";

	private static final String FREQ_MONTHLY = "MONTHLY";
	private static final String FREQ_WEEKLY = "WEEKLY";
	private static final String FREQ_DAILY = "DAILY";
	private static final String FREQ_YEARLY = "YEARLY";

	private static final String KEY_UNTIL = "UNTIL=";

	private static final String KEY_INTERVAL = "INTERVAL=";

	private static final String KEY_FREQ = "FREQ=";

	private static final String KEY_BYDAY = "BYDAY=";

	private static final String KEY_BYMONTHDAY = "BYMONTHDAY=";

	private static final String KEY_BYMONTH = "BYMONTH=";

    /**
     * Row id in the events table; -1 marks an event not yet stored, and commit uses exactly that
     * value to choose insert over update.
     */
    private long mEventId;
    /**
     * Set only when the id is non-negative; while it is null, load(Cursor, ...) may adopt the id
     * of the cursor's row.
     */
    private Uri mEventUri;
    private Context mContext;

    private String mSummary;
    private String mLocation;
    private String mNote;
    /**
     * Duration text whose first character is skipped and whose last letter (S, M, H or D) gives
     * the unit, as parsed in loadFields.
     */
    private String mDuration;
    /**
     * Repeat rule in RRULE text form such as FREQ=WEEKLY;BYDAY=MO,WE; it becomes a RepeatRule only
     * when getRepeat is called.
     */
    private String mRepeatRule;
    private String mRevision;
    /**
     * Start and end are in milliseconds; a value of 0 or less counts as unset in countValues,
     * getFields and getContentvalues.
     */
    private long   mStart;
    private long   mEnd;
    private boolean mAllDay;

    /**
     * A negative id leaves mEventUri null, so the object can later take its id and values from a
     * cursor, and commit will insert it if the id is still -1.
     */
    public BEvent (Context a_Context, long a_Id) {
        mContext = a_Context;
        mEventId = a_Id;
        if (mEventId >= 0l) {
            mEventUri = eventUri (mEventId);
        }
    }
    
    /**
     * Builds an event with id -1 and fills it from the current cursor row; the row's id then
     * replaces -1, so a later commit updates that row rather than inserting.
     */
    public static BEvent  createAndLoad (Context a_Context, Cursor a_Cursor, IFields a_Fields) {
    	if (AppConfig.DEBUG) {
			Log.d ("PIMBACKUP_SRV", TAG + "createAndLoad");
    	}
        BEvent evt = new BEvent (a_Context, -1);
        evt.load (a_Cursor, true, a_Fields);
        return evt;
    }

    public void load (Cursor a_Cursor, boolean  a_ForHashCode, IFields a_Fields) {
        // Loads only into an object that has no URI yet; for an event built with a real id this
        // call does nothing, and column 0 must hold the row id.
        if ((a_Cursor != null) && (mEventUri == null)) {
            mEventId = a_Cursor.getLong (0);
            mEventUri = eventUri (mEventId);
            loadFields (a_Cursor, a_Fields);
        }
    }

    public void load (IFields a_Fields) {
        if (mEventUri != null) {
        // Reads the single row behind the event's URI; when no row matches, the fields keep their
        // previous values, and the cursor is closed in both cases.
        Cursor cur = mContext.getContentResolver().query (mEventUri, CalendarTools.EVENTS_PROJECTION, null, null, null);
        if ((cur != null) && cur.moveToFirst())
            loadFields (cur, a_Fields);
        if (cur != null) {
            cur.close ();
        }
        }
    }

    /**
     * Reads columns by position (1 title, 2 location, 3 description, 4 start, 5 end, 6 all-day, 7
     * duration, 8 repeat rule), so the cursor's projection must use this order.
     */
    protected void loadFields (Cursor a_Cursor, IFields a_Fields) {
        mSummary = a_Cursor.getString (1);
        mNote = a_Cursor.getString (3);
        mLocation = a_Cursor.getString (2);
        mStart = a_Cursor.getLong (4);
        mEnd= a_Cursor.getLong(5);
        // Any failure from here on is caught and only logged in debug builds; fields assigned
        // before the failure keep their new values and the rest keep their old ones.
        try {
        mAllDay = a_Cursor.getInt(6) == 1;
        mDuration = a_Cursor.getString(7);

        mRepeatRule = a_Cursor.getString(8);
        // Empty note and location become null so that they count as absent, as they do in
        // countValues and getFields.
        if ((mNote != null) && (mNote.length() == 0)) {
            mNote = null;
        }
        if ((mLocation != null) && (mLocation.length() == 0)) {
            mLocation = null;
        }
        // duration
        if ((mEnd == 0) && (mDuration != null)) {
        	// When the row has no end time, the end is derived from the duration, e.g. "P3600S"
        	// gives 3600 × 1000 = 3,600,000 ms added to mStart; an unknown unit letter leaves
        	// multiplier at 0 and mEnd at 0.
        	long multiplier = 0;
        	if (mDuration.endsWith("S")) {
        		multiplier = 1000;
        	} else if (mDuration.endsWith("M")) {
        		multiplier = 60 * 1000;
        	} else if (mDuration.endsWith("H")) {
        		multiplier = 60 * 60 * 1000;
        	} else if (mDuration.endsWith("D")) {
        		multiplier = 24 * 60 * 60 * 1000;
        	}

        	if (multiplier > 0) {
        		// Drops the leading character and the trailing unit letter; a non-numeric middle
        		// throws NumberFormatException, which the catch below absorbs.
        		multiplier *= Integer.parseInt(mDuration.substring(1, mDuration.length() - 1));
        		mEnd = mStart + multiplier;
        	}
        }
        }
        catch (Exception e) {
			// The catch covers the all-day flag, duration and repeat rule reads as well, not just
			// the duration arithmetic.
			if (AppConfig.DEBUG) {
				Log.w("PIMBACKUP", TAG + "loadFields() - error with duration", e);
			}
		}
    }

    public static Uri eventUri (long a_Id) {
        // The event's URI is the events URI with the decimal id appended as one more path segment.
        return Uri.withAppendedPath (CalendarTools.getEventsUri (), Long.toString (a_Id));
    }

    public static long parseContactUri (Uri a_ContactUri) {
        // Takes the last path segment as the id, so it reverses eventUri; a non-numeric segment
        // throws NumberFormatException.
        return Long.parseLong (a_ContactUri.getLastPathSegment ());
    }

    public RepeatRule getRepeat () {
    	// Never returns null: with no stored rule, parseAndroidRRule returns a RepeatRule with no
    	// fields set.
    	return parseAndroidRRule(mRepeatRule);
    }

	public void setRepeat (RepeatRule a_Value) {
		// A null rule clears the repeat; formatAndroidRRule also returns null when the rule's
		// frequency is 0, which clears it too.
		if (a_Value == null) {
			mRepeatRule = null;
		} else {
			mRepeatRule = formatAndroidRRule(a_Value);
		}
    }

    public void addBinary (int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
        // Each add method writes index 0 through its setter, so a second add replaces the first
        // value instead of adding another.
        setBinary (a_Field, 0, a_Attributes, a_Value, a_Offset, a_Length);
    }

    public void addBoolean (int a_Field, int a_Attributes, boolean a_Value) {
        setBoolean (a_Field, 0, a_Attributes, a_Value);
    }

    public void addDate (int a_Field, int a_Attributes, long a_Value) {
        setDate (a_Field, 0, a_Attributes, a_Value);
    }

    public void addInt (int a_Field, int a_Attributes, int a_Value) {
        setInt (a_Field, 0, a_Attributes, a_Value);
    }

    public void addString (int a_Field, int a_Attributes, String a_Value) {
        setString (a_Field, 0, a_Attributes, a_Value);
    }

    public void addStringArray (int a_Field, int a_Attributes, String [] a_Value) {
        setStringArray (a_Field, 0, a_Attributes, a_Value);
    }

	public void addToCategory(String category) {
	}

    public void commit(IFields a_Fields) throws PIMException {
        // Only an id of exactly -1 inserts; an event that createAndLoad filled from a cursor has a
        // real id and is updated.
        if (mEventId == -1) {
            create ();
        } else {
            update (a_Fields);
        }
    }

    private ContentValues getContentvalues () {
        // Only values that are set are put, so an update leaves unset columns unchanged in the
        // row.
        ContentValues cv = new ContentValues ();
        if (mSummary != null) {
            cv.put("title", mSummary);
        }
        if (mNote != null) {
            cv.put("description", mNote);
        }
        if (mLocation != null) {
            cv.put("eventLocation", mLocation);
        }
        if (mStart > 0) {
            cv.put("dtstart", mStart);
        }
        // dtend is written only when no duration is held; when loadFields derived mEnd from the
        // duration, that derived end is therefore not stored next to it.
        if ((mEnd > 0) && (mDuration == null)) {
        	cv.put("dtend", mEnd);
        }

        // allDay is always written, as 0 or 1, even when the flag was never set.
        cv.put("allDay", mAllDay ? 1 : 0);
        if (mDuration != null) {
        	cv.put("duration", mDuration);
        }

        if (mRepeatRule != null) {
        	cv.put("rrule", mRepeatRule);
        }

        return cv;
    }

    private void create() throws PIMException {
        ContentValues cv = getContentvalues();
        // New events always go to calendar id 1.
        cv.put("calendar_id", 1);
        Uri uri = mContext.getContentResolver().insert(CalendarTools.getEventsUri(), cv);
        if (uri != null) {
            // The provider returns the new row's URI; its last segment becomes the id, so a second
            // commit updates this row instead of inserting again.
            mEventId = Long.parseLong (uri.getLastPathSegment ());
            mEventUri = uri;
        } else {
            throw new PIMException ("impossible to create event", 1);
        }
    }

    private void update(IFields a_Fields) throws PIMException {
        // The update targets the row by id, and the count of changed rows is not checked, so a
        // missing row raises no error.
        mContext.getContentResolver().update(ContentUris.withAppendedId(CalendarTools.getEventsUri(), mEventId),
                getContentvalues(), null, null);
    }

    public int countValues(int a_Field) {
        boolean res = false;
        // Answers 1 when the field holds a non-empty value and 0 otherwise; the id always counts
        // as present, and codes not listed answer 0.
        switch (a_Field) {
        case 108: // id
        	res = true;
            break;
        case 107: // summary
            res = ((mSummary != null) && (mSummary.length() != 0));
            break;
        case 104: // note
            res = ((mNote != null) && (mNote.length() != 0));
            break;
        case 103: // location
            res = ((mLocation != null) && (mLocation.length() != 0));
            break;
        case 106: // start date
            res =  mStart > 0;
            break;
        case 102: // end date
            res =  mEnd > 0;
            break;
        case 105: // revision
            res = ((mRevision != null) && (mRevision.length() != 0));
            break;
        case 1100: // repeat rule
            res = ((mRepeatRule != null) && (mRepeatRule.length() != 0));
        default:
            break;
        }
        return res ? 1 : 0;
    }

    public int getAttributes(int a_Field, int a_Index) throws UnsupportedFieldException {
    	if (AppConfig.DEBUG) {
    		Log.v ("PIMBACKUP", TAG + "GetAttributes");
    	}
        // No field carries attributes; every code answers 0.
        int attr = 0;
        switch (a_Field) {
        default:
            break;
        }
        return attr;
    }

    public byte[] getBinary(int a_Field, int a_Index) {
    	if (AppConfig.DEBUG) {
    		Log.v ("PIMBACKUP_SRV", TAG + "GetBinary return NULL");
    	}
        return null;
    }

    public boolean getBoolean (int a_Field, int a_Index) {
        boolean res = false;
        switch (a_Field) {
        // Only the all-day code is handled; every other code reads as false.
        case 1101: // all day
            res = mAllDay;
            break;
        default:
            break;
        }
        return res;
    }

    public String [] getCategories () {
        return null;
    }

    public long getDate(int a_Field, int a_Index) {
        long res = 0;
        // Only end (102) and start (106) are dates; other codes answer 0, the same value used for
        // an unset date.
        switch (a_Field) {
        case 102:
            res = mEnd;
            break;
        case 106:
            res = mStart;
            break;
        default:
            break;
        }
        return res;
    }

    public int[] getFields() {
        // Collects the codes of fields holding a value, in the fixed order location, note,
        // revision, start, end, summary, repeat rule; the id code is never listed.
        int [] tempFields = new int[mSupportedFields.length - 1];
        int fieldsNb = 0;
        if ((mLocation != null) && (mLocation.length() > 0)) {
            tempFields[fieldsNb++] = 103;
        }
        if ((mNote != null) && (mNote.length() > 0)) {
            tempFields[fieldsNb++] = 104;
        }
        if ((mRevision != null) && (mRevision.length() > 0)) {
            tempFields[fieldsNb++] = 105;
        }
        if (mStart > 0) {
            tempFields[fieldsNb++] = 106;
        }
        if (mEnd > 0) {
            tempFields[fieldsNb++] = 102;
        }
        if ((mSummary != null) && (mSummary.length() > 0)) {
            tempFields[fieldsNb++] = 107;
        }
        if ((mRepeatRule != null) && (mRepeatRule.length() > 0)) {
            tempFields[fieldsNb++] = 1100;
        }
        int [] fields = tempFields;
        // Copies the collected codes into an array of exactly fieldsNb entries when fewer were
        // found.
        if (fieldsNb < mSupportedFields.length - 1) {
            fields = new int[fieldsNb];
            for (int i = 0; i < fields.length; ++i) {
                fields[i] = tempFields[i];
            }
        }
        return fields;
    }

    public int getInt(int a_Field, int a_Index) {
        return 0;
    }

    public PIMList getPIMList() {
        return null;
    }

    /**
     * Returns the stored text as is; the id code answers the id as decimal text, which is "-1"
     * before the event is stored.
     */
    public String getString(int a_Field, int a_Index) {
        String str = null;
        switch (a_Field) {
        case 107:
            str = mSummary;
            break;
        case 104:
            str = mNote;
            break;
        case 103:
            str = mLocation;
            break;
        case 1100:
            str = mRepeatRule;
            break;
        case 1003: // duration
        	str = mDuration;
        	break;
        case 108:
        	// The id comes from mEventId, so it changes after create assigns the new row id.
        	str = Long.toString(mEventId);
        	break;
        default:
            break;
        }
        return str;
    }

	public String[] getStringArray(int field, int index) {
    	if (AppConfig.DEBUG) {
    		Log.v ("PIMBACKUP_SRV", TAG + "getStringArray return NULL");
    	}
		return null;
	}

    public boolean isModified() {
        return false;
    }

    public int maxCategories () {
        return 0;
    }

    public void removeFromCategory(String category) {
    }

    public void removeValue (int a_Field, int a_Index) {
    }

    public void setBinary (int a_Field, int a_Index, int a_Attributes,
            byte[] a_Value, int a_Offset, int a_Length) {
    	if (AppConfig.DEBUG) {
    		Log.v ("PIMBACKUP_SRV", TAG + "setBinary do NOTHING");
    	}
    }

    public void setBoolean(int a_Field, int a_Index, int a_Attributes,
            boolean a_Value) {
        switch (a_Field) {
        case 1101:
            mAllDay = a_Value;
            break;
        default:
            break;
        }
    }

    public void setDate(int a_Field, int a_Index, int a_Attributes,
            long a_Value) {
        switch (a_Field) {
        case 102:
            mEnd = a_Value;
            break;
        case 106:
            mStart = a_Value;
            break;
        default:
            break;
        }
    }

    public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {
    }

    public void setString(int a_Field, int a_Index, int a_Attributes,
            String a_Value) {
        switch (a_Field) {
        case 104:
            // Note, location and summary are trimmed, so a null value for any of them throws
            // NullPointerException.
            mNote = a_Value.trim();
            break;
        case 103:
            mLocation = a_Value.trim();
            break;
        case 107:
            mSummary = a_Value.trim();
            break;
        case 1100:
            // The repeat rule is stored as given, without trimming, and may be null.
            mRepeatRule = a_Value;
            break;
        default:
            break;
        }
    }

	public void setStringArray(int field, int index, int attributes, String[] value) {
    	if (AppConfig.DEBUG) {
    		Log.v ("PIMBACKUP_SRV", TAG + "setStringArray do NOTHING");
    	}
	}
	
    // id, summary, note, location, start date, end date, repeat rule
    public static final int[] mSupportedFields = {
        108,
        107,
        104,
        103,
        106,
        102,
        1100
    };

	public String getId() {
		return Long.toString(mEventId);
	}

	public String getUid() {
		return null;
	}

	/**
	 * Starts from -1 and folds in each content field in a fixed order; the id and revision are
	 * left out, so the value depends only on what the event holds.
	 */
	public int hashCode() {
		int hashcode = -1;
		hashcode = HashUtils.createHash(hashcode, mSummary);
		hashcode = HashUtils.createHash(hashcode, mNote);
		hashcode = HashUtils.createHash(hashcode, mLocation);
		// Dates and the all-day flag go in as integer hashes, the flag as 1 or 0.
		hashcode = HashUtils.combineHash(hashcode, new Long(mStart).hashCode());
		hashcode = HashUtils.combineHash(hashcode, new Long(mEnd).hashCode());
		hashcode = HashUtils.combineHash(hashcode, mAllDay ? 1 : 0);
		hashcode = HashUtils.createHash(hashcode, mDuration);
		hashcode = HashUtils.createHash(hashcode, mRepeatRule);

    	if (AppConfig.DEBUG) {
    		Log.d ("PIMBACKUP_SRV", "hashCode() - "+hashcode);
    	}
    	
		return hashcode;
	}

	/**
	 * Two-letter RRULE day codes in the same Monday-to-Sunday order as DAYS_OF_WEEK, so one index
	 * links a code to its flag.
	 */
	private static final String[] DAYS_OF_WEEK_AS_STRING = new String[] { "MO", "TU", "WE", "TH", "FR", "SA", "SU", };

	// week-in-month flags, indexed by position (none, first .. fifth)
	private static final int[] POSITIONS = new int[] {
		0,
		1,
		2,
		4,
		8,
		16,
	};

	// day-in-week flags, Monday to Sunday
	private static final int[] DAYS_OF_WEEK = new int[] {
		32768,
		16384,
		8192,
		4096,
		2048,
		1024,
		65536,
	};

	// month-in-year flags, indexed by month number (1 = January)
	private static final int[] MONTHS_IN_YEAR = new int[] {
		0,
		131072,
		262144,
		524288,
		1048576,
		2097152,
		4194304,
		8388608,
		16777216,
		33554432,
		67108864,
		134217728,
		268435456,
	};

	/**
	 * The argument, not the field of the same name, is parsed; each key is found by indexOf and
	 * its value runs to the next ';' or to the end of the text.
	 */
	public RepeatRule parseAndroidRRule(String mRepeatRule) {
		RepeatRule rRule = new RepeatRule();

		if (mRepeatRule != null) {
			// An unknown FREQ value leaves field 0 unset, so the switch below matches no case and
			// only UNTIL and INTERVAL are read.
			int idx = mRepeatRule.indexOf(KEY_FREQ);
			
			if (idx >= 0) {
				int nextIdx = mRepeatRule.indexOf(";", idx);
				String frequency = mRepeatRule.substring(idx + KEY_FREQ.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
				// field 0 is the frequency: 16 daily, 17 weekly, 18 monthly, 19 yearly
				if (frequency.equalsIgnoreCase(FREQ_DAILY)) {
					rRule.setInt(0, 16);
				} else if (frequency.equalsIgnoreCase(FREQ_WEEKLY)) {
					rRule.setInt(0, 17);
				} else if (frequency.equalsIgnoreCase(FREQ_MONTHLY)) {
					rRule.setInt(0, 18);
				} else if (frequency.equalsIgnoreCase(FREQ_YEARLY)) {
					rRule.setInt(0, 19);
				}
			}

			// UNTIL values are parsed as UTC; an eight-character date-only value gets "T000000Z"
			// appended so it becomes midnight UTC.
			idx = mRepeatRule.indexOf(KEY_UNTIL);
			
			if (idx >= 0) {
				int nextIdx = mRepeatRule.indexOf(";", idx);
				nextIdx = (nextIdx != -1) ? nextIdx : mRepeatRule.length();
				
				String value = mRepeatRule.substring(idx + KEY_UNTIL.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
				// date-only value: complete it with midnight UTC
				if (value.length() == 8) {
					value += "T000000Z";
				}
				
				// Field 64 receives the end of the repetition in milliseconds.
				rRule.setDate(64, BUtils.UTCToDate(value).getTime());
			}

			// With no INTERVAL key the interval is set to 1, the same value formatAndroidRRule
			// leaves out of the text.
			idx = mRepeatRule.indexOf(KEY_INTERVAL);
			
			if (idx >= 0) {
				int nextIdx = mRepeatRule.indexOf(";", idx);
				nextIdx = (nextIdx != -1) ? nextIdx : mRepeatRule.length();
				
				String value = mRepeatRule.substring(idx + KEY_INTERVAL.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
				rRule.setInt(128, Integer.parseInt(value));
			} else {
				rRule.setInt(128, 1);
			}
			
			// Daily rules take no further keys; weekly, monthly and yearly ones read BYDAY,
			// BYMONTHDAY and BYMONTH as shown below.
			switch (rRule.getInt(0)) {
			case 16:
				break;
				
			case 17:
				// Weekly days are ORed into one mask, e.g. BYDAY=MO,WE gives 32768 | 8192 = 40960;
				// unknown codes add 0, and when every code is unknown field 2 stays unset.
				idx = mRepeatRule.indexOf(KEY_BYDAY);
				
				if (idx >= 0) {
					int nextIdx = mRepeatRule.indexOf(";", idx);
					nextIdx = (nextIdx != -1) ? nextIdx : mRepeatRule.length();
					
					String value = mRepeatRule.substring(idx+KEY_BYDAY.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
					String[] days = value.split(",");
					int dayInWeek = 0;
					for (int i = 0; i < days.length; i++) {
						dayInWeek |= dayFromString(days[i]);
					}
					
					if (dayInWeek > 0) {
						rRule.setInt(2, dayInWeek);
					}
				}

				break;
				
			case 18:
				// BYMONTHDAY must be a single integer; a list such as 1,15 makes Integer.valueOf
				// throw NumberFormatException, which leaves getRepeat.
				idx = mRepeatRule.indexOf(KEY_BYMONTHDAY);
				
				if (idx >= 0) {
					int nextIdx = mRepeatRule.indexOf(";", idx);
					nextIdx = (nextIdx != -1) ? nextIdx : mRepeatRule.length();
					
					String value = mRepeatRule.substring(idx+KEY_BYMONTHDAY.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
					
					if ((value != null) && (value.length() > 0)) {
						rRule.setInt(1, Integer.valueOf(value));
					}
				} else {
					// BYDAY is read only when BYMONTHDAY is absent; each entry is an optional week
					// number followed by a two-letter day code.
					idx = mRepeatRule.indexOf(KEY_BYDAY);
					
					if (idx >= 0) {
						int nextIdx = mRepeatRule.indexOf(";", idx);
						nextIdx = (nextIdx != -1) ? nextIdx : mRepeatRule.length();
						
						String value = mRepeatRule.substring(idx+KEY_BYDAY.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
						String[] days = value.split(",");
						for (int i = 0; i < days.length; i++) {
							value = days[i];
							// For "2TU" this gives pos "2", week 2 and POSITIONS[2] = 2 with day
							// TU = 16384; a bare "TU" gives week 0 and position flag 0, and "-1FR"
							// also gives position 0 because -1 is out of range.
							String pos = value.substring(0, value.length() - 2);
							int week = (pos.length() > 0) ? Integer.parseInt(pos) : 0;
							// Each entry overwrites fields 16 and 2, so with several BYDAY entries
							// only the last one is kept.
							rRule.setInt(16, ((week >= 0) && (week < POSITIONS.length)) ? POSITIONS[week] : 0);
							rRule.setInt(2, dayFromString(value.substring(value.length() - 2, value.length())));
						}
					}
					
				}
				break;
				
			case 19:
				// Yearly rules may carry both a month day and a month; each one is optional.
				idx = mRepeatRule.indexOf(KEY_BYMONTHDAY);
				
				if (idx >= 0) {
					int nextIdx = mRepeatRule.indexOf(";", idx);
					nextIdx = (nextIdx != -1) ? nextIdx : mRepeatRule.length();
					
					String value = mRepeatRule.substring(idx+KEY_BYMONTHDAY.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
					if ((value != null) && (value.length() > 0)) {
						rRule.setInt(1, Integer.valueOf(value));
					}
				}
				
				// The key includes '=', so "BYMONTH=" never matches inside "BYMONTHDAY=".
				idx = mRepeatRule.indexOf(KEY_BYMONTH);
				
				if (idx >= 0) {
					int nextIdx = mRepeatRule.indexOf(";", idx);
					nextIdx = (nextIdx != -1) ? nextIdx : mRepeatRule.length();
					
					String value = mRepeatRule.substring(idx+KEY_BYMONTH.length(), (nextIdx != -1) ? nextIdx : mRepeatRule.length());
					if ((value != null) && (value.length() > 0)) {
						// The month number indexes MONTHS_IN_YEAR directly, e.g. BYMONTH=3 gives
						// 524288; numbers outside 0 to 12 throw ArrayIndexOutOfBoundsException.
						rRule.setInt(8, MONTHS_IN_YEAR[Integer.parseInt(value)]);
					}
				}
				
				break;
			}
		}
		
		return rRule;
	}

	/**
	 * Finds the code case-insensitively by linear search and returns its flag, or 0 when the code
	 * is not one of the seven.
	 */
	private int dayFromString(String day) {
		int dayInWeek = 0;
		int i = 0;
		while (true) {
			if (i < DAYS_OF_WEEK_AS_STRING.length) {
				if (day.equalsIgnoreCase(DAYS_OF_WEEK_AS_STRING[i])) {
					dayInWeek = DAYS_OF_WEEK[i];
					break;
				}
			} else {
				break;
			}
			i++;
		}
		return dayInWeek;
	}

	/**
	 * Builds RRULE text in the order FREQ, UNTIL, INTERVAL, BYDAY, BYMONTHDAY, BYMONTH, adding
	 * each part only when its field is non-zero.
	 */
	public String formatAndroidRRule (RepeatRule a_RRule) {
        int frequency = a_RRule.getInt(0);
        long until = a_RRule.getDate(64);
        int interval = a_RRule.getInt(128);
        int dayInWeek = a_RRule.getInt(2);
        int dayInMonth = a_RRule.getInt(1);
        int weekInMonth = a_RRule.getInt(16);
        int monthInYear = a_RRule.getInt(8);
        
        // Frequency 0 means no repetition, and setRepeat then stores null.
        if (frequency == 0) {
            return null;
        }

        StringBuilder result = new StringBuilder ();

        result.append(KEY_FREQ);
        
        switch (frequency) {
        case 16:
            result.append(FREQ_DAILY);
            break;
            
        case 17:
            result.append(FREQ_WEEKLY);
            break;
            
        case 18:
            result.append(FREQ_MONTHLY);
            break;
            
        case 19:
            result.append(FREQ_YEARLY);
            break;
         }
        
        // UNTIL is always written as a full UTC date-time, formatted with the US locale so the
        // digits are ASCII; parseAndroidRRule reads it back as UTC.
        if (until != 0) {
        	result.append(';');
        	result.append(KEY_UNTIL);
        	SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        	untilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        	result.append(untilFormat.format(new Date(until)));
        }

        // An interval of 1 or less is left out, which matches the default of 1 applied when
        // parsing.
        if (interval > 1) {
        	result.append(';');
        	result.append(KEY_INTERVAL);
        	result.append(interval);
        }
        
        // A week position is written only together with days, e.g. weekInMonth 2 with dayInWeek
        // 16384 gives BYDAY=2TU.
        if (dayInWeek != 0) {
        	result.append(';');
        	result.append(KEY_BYDAY);
        	
        	if (weekInMonth != 0) {
        		appendWeekInMonth(weekInMonth, result);
        	}
        	
        	appendDayInWeek(dayInWeek, result);
        }

        // The month day is written as a plain number, one value only.
        if (dayInMonth != 0) {
        	result.append(';');
        	result.append(KEY_BYMONTHDAY);
        	result.append(dayInMonth);
        }

        // Only a single month is written, even when the mask holds several.
        if (monthInYear != 0) {
        	result.append(';');
        	result.append(KEY_BYMONTH);
        	appendMonthInYear(monthInYear, result);
        }

        return result.toString();
    }
	
	/**
	 * Writes the number of the first position flag found, starting from index 1, so only one week
	 * number is written even if the mask holds several flags.
	 */
	private void appendWeekInMonth(int a_WeekInMonth, StringBuilder a_Builder) {
		for (int i = 1; i < POSITIONS.length; i++) {
			if ((POSITIONS[i] & a_WeekInMonth) != 0) {
				a_Builder.append(i);
				break;
			}
		}
	}

	/**
	 * Writes every day in the mask in Monday-to-Sunday table order, comma-separated, e.g. 32768 |
	 * 2048 gives MO,FR.
	 */
	private void appendDayInWeek(int a_DayInWeek, StringBuilder a_Builder) {
		boolean needComma = false;
		
		for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
			if ((DAYS_OF_WEEK[i] & a_DayInWeek) != 0) {
				if (needComma) {
					a_Builder.append(',');
				}
				
				a_Builder.append(DAYS_OF_WEEK_AS_STRING[i]);
				needComma = true;
			}
		}
		
	}
	/**
	 * Writes the number of the lowest month whose flag is set, starting at 1; index 0 holds no
	 * flag and is skipped.
	 */
	private void appendMonthInYear(int a_MonthInYear, StringBuilder a_Builder) {
		for (int i = 1; i < MONTHS_IN_YEAR.length; i++) {
			if ((MONTHS_IN_YEAR[i] & a_MonthInYear) != 0) {
				a_Builder.append(i);
				break;
			}
		}
	}
}
