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

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    private final DateTimeUtils mUtils = new DateTimeUtils();

    @Before
    public void setUp() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formatsDurationsAsNumbersAndAsText() {
        assertEquals("1:02:05", mUtils.formatDuration(3725));
        assertEquals("0:59", mUtils.formatDuration(59));
        assertEquals("1 hour 2 minutes", mUtils.formatDuration(3725, DateTimeUtils.FormatType.Text));
        assertEquals("2 hours", mUtils.formatDuration(7200, DateTimeUtils.FormatType.Text));
        assertEquals("1 second", mUtils.formatDuration(1, DateTimeUtils.FormatType.Text));
    }

    @Test
    public void formatsEventTimesIn12And24Hours() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Timestamp time = new Timestamp(1_700_000_000_000L); // 22:13 UTC
        assertEquals("10:13 PM", DateFormat.format(mUtils.getEventDateTimeFormat(time, false), time.toDate()).toString());
        assertEquals("22:13", DateFormat.format(mUtils.getEventDateTimeFormat(time, true), time.toDate()).toString());
    }

    @Test
    public void comparesDays() {
        Date morning = new Date(1_700_000_000_000L);
        assertTrue(mUtils.isSameDay(morning, new Date(morning.getTime() + 60_000)));
        assertFalse(mUtils.isSameDay(morning, new Date(morning.getTime() + 86_400_000)));
        assertTrue(mUtils.getDateBoundaryYesterday().before(mUtils.getDateBoundaryToday()));
    }
}
