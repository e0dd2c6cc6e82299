// Stand-in for the host ERP platform: date and time helpers over Calendar and Timestamp.
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static Timestamp getNow() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** Today at 00:00:00.000, in milliseconds. */
    public static long getToday() {
        return clearTime(System.currentTimeMillis());
    }

    /** Adds amount units of the Calendar field to the time. */
    public static long add(long time, int amount, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    public static long clearTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static Timestamp clearTime(Timestamp time) {
        return new Timestamp(clearTime(time.getTime()));
    }

    /** First day of the time's month, at 00:00. */
    public static long getMonthStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clearTime(time));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Calendar day of week: 1 = Sunday ... 7 = Saturday. */
    public static Integer dayOfWeek(Timestamp time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time.getTime());
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /** Days from end to start (start - end), with fraction. */
    public static double getDifference(Timestamp start, Timestamp end) {
        return (start.getTime() - end.getTime()) / 86400000d;
    }

    /** Whole minutes from end to start (start - end). */
    public static int getDifferenceInMinutes(Timestamp start, Timestamp end) {
        return (int) ((start.getTime() - end.getTime()) / 60000L);
    }

    public static String formataDDMMYYYY(Timestamp time) {
        return new SimpleDateFormat("dd/MM/yyyy").format(time);
    }

    /** Parses "dd/MM/yyyy" or "dd/MM/yyyy HH:mm:ss". */
    public static Timestamp buildTimestamp(String text) throws ParseException {
        String pattern = text.trim().length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
        return new Timestamp(new SimpleDateFormat(pattern).parse(text.trim()).getTime());
    }
}
