package com.dalvato.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SyncML helpers: ISO 8601 / UTC date conversions, MD5 credentials, string and hexa tools.
 */
public class BUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Basic (20010704T120856Z) or extended (2001-07-04T12:08:56.235Z) form, date only or with time. */
    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:T(\\d{2}):?(\\d{2}):?(\\d{2})(?:[.,]?(\\d+))?)?(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Converts a time in milliseconds into a SyncML UTC date, e.g. 20010704T120856Z.
     */
    public static String dateToUTC(long a_Date) {
        return dateToUTC(a_Date, true, false, false);
    }

    /**
     * Converts a time in milliseconds into an ISO 8601 date.
     *
     * @param a_Utc UTC time ending with 'Z', otherwise local time
     * @param a_OldEncoding extended form with separators (2001-07-04T12:08:56), otherwise basic form
     * @param a_DateOnly the date without the time
     */
    public static String dateToUTC(long a_Date, boolean a_Utc, boolean a_OldEncoding, boolean a_DateOnly) {
        String pattern;
        if (a_DateOnly) {
            pattern = a_OldEncoding ? "yyyy-MM-dd" : "yyyyMMdd";
        } else {
            pattern = a_OldEncoding ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyyMMdd'T'HHmmss";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(a_Utc ? UTC : TimeZone.getDefault());
        String result = format.format(new Date(a_Date));
        return (a_Utc && !a_DateOnly) ? result + "Z" : result;
    }

    /**
     * Converts a time in milliseconds into a local date without 'Z', e.g. 20010704T140856.
     */
    public static String dateToUTCInLocalTime(long a_Date) {
        return dateToUTC(a_Date, false, false, false);
    }

    public static String toUtc(Date a_Date) {
        return dateToUTC(a_Date.getTime());
    }

    /**
     * Parses an ISO 8601 date: a final 'Z' or offset gives its zone, otherwise the local time zone.
     *
     * @return the date, or null if the text is no date
     */
    public static Date UTCToDate(String a_Date) {
        return UTCToDate(a_Date, false, false, false);
    }

    /**
     * Parses an ISO 8601 date, basic or extended form.
     *
     * @param a_Gmt a date without zone is GMT
     * @param a_OnlyLocal the date is local time, whatever zone it names
     * @param a_OldEncoding the extended form is expected; both forms are read anyway
     * @return the date, or null if the text is no date
     */
    public static Date UTCToDate(String a_Date, boolean a_Gmt, boolean a_OnlyLocal, boolean a_OldEncoding) {
        if (a_Date == null) {
            return null;
        }
        Matcher m = ISO_DATE.matcher(a_Date.trim());
        if (!m.matches()) {
            return null;
        }
        String zone = m.group(8);
        TimeZone tz;
        if (a_OnlyLocal) {
            tz = TimeZone.getDefault();
        } else if (zone != null) {
            tz = zone.equals("Z") ? UTC : TimeZone.getTimeZone("GMT" + zone);
        } else {
            tz = a_Gmt ? UTC : TimeZone.getDefault();
        }
        Calendar cal = Calendar.getInstance(tz);
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
            if (m.group(7) != null) {
                String millis = (m.group(7) + "00").substring(0, 3);
                cal.set(Calendar.MILLISECOND, Integer.parseInt(millis));
            }
        }
        return cal.getTime();
    }

    /**
     * A date for display, in the default locale.
     */
    public static String dateToString(long a_Date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(a_Date));
    }

    /**
     * SyncML MD5 credentials: b64(md5(b64(md5(login:password)):nonce)).
     */
    public static String getMD5Key(String a_Login, String a_Password, String a_Nonce) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] userDigest = Base64.encodeBase64(md5.digest((a_Login + ":" + a_Password).getBytes("UTF-8")));
            md5.reset();
            md5.update(userDigest);
            md5.update(":".getBytes("UTF-8"));
            md5.update(a_Nonce.getBytes("UTF-8"));
            return new String(Base64.encodeBase64(md5.digest()), "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits a text at each separator.
     *
     * @param a_SkipEmpty leaves out the empty parts
     */
    public static String[] split(String a_String, char a_Separator, boolean a_SkipEmpty) {
        List<String> parts = new ArrayList<String>();
        if (a_String != null) {
            int start = 0;
            int end;
            do {
                end = a_String.indexOf(a_Separator, start);
                String part = end < 0 ? a_String.substring(start) : a_String.substring(start, end);
                if (!a_SkipEmpty || part.length() > 0) {
                    parts.add(part);
                }
                start = end + 1;
            } while (end >= 0);
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * @return the number, or 0 if the text is no number
     */
    public static long toLong(String a_Value) {
        try {
            return Long.parseLong(a_Value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @return the bytes as hexa digits without separator, or null for null bytes
     */
    public static StringBuffer bytesToHexaRaw(byte[] a_Bytes) {
        if (a_Bytes == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(a_Bytes.length * 2);
        for (byte b : a_Bytes) {
            buffer.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return buffer;
    }

    /**
     * Reads each pair of hexa digits as one character (8 bits); a final odd digit is left out.
     */
    public static String convertHexToString(String a_Hex) {
        StringBuilder result = new StringBuilder(a_Hex.length() / 2);
        for (int i = 0; i + 1 < a_Hex.length(); i += 2) {
            result.append((char) Integer.parseInt(a_Hex.substring(i, i + 2), 16));
        }
        return result.toString();
    }
}
