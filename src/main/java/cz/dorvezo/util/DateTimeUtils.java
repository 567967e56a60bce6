/*
 * Date and duration helpers for event lists. Each instance computes, once at construction, the
 * midnight boundaries of yesterday, today, tomorrow and the day after, and compares or formats
 * dates against them, so those boundaries belong to the day the instance was created. Durations in
 * seconds are split into hours, minutes and seconds and rendered either as numeric strings or as
 * plural-aware text from string resources.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.text.format.DateUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.event.Timestamp;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    public static enum FormatType {Number, Text}

    /**
     * Indexes into dateBoundaries, matching the order of the array that getDateObjects returns.
     */
    private final int ID_TODAY            = 0;
    private final int ID_YESTERDAY        = 1;
    private final int ID_TOMORROW         = 2;
    private final int ID_DAYAFTERTOMORROW = 3;

    private Date[] dateBoundaries = getDateObjects();

    public Date getDateBoundaryDayAfterTomorrow() {
        return dateBoundaries[ID_DAYAFTERTOMORROW];
    }

    public Date getDateBoundaryTomorrow() {
        return dateBoundaries[ID_TOMORROW];
    }

    public Date getDateBoundaryToday() {
        return dateBoundaries[ID_TODAY];
    }

    public Date getDateBoundaryYesterday() {
        return dateBoundaries[ID_YESTERDAY];
    }

    private final Date[] getDateObjects() {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Clearing these fields leaves midnight of the current day in the default time zone;
        // AM_PM is cleared too, or an afternoon would leave noon.
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        final Date dateToday = cal.getTime();

        // The offsets step from one result to the next, not from today: -1 gives yesterday, +2
        // from yesterday gives tomorrow, and +1 more gives the day after. From day 10 this gives
        // 9, 11 and 12, and add rolls over month and year ends.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        final Date dateYesterday = cal.getTime();

        cal.add(Calendar.DAY_OF_MONTH, 2);
        final Date dateTommorrow = cal.getTime();

        cal.add(Calendar.DAY_OF_MONTH, 1);
        final Date dateDayAfterTommorrow = cal.getTime();

        return new Date[]{dateToday, dateYesterday, dateTommorrow, dateDayAfterTommorrow};
    }

    public boolean isSameDay(Date currentEventDate, Date previousEventDate) {
        final Calendar currentCal = Calendar.getInstance();
        final Calendar      previousCal = Calendar.getInstance();
        currentCal.setTime(currentEventDate);
        previousCal.setTime(previousEventDate);
        // Day, month and year are all read in the default time zone, and the two dates count as
        // the same day only when all three match.
        return currentCal.get(Calendar.DAY_OF_MONTH) == previousCal.get(Calendar.DAY_OF_MONTH)
               && currentCal.get(Calendar.MONTH) == previousCal.get(Calendar.MONTH)
               && currentCal.get(Calendar.YEAR) == previousCal.get(Calendar.YEAR);
    }

    public boolean isSameYear(Date currentEventDate, Date previousEventDate) {
        final Calendar currentCal = Calendar.getInstance();
        final Calendar      previousCal = Calendar.getInstance();
        currentCal.setTime(currentEventDate);
        previousCal.setTime(previousEventDate);
        return currentCal.get(Calendar.YEAR) == previousCal.get(Calendar.YEAR);
    }

    /**
     * An event of today gets the time (12 or 24 hours), an earlier one of this year the day and
     * month, an older one the date with the year.
     */
    public String getEventDateTimeFormat(Timestamp eventTime, boolean is24HourFormat) {
        final Date date = eventTime.toDate();
        // Anything at or after today's midnight, including future events, gets the time format.
        if (!date.before(getDateBoundaryToday()))
            return is24HourFormat ? mTimeSameDay24HourFormat : mTimeSameDayFormat;
        return isSameYear(getDateBoundaryToday(), date) ? mDateSameYearFormat : mDateDifferentYearFormat;
    }

    /**
     * These are pattern strings only; getEventDateTimeFormat returns them and the caller applies
     * them to the time.
     */
    private final String mTimeSameDayFormat = "hh:mm a";
    private final String mTimeSameDay24HourFormat = "kk:mm";
    private final String mDateSameYearFormat          = "MM/dd";
    private final String mDateDifferentYearFormat     = "MM/dd/yy";

    public String formatDuration(long seconds) {
        return formatDuration(seconds, FormatType.Number);
    }

    public String formatDuration(long seconds, FormatType formatType) {
        int minutes = 0;
        // Example: 3725 seconds becomes 62 minutes and 5 seconds, and the next step turns that
        // into 1 hour and 2 minutes.
        if (seconds >= 60) {
            minutes = (int) seconds / 60;
            seconds %= 60;
        }

        int hours = 0;
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes %= 60;
        }

        if (formatType == FormatType.Text) {
            return formatDurationToText(hours, minutes, (int) seconds, R.plurals.hours,
                                        R.plurals.minutes, R.plurals.seconds);
        }

        return formatDurationToNumber(hours, minutes, (int) seconds);
    }

    private String formatDurationToNumber(int hours, int minutes, int seconds) {
        // The hours appear only when they are non-zero, so 125 seconds uses lbl_duration_ms with 2
        // and 5.
        return hours > 0
               ? AndroidUtil.getString(R.string.lbl_duration_hms, hours, minutes, seconds)
               : AndroidUtil.getString(R.string.lbl_duration_ms, minutes, seconds);
    }

    private String formatDurationToText(int hour, int min, int sec, int resHour, int resMin, int resSec) {
        // At most the two largest units are shown, so with hours present the seconds are dropped:
        // 1 h 2 min 5 s becomes hours-and-minutes text. Seconds alone are used only under a
        // minute, and 0 seconds still prints the seconds plural.
        if (hour > 0) {
            return getDuration(hour, min, resHour, resMin);
        } else if (min > 0) {
            return getDuration(min, sec, resMin, resSec);
        }
        return AndroidUtil.getString(resSec, sec);
    }

    private String getDuration(int unit1, int unit2, int res1, int res2) {
        // A zero unit becomes an empty string, and trim strips any leading or trailing whitespace
        // that this leaves in lbl_duration, for example for exactly 2 hours and 0 minutes.
        return AndroidUtil.getString(R.string.lbl_duration, getDurationUnit(unit1, res1),
                                     getDurationUnit(unit2, res2))
                          .trim();
    }

    private String getDurationUnit(int unit, int res) {
        return unit > 0 ? AndroidUtil.getString(res, unit) : "";
    }

    /**
     * Formats the date, omitting the year for dates in the current year.
     */
    public String getFormattedDate(Date date) {
        // DateUtils lays out month and day for the device locale; the flags below only decide
        // whether the year is shown.
        final Context context = AndroidUtil.getContext();
        final boolean isSameYear  = isSameYear(getDateBoundaryToday(), date);
        final int flags = isSameYear ? DateUtils.FORMAT_NO_YEAR
                          : DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }
}
