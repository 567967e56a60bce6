/*
 * Exercises the date and time helpers: durations as clock digits and as words, the format pattern
 * picked for an event by how old it is, and day comparison. The shared context is set to the test
 * application before each test, and the expected strings assume an English locale with a 12-hour
 * clock.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.event.Timestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    private final DateTimeUtils mUtils = new DateTimeUtils();

    @Before
    public void setUp() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formatsDurationsAsNumbersAndAsText() {
        // 3725 seconds is 1 h 2 min 5 s: hours stay unpadded, minutes and seconds get two digits,
        // and under an hour only minutes and seconds show.
        assertEquals("1:02:05", mUtils.formatDuration(3725));
        assertEquals("0:59", mUtils.formatDuration(59));
        // The text form drops the 5 seconds of 3725, leaves out the zero minutes of 7200, and uses
        // the singular for a count of 1.
        assertEquals("1 hour 2 minutes", mUtils.formatDuration(3725, DateTimeUtils.FormatType.Text));
        assertEquals("2 hours", mUtils.formatDuration(7200, DateTimeUtils.FormatType.Text));
        assertEquals("1 second", mUtils.formatDuration(1, DateTimeUtils.FormatType.Text));
    }

    @Test
    public void eventsOfTodayGetTheTimeOlderOnesTheDate() {
        Calendar cal = Calendar.getInstance();
        // 00:30 on the current date keeps the event on today whenever the test runs, and gives a
        // known clock reading.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 30);
        Timestamp today = new Timestamp(cal.getTimeInMillis());
        DateTimeUtils utils = new DateTimeUtils();
        // Today's event gets a time pattern: the one for false renders 00:30 as 12:30 AM, while
        // the one for true is the 24-hour kk:mm.
        assertEquals("12:30 AM", DateFormat.format(utils.getEventDateTimeFormat(today, false), today.toDate()).toString());
        assertEquals("kk:mm", utils.getEventDateTimeFormat(today, true));

        // On the first day of the year, yesterday falls in the previous year, so the month-and-day
        // case is skipped.
        if (cal.get(Calendar.DAY_OF_YEAR) > 1) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals("MM/dd", utils.getEventDateTimeFormat(new Timestamp(cal.getTimeInMillis()), true));
        }
        // An event a year back needs the pattern with the two-digit year.
        cal.add(Calendar.YEAR, -1);
        assertEquals("MM/dd/yy", utils.getEventDateTimeFormat(new Timestamp(cal.getTimeInMillis()), false));
    }

    @Test
    public void comparesDays() {
        Date morning = new Date(1_700_000_000_000L);
        assertTrue(mUtils.isSameDay(morning, new Date(morning.getTime() + 60_000)));
        assertFalse(mUtils.isSameDay(morning, new Date(morning.getTime() + 86_400_000)));
        assertTrue(mUtils.getDateBoundaryYesterday().before(mUtils.getDateBoundaryToday()));
    }
}
