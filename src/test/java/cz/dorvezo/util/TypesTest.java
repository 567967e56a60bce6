/*
 * Checks that the lenient conversion helpers fall back to the given default, or to null, when the
 * input is null or of the wrong kind, and that the array conversion maps each element into the
 * target array.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypesTest {

    @Test
    public void convertsLenientlyWithDefaults() {
        // Both "1" and "false" are read as booleans, while an unrecognised word such as "maybe"
        // keeps the default.
        assertTrue(Types.toBool("1", false));
        assertFalse(Types.toBool("false", true));
        assertTrue(Types.toBool("maybe", true));
        assertFalse(Types.toBool(null, false));

        assertEquals(5, Types.getInt(Json.parse("5"), 0));
        // A JSON string is not an int, so the default 7 comes back.
        assertEquals(7, Types.getInt(Json.parse("\"x\""), 7));
        assertEquals(3, Types.getInt(null, 3));
        assertNull(Types.getString(null));
        assertEquals("d", Types.getString(null, "d"));
        assertEquals("[1]", Types.toString(Json.parse("[1]")));
        assertNull(Types.toString(null));

        assertArrayEquals(new String[] {"1", "22"},
                          Types.<Integer, String>convert(new Integer[] {1, 22}, new String[2], String::valueOf));
    }
}
