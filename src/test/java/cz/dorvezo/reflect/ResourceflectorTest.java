/*
 * Checks lookups of app resources by name and type, and what each getter returns when the name
 * does not resolve: null for strings and the given default for colours and integers. setUp sets
 * the context and calls clear so each test starts from reset lookup state.
 */
package cz.dorvezo.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cz.dorvezo.ali.AndroidUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceflectorTest {

    @Before
    public void setUp() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        Resourceflector.clear();
    }

    @Test
    public void resolvesResourcesByNameWithDefaults() {
        assertEquals("Cloud Softphone", Resourceflector.getString("app_name"));
        // The default is true, but the resource exists and is false, so the resource value wins.
        assertFalse(Resourceflector.getBoolean("tablet", true));
        assertNull(Resourceflector.getString("no_such_string"));
        assertEquals(7, Resourceflector.getColor("no_such_color", 7));
        assertEquals(3, Resourceflector.getInteger("no_such_integer", 3));
        assertEquals(cz.dorvezo.cloudsoftphone.R.bool.tablet, Resourceflector.resolve("tablet", "bool"));
        // An unknown type resolves to 0 even for a name that exists as a string.
        assertEquals(0, Resourceflector.resolve("app_name", "no_such_type"));
    }
}
