/*
 * Exercises the notifications posted for ringing, answered, declined and missed calls, messages,
 * push tests and calls held by a cellular call. Calls and messages are created through the
 * engine's Instance API, and the main looper is drained so the notification work runs.
 * Notifications are then read back by id through the Phone rule. act sends the broadcast a
 * notification action would send, carrying the call's event id, straight to the receiver.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.Phone;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public Phone mPhone = new Phone(true);

    @Before
    public void start() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The home screen is set up and the looper drained before any call or message event is
        // raised.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when no notification with this id is posted; otherwise the posted text.
     */
    private String text(int id) {
        Notification notification = mPhone.notification(id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Calls the receiver directly instead of going through a PendingIntent; the intent carries
     * only the action and the event id.
     */
    private void act(String action, CallEvent call) {
        new NotificationBroadcastReceiver().onReceive(mPhone.app(),
                new Intent(action).putExtra(SoftphoneActivity.EXTRA_EVENT_ID, call.getEventId()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringingCallIsAnsweredAndHungUpFromItsNotification() {
        CallEvent call = Instance.Calls.incoming(null, "sip:300@sip.example.com", "Carol", false);
        ShadowLooper.idleMainLooper();
        Notification ringing = mPhone.notification(NotificationHandler.ID_CALL_INCOMING);
        assertEquals("Incoming call", text(NotificationHandler.ID_CALL_INCOMING));
        // A ringing call created with false as its last argument offers two actions and a
        // full-screen intent.
        assertEquals(2, ringing.actions.length);
        assertNotNull(ringing.fullScreenIntent);

        act(NotificationBroadcastReceiver.ACTION_ANSWER, call);
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertNull(mPhone.notification(NotificationHandler.ID_CALL_INCOMING));
        assertEquals("Call in progress", text(NotificationHandler.ID_CALL_IN_PROGRESS));
        // Other activities may have been started earlier; the loop skips them to the call screen,
        // which must carry the answered call's event id.
        Intent screen = Shadows.shadowOf(mPhone.app()).getNextStartedActivity();
        while (screen != null && !CallActivity.class.getName().equals(screen.getComponent().getClassName()))
            screen = Shadows.shadowOf(mPhone.app()).getNextStartedActivity();
        assertEquals(call.getEventId(), screen.getLongExtra(SoftphoneActivity.EXTRA_EVENT_ID, 0));

        act(NotificationBroadcastReceiver.ACTION_HANG_UP, call);
        // Hang-up leaves no live calls and no conference entries, and removes the in-progress
        // notification.
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        assertEquals(0, Instance.Calls.Conferences.count());
        assertNull(mPhone.notification(NotificationHandler.ID_CALL_IN_PROGRESS));
    }

    @Test
    public void declinedCallLeavesNoNotificationAndAMissedOneIsShown() {
        CallEvent declined = Instance.Calls.incoming(null, "sip:300@sip.example.com", null, true);
        ShadowLooper.idleMainLooper();
        // Created with true as its last argument, the ringing notification has three actions
        // instead of two.
        assertEquals(3, mPhone.notification(NotificationHandler.ID_CALL_INCOMING).actions.length);
        act(NotificationBroadcastReceiver.ACTION_DECLINE, declined);
        assertNull(mPhone.notification(NotificationHandler.ID_CALL_INCOMING));
        // A declined call must not count as missed.
        assertNull(mPhone.notification(NotificationHandler.ID_MISSED_CALL));

        CallEvent missed = Instance.Calls.incoming(null, "sip:301@sip.example.com", "Dan", false);
        // The remote side hangs up before the call is answered, which marks it missed and posts
        // the missed-call notification.
        Instance.Calls.remoteHungUp(missed);
        ShadowLooper.idleMainLooper();
        assertEquals(CallEvent.RESULT_MISSED, missed.getResult());
        assertNotNull(mPhone.notification(NotificationHandler.ID_MISSED_CALL));

        ((SoftphoneApplication) mPhone.app()).cancelMissedCallNotification();
        assertNull(mPhone.notification(NotificationHandler.ID_MISSED_CALL));
    }

    @Test
    public void incomingMessageIsNotified() {
        Instance.Messages.incoming(null, "sip:400@sip.example.com", "See you at five");
        ShadowLooper.idleMainLooper();
        Notification message = mPhone.notification(NotificationHandler.ID_MESSAGE);
        assertNotNull(message);
        ((SoftphoneApplication) mPhone.app()).cancelMessageNotification();
        assertNull(mPhone.notification(NotificationHandler.ID_MESSAGE));
    }

    @Test
    public void pushTestIsScheduledThenArrives() {
        // The first drain shows the scheduled toast; advancing the clock one second delivers the
        // arrival toast.
        Instance.Notifications.Push.scheduleTest(null, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Push test scheduled", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Push notifications work", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gsmCallPutsTheSipCallOnHoldWithANotification() {
        CallEvent call = Instance.Calls.dial(null, "sip:500@sip.example.com", false);
        Instance.Calls.remoteAnswered(call);
        // Simulates the phone going off-hook for a cellular call; the SIP call must go on local
        // hold and get its own notification.
        mPhone.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        ShadowLooper.idleMainLooper();
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
        assertNotNull(mPhone.notification(NotificationHandler.ID_CALL_PUT_ON_HOLD));
    }
}
