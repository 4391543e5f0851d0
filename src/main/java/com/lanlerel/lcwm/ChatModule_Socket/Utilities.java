/*
 * Static helpers that turn epoch milliseconds, passed as decimal text, into display strings and
 * day numbers in the device's time zone. formatDateSmall picks its format by comparing getDays of
 * the value with getToday, which is getDays of the current time.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utilities {

    /**
     * Returns the current epoch milliseconds as text. The value does not depend on the time zone.
     */
    public static String tsInGmt() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        tz.useDaylightTime();
        long time = cal.getTimeInMillis();
        return "" + time;
    }


    public static String formatNormalDate(String tm) {

        // Returns "-" when tm does not parse as a long.
        String returnDate = "-";
        try {
            Date cal = new Date();
            cal.setTime(Long.parseLong(tm));
            SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
            returnDate = formater.format(cal);
            Log.d("time zone", returnDate);
        } catch (Exception ex) {
        }

        return returnDate;
    }

    public static String formatDate(String tm) {

        // Returns "-" on a parse failure. The pattern adds the device zone's short name.
        String returnDate = "-";
        try {
            Date cal = new Date();
            cal.setTime(Long.parseLong(tm));
            SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss EEE dd/MMM/yyyy z");
            returnDate = formater.format(cal);
            Log.d("time zone", returnDate);
        } catch (Exception ex) {
        }

        return returnDate;
    }

    /**
     * Unlike the other formatters, this parses without a catch, so a non-numeric tm throws. For
     * example, if today is day 19000 and tm falls on day 18999, the result is "Yesterday 14:05".
     */
    public static String formatDateSmall(String tm) {

        Date cal = new Date();
        cal.setTime(Long.parseLong(tm));
        String returnDate;
        if (getDays(tm) == getToday()) {
            SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
            returnDate = formater.format(cal);
        } else if (getDays(tm) == (getToday() - 1)) {
            SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
            returnDate = "Yesterday " + formater.format(cal);
        } else {
            SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yy HH:mm");
            returnDate = formater.format(cal);
        }

        return returnDate;
    }

    public static long getDays(String tm) {
        long returnDate;

        try {
            // Whole days of the device zone since the epoch, at 86,400,000 ms per day. For
            // example, 172,800,000 gives day 2 in UTC. An unparsable value counts as today.
            long ms = Long.parseLong(tm);
            returnDate = (ms + TimeZone.getDefault().getOffset(ms)) / (1000 * 60 * 60 * 24);
        } catch (Exception e) {
            returnDate = getToday();
        }

        return returnDate;
    }

    public static long getToday() {

        Calendar calendar = Calendar.getInstance();
        return getDays("" + calendar.getTimeInMillis());
    }
}
