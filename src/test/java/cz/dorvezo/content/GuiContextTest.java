/*
 * Checks GuiContext keys. Values written through one instance are read back by a fresh instance
 * over the same application context, and a listener registered for a key hears a change only after
 * onInitialized and only when the value really changes.
 */
package cz.dorvezo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuiContextTest {

    @Test
    public void keysPersistAndRegisteredListenersHearChangesOnceInitialized() {
        // The context is set before any GuiContext is created, so both instances below share the
        // same application.
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        GuiContext context = new GuiContext();
        List<Preferences.Key<?>> changed = new ArrayList<>();
        context.register(changed::add, context.eulaAgreed);

        context.eulaAgreed.set(true);
        // A set made before onInitialized is not reported.
        assertTrue(changed.isEmpty());

        context.onInitialized();
        context.eulaAgreed.set(false);
        context.eulaAgreed.set(false);
        context.eulaShown.set(true);
        context.incomingCallsMode.set("keepAwake");
        // Of four writes after initializing, only one is heard: eulaAgreed going from true to
        // false. The repeated false is no change, and the other keys were never registered.
        assertEquals(1, changed.size());
        assertEquals(context.eulaAgreed, changed.get(0));

        GuiContext reopened = new GuiContext();
        assertFalse(reopened.eulaAgreed.get());
        assertTrue(reopened.eulaShown.get());
        assertEquals("keepAwake", reopened.incomingCallsMode.get());
        // swipeBetweenTabs was never set, so this shows that its default is true.
        assertTrue(reopened.swipeBetweenTabs.get());
    }
}
