/*
 * Converts server time strings to Joda DateTime values, and those values into display text: clock
 * strings, relative "ago" labels and duration labels in Chinese units. parseISODateTime is the one
 * string parser, and the string overloads of parseToYYYYMMDDHHMM and buildTimeAgo go through it.
 * parseToHHMM then slices the output of parseToYYYYMMDDHHMM.
 */
package cn.com.belvetor.client.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeHelper {

    private static final String FORMAT_DAYS_AGO = "%d天前";
    private static final String FORMAT_HOURS_AGO = "%d小时前";
    private static final String FORMAT_MINUTES_AGO = "%d分钟前";
    private static final String FORMAT_MINUTES_NEED = "%d分钟";
    private static final String FORMAT_HOURS_NEED = "%d小时%d分钟";

    private static final DateTimeFormatter FORMAT_ISO = ISODateTimeFormat.dateTime();
    private static final DateTimeFormatter FORMAT_YYYYMMDD = DateTimeFormat.forPattern("yyyy/MM/dd");
    private static final DateTimeFormatter FORMAT_YYYY_MM_DD = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter FORMAT_MMDD = DateTimeFormat.forPattern("MM/dd");


    /**
     * Requires a non-null iso, or length() throws. A 16-char value without 'T' is read with the
     * minute pattern in the default zone and returned at once, without the +0800 suffix. A 16-char
     * value with 'T' gains ":00" to reach 19 chars. Anything longer is cut to 19, which drops
     * fraction or zone text. The suffixed result must then fit the strict ISO layout, and Joda
     * returns it in the default zone.
     */
    public static DateTime parseISODateTime(String iso) {
        if (iso.length() == 16) {
            if (!iso.contains("T")) {
                return FORMAT_YYYY_MM_DD.parseDateTime(iso);
            }
            iso += ":00";
        }
        int length = 19;
        if (iso.length() < length) {
            length = iso.length();
        }
        iso = iso.substring(0, length);
        // Server times carry no zone; they are taken as UTC+8
        iso += ".000+0800";
        return FORMAT_ISO.parseDateTime(iso);
    }

    public static String parseToYYYYMMDDHHMM(String iso) {
        // isEmpty also covers null, so null and "" both give ""; any other input yields 16 chars.
        return TextUtils.isEmpty(iso) ? "" : parseISODateTime(iso).toString(FORMAT_YYYY_MM_DD);
    }

    public static String parseToHHMM(String iso) {
        if (TextUtils.isEmpty(iso)) {
            return "";
        } else {
            String strDate = parseToYYYYMMDDHHMM(iso);
            // The last 5 of those 16 chars are the HH:mm part.
            return strDate.substring(strDate.length() - 5);
        }
    }

    public static String parseToYYYYMMDDHHMM(int year, int month, int day, int hour, int minute) {
        return new DateTime(year, month, day, hour, minute).toString(FORMAT_YYYY_MM_DD);
    }

    public static String buildTimeAgo(String iso) {
        return buildTimeAgo(parseISODateTime(iso));
    }

    public static String buildTimeAgo(DateTime postTime) {
        DateTime now = DateTime.now();
        // Only the largest nonzero unit is shown, so 2 h 40 min gives the 2-hours text. A postTime
        // later than now makes every field negative, so no test passes and the code falls through
        // to the just-now text.
        Period period = new Period(postTime, now, PeriodType.yearMonthDayTime());
        int minutes = period.getMinutes();
        int hours = period.getHours();
        int days = period.getDays();
        int months = period.getMonths();
        int years = period.getYears();
        if (years >= 1) {
            return postTime.toString(FORMAT_YYYYMMDD);
        } else if (months >= 1) {
            return postTime.toString(FORMAT_MMDD);
        } else if (days >= 1) {
            return String.format(Locale.ENGLISH, FORMAT_DAYS_AGO, days);
        } else if (hours >= 1) {
            return String.format(Locale.ENGLISH, FORMAT_HOURS_AGO, hours);
        } else if (minutes >= 1) {
            return String.format(Locale.ENGLISH, FORMAT_MINUTES_AGO, minutes);
        } else {
            return "刚刚";
        }
    }

    public static String buildTimeOverdueByDuration(long duration) {
        // duration is in milliseconds, and PeriodType.time() has no day field, so hours can pass
        // 24. For example, 5,400,000 ms gives 1 h 30 min. Anything under two minutes gives the
        // seconds text, because the test is minutes > 1.
        Period period = new Period(duration, PeriodType.time());
        int hours = period.getHours();
        int minutes = period.getMinutes();
        if (hours >= 1) {
            return String.format(Locale.ENGLISH, FORMAT_HOURS_NEED, hours, minutes);
        } else if (minutes > 1) {
            return String.format(Locale.ENGLISH, FORMAT_MINUTES_NEED, minutes);
        } else {
            return "几秒钟";
        }
    }

    public static String buildTimeOverdueByDuration(float hour) {
        Log.d("devuser", "hour: " + hour);
        if (hour <= 0) {
            return "几秒钟";
        } else {
            // Both casts truncate: 1.75 gives 1 h 45 min, and 0.5 gives 30 min.
            int hours = (int) hour;
            int minutes = (int) ((hour - hours) * 60);
            if (hours >= 1) {
                return String.format(Locale.ENGLISH, FORMAT_HOURS_NEED, hours, minutes);
            } else if (minutes > 1) {
                return String.format(Locale.ENGLISH, FORMAT_MINUTES_NEED, minutes);
            } else {
                return "几秒钟";
            }
        }
    }

    public static boolean isWorkTime() {
        DateTime now = DateTime.now();
        int hour = now.getHourOfDay();
        // True for local hours 9 through 20, that is, from 09:00 to 20:59.
        return hour >= 9 && hour < 21;
    }
}
