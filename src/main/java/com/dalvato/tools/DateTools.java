package com.dalvato.tools;

import android.content.Context;

import com.dalvato.utils.BUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions and formats of the screens and schedules.
 */
public class DateTools {

    /**
     * @return the date of an ISO 8601 text (20010704T120856235Z say), or null if it is no date
     */
    public static Date UTCToDate(String a_Date) {
        return BUtils.UTCToDate(a_Date);
    }

    /**
     * The UTC day of a date, e.g. 20010704.
     */
    public static String dateToUTCWithoutHS(Date a_Date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(a_Date);
    }

    /**
     * Date and time in the short form of the default locale.
     */
    public static String getFormattedDate(long a_Date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(a_Date));
    }

    /**
     * Date and time as the user's settings format them.
     */
    public static String formatSimpleDate(Context a_Context, long a_Date) {
        Date date = new Date(a_Date);
        return android.text.format.DateFormat.getDateFormat(a_Context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(a_Context).format(date);
    }

    /**
     * @return today's day of week, Calendar.SUNDAY to Calendar.SATURDAY
     */
    public static int getCurrentDayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    public static int getCurrentDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
}
