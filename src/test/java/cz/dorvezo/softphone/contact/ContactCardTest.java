/*
 * Stores a contact in the engine from JSON, reads it back through Contact, and drives a
 * ContactCardView with synthetic taps. The Phone rule supplies the application whose queue of
 * started activities is checked after each tap. The engine's call count grows across the whole
 * test: one call after the number row is tapped, and two after the rebuilt card's message slot
 * dials.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.Phone;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.ContactId;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.message.MessageDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {

    @Rule
    public Phone mPhone = new Phone(true);

    /**
     * Converts the target's screen position into coordinates relative to the container and sends a
     * down/up pair at the target's centre, so the container's own touch handling picks the child.
     * A target at screen (120, 300) sized 80x40 inside a container at (20, 100) is tapped at (140,
     * 220). Idling the main looper for a second lets posted click handlers run before the caller
     * asserts.
     */
    private static void tap(ViewGroup container, View target) {
        int[] at = new int[2], origin = new int[2];
        target.getLocationOnScreen(at);
        container.getLocationOnScreen(origin);
        float x = at[0] - origin[0] + target.getWidth() / 2f, y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void contactFromTheEngineShowsItsNumbersAndTapsDialOrMessage() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The JSON holds one tel entry and one email entry, and only the tel entry is expected at
        // index 0 of getPhones().
        ContactId id = Instance.Contacts.put("{\"contactId\":\"9\",\"displayName\":\"Carol\",\"notes\":\"VIP\","
                + "\"contactEntries\":[{\"type\":\"tel\",\"uri\":\"900\",\"label\":\"work\"},"
                + "{\"type\":\"email\",\"uri\":\"carol@example.com\"}]}");
        Contact contact = new Contact(Instance.Contacts.get(id));
        assertEquals("Carol", contact.getDisplayName());
        assertEquals("900", contact.getPhones().get(0).uri);
        // Contact.from finds the contact through the intent's CONTACT_ID extra, so the string must
        // match the "9" stored above.
        Contact copy = Contact.from(new Intent().putExtra(Contact.CONTACT_ID, "9"));
        assertEquals(contact.getContactId(), copy.getContactId());
        // A contact made from just a name and a number, with null as the first argument, reports
        // itself as fake.
        Contact fake = Contact.create(null, "Stranger", "555");
        assertTrue(fake.isFakeContact());

        ContactCardView card = new ContactCardView(home);
        home.setContentView(card);
        card.initialize(contact, 0, false);
        ShadowLooper.idleMainLooper();
        View row = card.findViewById(R.id.call_layout);
        assertEquals("900", ((TextView) card.findViewById(R.id.txt_phone)).getText().toString());
        // Taps go through the layout three levels above the call row, so tap() can measure
        // coordinates against that container.
        ViewGroup container = (ViewGroup) row.getParent().getParent().getParent();
        tap(container, row);
        assertEquals(1, Instance.Calls.getNonTerminalCount());

        tap(container, card.findViewById(R.id.message_phone));
        Intent conversation = Shadows.shadowOf(mPhone.app()).getNextStartedActivity();
        // Other activities may be started first, so queued intents are discarded until one targets
        // the conversation screen.
        while (conversation != null && !MessageDetailActivity.class.getName().equals(conversation.getComponent().getClassName()))
            conversation = Shadows.shadowOf(mPhone.app()).getNextStartedActivity();
        assertNotNull(conversation);

        // With no account to send from, the message icon is hidden and its place dials.
        java.nio.file.Files.write(new java.io.File(mPhone.app().getFilesDir(), "provisioning.xml").toPath(),
                "<provisioning/>".getBytes());
        cz.dorvezo.cloudsoftphone.app.CloudphoneApplication.instance().reprovision();
        card = new ContactCardView(home);
        home.setContentView(card);
        card.initialize(contact, 0, false);
        ShadowLooper.idleMainLooper();
        tap((ViewGroup) card.findViewById(R.id.call_layout).getParent().getParent().getParent(), card.findViewById(R.id.message_phone));
        // Drains every started activity to show that none of them opened a conversation.
        for (Intent started; (started = Shadows.shadowOf(mPhone.app()).getNextStartedActivity()) != null; )
            assertNotEquals(MessageDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, Instance.Calls.getNonTerminalCount());
    }
}
