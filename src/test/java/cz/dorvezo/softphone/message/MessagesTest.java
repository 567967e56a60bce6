/*
 * Exercises the messaging screens under Robolectric: opening an existing conversation, composing a
 * new message to typed and picked recipients, replying from a message notification, and running
 * without the contacts permission. Each test runs under the Phone rule and starts from a home
 * screen and two stored contacts made in start(). Messages arrive through
 * Instance.Messages.incoming and are checked through the screen's list adapter or through
 * Instance.Events, which stores the sent MessageEvent.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.Phone;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.app.SoftphoneActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Rule
    public Phone mPhone = new Phone(true);

    private HomeActivity mHome;

    @Before
    public void start() throws Exception {
        // The home screen is built before any message screen, so it is the activity in front; the
        // permission test reads the request that was recorded on it.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Contact suggestions in the recipient bar need READ_CONTACTS; the last test takes it away
        // again before it builds its screen.
        org.robolectric.Shadows.shadowOf(mPhone.app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // Two contacts: Ann has two numbers and Bob has one, "888". Typing "bob" therefore matches
        // one row, and picking it adds 888.
        Instance.Contacts.put("{\"contactId\":\"7\",\"displayName\":\"Ann Smith\",\"contactEntries\":["
                + "{\"type\":\"tel\",\"uri\":\"777 111\"},{\"type\":\"tel\",\"uri\":\"777 222\"}]}");
        Instance.Contacts.put("{\"contactId\":\"8\",\"displayName\":\"Bob\",\"contactEntries\":[{\"type\":\"tel\",\"uri\":\"888\"}]}");
    }

    /**
     * Types the text, taps send, then drains the main looper so that work posted by the send runs
     * before the caller asserts.
     */
    private static void send(MessageDetailActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.message_input)).setText(text);
        screen.findViewById(R.id.message_send).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void conversationShowsItsMessagesAndSendsNewOnes() {
        // The received message creates a conversation. Passing its stream key opens that
        // conversation, which is why the address bar stays hidden.
        MessageEvent received = Instance.Messages.incoming(null, "sip:400@sip.example.com", "Hi there");
        MessageDetailActivity screen = Robolectric.buildActivity(MessageDetailActivity.class, new Intent()
                .putExtra(SoftphoneActivity.EXTRA_STREAM_KEY, received.getStreamKey())
                .putExtra(SoftphoneActivity.EXTRA_SHOW_KEYBOARD, true)).setup().get();
        ListView messages = screen.findViewById(R.id.message_list);
        // The list starts with the one received message, so the reply sent below becomes item 1.
        assertEquals(1, messages.getAdapter().getCount());
        assertTrue(screen.findViewById(R.id.message_input).isFocused());
        assertEquals(View.GONE, screen.findViewById(R.id.address_view).getVisibility());

        send(screen, "Hello back");
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Hello back", messages.getAdapter().getItem(1).toString());
    }

    @Test
    public void newMessageGoesToTheTypedAndPickedRecipients() {
        // With no stream key this is a new message, so the address bar is shown for picking
        // recipients.
        MessageDetailActivity screen = Robolectric.buildActivity(MessageDetailActivity.class).setup().get();
        AddressView address = screen.findViewById(R.id.address_view);
        assertEquals(View.VISIBLE, address.getVisibility());
        EditText to = address.findViewById(R.id.address_input);

        // A comma closes the entry and the space inside the number is dropped, so "123 456"
        // becomes 123456. The bar then holds two children.
        to.setText("123 456, ");
        assertEquals("[123456]", address.getRecipientsList().toString());
        assertEquals(2, ((android.view.ViewGroup) address.findViewById(R.id.addressbar)).getChildCount());

        to.setText("bob");
        ListView contacts = address.findViewById(R.id.contactListView);
        assertEquals(1, contacts.getAdapter().getCount());
        // Clicking row 0 of the filtered list adds Bob's only number after the typed one.
        contacts.performItemClick(null, 0, 0);
        assertEquals("[123456, 888]", address.getRecipientsList().toString());

        // Entering a number that is already a recipient removes it instead of adding it twice.
        to.setText("888, ");
        assertEquals("[123456]", address.getRecipientsList().toString());

        // One MessageEvent is stored for the one remaining recipient, and the address bar hides
        // once the message is sent.
        send(screen, "Meeting at five");
        EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        assertEquals(1, Instance.Events.fetch(query).events.length);
        assertEquals("123456", Instance.Events.fetch(query).events[0].getRemoteUser(0).getTransportUri());
        assertEquals(View.GONE, address.getVisibility());
    }

    @Test
    public void aTypedSipUserIsARecipientAndAnEmptyEntryNone() {
        MessageDetailActivity screen = Robolectric.buildActivity(MessageDetailActivity.class).setup().get();
        AddressView address = screen.findViewById(R.id.address_view);
        EditText to = address.findViewById(R.id.address_input);
        // A bare user name with no scheme is kept as typed. The entry made only of a space and a
        // comma adds no recipient.
        to.setText("anna.k, ");
        to.setText(" , ");
        assertEquals("[anna.k]", address.getRecipientsList().toString());

        send(screen, "Hi Anna");
        EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        assertEquals("anna.k", Instance.Events.fetch(query).events[0].getRemoteUser(0).getTransportUri());
    }

    @Test
    public void notificationOfOneConversationRepliesWithTheKeyboard() {
        MessageEvent received = Instance.Messages.incoming(null, "sip:400@sip.example.com", "Hi there");
        // Drain the looper so that the message notification is posted before it is read.
        ShadowLooper.idleMainLooper();
        Notification notification = mPhone.notification(NotificationHandler.ID_MESSAGE);
        assertEquals("Reply", notification.actions[0].title.toString());
        // The reply action's pending intent opens the home screen, which then starts the
        // conversation screen; the test builds that second activity from the intent the home
        // screen started.
        Intent reply = Shadows.shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, reply).setup().get();
        MessageDetailActivity screen = Robolectric.buildActivity(MessageDetailActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(received.getStreamKey(), screen.getIntent().getStringExtra(SoftphoneActivity.EXTRA_STREAM_KEY));
        assertTrue(screen.findViewById(R.id.message_input).isFocused());
    }

    @Test
    public void withoutTheContactsPermissionNoContactsAreOffered() {
        // Denied before the screen is built, so the screen asks for the permission while it is
        // created.
        org.robolectric.Shadows.shadowOf(mPhone.app()).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        MessageDetailActivity screen = Robolectric.buildActivity(MessageDetailActivity.class).setup().get();
        // Asked through the activity in front while the screen was made.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = org.robolectric.Shadows.shadowOf(mHome).getLastRequestedPermission();
        // The denial is fed back through the library's permission handler. After the looper
        // drains, the contact list is hidden.
        cz.dorvezo.libsoftphone.permission.Permission.onRequestPermissionsResult(mHome, request.requestCode,
                request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screen.findViewById(R.id.contactListView).getVisibility());
    }
}
