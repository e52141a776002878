package com.dalvato.sync.client.engine.pim.api;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Repetition of an event: frequency, interval, days, months, end (count or date), and the dates
 * excluded from it. An unset field reads as 0.
 */
public class RepeatRule
{
	// Fields
	public static final int FREQUENCY = 0;
	public static final int DAY_IN_MONTH = 1;
	public static final int DAY_IN_WEEK = 2;
	public static final int DAY_IN_YEAR = 4;
	public static final int MONTH_IN_YEAR = 8;
	public static final int WEEK_IN_MONTH = 16;
	public static final int COUNT = 32;
	public static final int END = 64;
	public static final int INTERVAL = 128;

	// Frequencies
	public static final int DAILY = 0x10;
	public static final int WEEKLY = 0x11;
	public static final int MONTHLY = 0x12;
	public static final int YEARLY = 0x13;

	private final Map<Integer, Long> mValues = new LinkedHashMap<Integer, Long>();

	private final Vector<Long> mExceptDates = new Vector<Long>();

	public int getInt(int field)
	{
		Long value = mValues.get(field);
		return value == null ? 0 : value.intValue();
	}

	public void setInt(int field, int value)
	{
		mValues.put(field, (long) value);
	}

	public long getDate(int field)
	{
		Long value = mValues.get(field);
		return value == null ? 0 : value.longValue();
	}

	public void setDate(int field, long value)
	{
		mValues.put(field, value);
	}

	/**
	 * The fields that hold a value, in the order they were set; a new array on each call.
	 */
	public int[] getFields()
	{
		int[] fields = new int[mValues.size()];
		int i = 0;
		for (Integer field : mValues.keySet())
			fields[i++] = field;
		return fields;
	}

	public void addExceptDate(long date)
	{
		if (!mExceptDates.contains(date))
			mExceptDates.addElement(date);
	}

	/**
	 * The excluded dates, as java.util.Date.
	 */
	public Enumeration getExceptDates()
	{
		Vector<Date> dates = new Vector<Date>();
		for (Long date : mExceptDates)
			dates.addElement(new Date(date));
		return dates.elements();
	}
}
