/*
 * Wraps a start and end timestamp in seconds since the epoch, plus a named time zone. It answers
 * whether the current moment falls inside the range and builds short labels for it. Each method
 * multiplies by 1000 to reach milliseconds before comparing with the clock or formatting. Time
 * labels and the Today/Tomorrow check use the stored zone with US locale, while isToday relies on
 * DateUtils.
 */
package com.jallerel.streetfood.shared.misc;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OpeningTimeRange {
    private long start;
    private long end;
    private TimeZone timeZone;

    public OpeningTimeRange(String timeZoneName, long start, long end) {
        this.start = start;
        this.end = end;
        // TimeZone.getTimeZone returns GMT for an unrecognized ID rather than failing, so labels
        // then show GMT times.
        timeZone = TimeZone.getTimeZone(timeZoneName);
    }

    public boolean isOpen() {
        return isCurrentTimeInRange(start, end);
    }

    public boolean isToday () {
        // DateUtils.isToday judges against the device's default time zone, not the stored one, so
        // near midnight it can differ from toFriendlyDay.
        return DateUtils.isToday(start * 1000);
    }
    public String toFriendlyTime(){
        return getFriendlyTimeRange(start, end);
    }
    public String toFriendlyDay(){
        return getFriendlyDay(start);
    }

    private boolean isCurrentTimeInRange(long start, long end) {
        long currentTime = System.currentTimeMillis();
        // Both bounds are inclusive: with start 100 and end 200, the range is open from 100000
        // through 200000 milliseconds.
        return (start * 1000) <= currentTime && (end * 1000) >= currentTime;
    }

    private String getFriendlyTimeRange(long start, long end) {
        boolean open = isCurrentTimeInRange(start, end);

        String endTime = getFriendlyTime(end).toString();
        // If the range is open now, this gives "until 5 PM"; otherwise it gives "11:30 AM - 5 PM".
        return open ? "until " + endTime : getFriendlyTime(start) + " - " + endTime;
    }

    private String getFriendlyTime(long timestampInUTC) {
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        format.setTimeZone(timeZone);
        // Whole hours drop their minutes, so "5:00 PM" becomes "5 PM" and "5:30 PM" is unchanged.
        return format.format(new Date(timestampInUTC * 1000)).replace(":00", "");
    }


    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Era, year and day of year are read in each calendar's own zone, and both calendars here
        // are built from timeZone.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private String getFriendlyDay(long timestampInUTC) {
        long timestampInMillisecondsUTC = timestampInUTC * 1000;

        Calendar vendorCal = Calendar.getInstance(timeZone, Locale.US);
        vendorCal.setTimeInMillis(timestampInMillisecondsUTC);

        // A new calendar holds the current instant, seen in the vendor's zone.
        Calendar today = Calendar.getInstance(timeZone, Locale.US);
        if (isSameDay(today, vendorCal))
            return "Today";

        Calendar tomorrow = Calendar.getInstance(timeZone, Locale.US);
        // add rolls across month and year ends, so the last day of a year plus one lands on day 1
        // of the next year.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        if (isSameDay(tomorrow, vendorCal))
            return "Tomorrow";

        //EEEE will display the name of the day
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE", Locale.US);
        formatter.setTimeZone(timeZone);
        // Any other date, past or more than a day ahead, gets its full weekday name, such as
        // "Wednesday".
        return formatter.format(new Date(timestampInMillisecondsUTC));
    }
}
