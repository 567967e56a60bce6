/*
 * Checks the conversions from streams to text and colours, including the null results for empty,
 * unparsable or null input.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class ConversionsTest {

    @Test
    public void convertsStreamsToTextAndColours() {
        // CRLF and LF both end lines, and the trailing break is dropped: a, CRLF, b, LF comes back
        // as a, LF, b.
        assertEquals("a\nb", Conversions.toString(new ByteArrayInputStream("a\r\nb\n".getBytes())));
        // An empty stream gives null, not an empty string.
        assertNull(Conversions.toString(new ByteArrayInputStream(new byte[0])));
        assertEquals(Integer.valueOf(Color.RED), Conversions.toColor(new ByteArrayInputStream("#ff0000".getBytes())));
        assertNull(Conversions.toColor("red!"));
        assertNull(Conversions.toBitmap(null));
    }
}
