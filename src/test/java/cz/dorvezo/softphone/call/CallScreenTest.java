/*
 * Drives the in-call screen against calls created through the engine's Instance API. It covers
 * ringing, answering, hold, mute, audio route, keypad, recording, video, security status,
 * transfers, conferences and the system call log. Each test starts from the home screen and opens
 * the screen for one call by its event id through open. Buttons sit either in the bottom sheet
 * (reached by click and shown) or inside action views whose clickable part is the _action_btn
 * child. Results are checked both in the engine's state and in what the screen shows, usually
 * after draining the main looper.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.Phone;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    @Rule
    public Phone mPhone = new Phone(true);

    @Before
    public void start() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The event id extra selects the call shown; the looper is drained so the screen reflects the
     * call state before the test reads it.
     */
    private CallActivity open(CallEvent call) {
        CallActivity screen = Robolectric.buildActivity(CallActivity.class,
                new Intent().putExtra(SoftphoneActivity.EXTRA_EVENT_ID, call.getEventId())).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** @return An outgoing call that the remote side answered. */
    private static CallEvent answered(String uri) {
        // No drain here: open drains once the screen is built.
        CallEvent call = Instance.Calls.dial(null, uri, false);
        Instance.Calls.remoteAnswered(call);
        return call;
    }

    /**
     * Looks the id up inside the bottom sheet only, so the same id elsewhere on the screen is
     * never matched.
     */
    private static void click(CallActivity screen, int id) {
        screen.findViewById(R.id.bottom_sheet).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(CallActivity screen, int id) {
        return screen.findViewById(R.id.bottom_sheet).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(CallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void incomingCallIsAnsweredControlledAndHungUpFromTheScreen() {
        CallEvent call = Instance.Calls.incoming(null, "sip:300@sip.example.com", "Carol", false);
        CallActivity screen = open(call);
        assertEquals("Carol", text(screen, R.id.namefield));
        assertEquals("sip:300@sip.example.com", text(screen, R.id.numberfield));
        // A ringing voice call offers answer, reject, ignore and forward, but neither video answer
        // nor hang-up.
        assertTrue(shown(screen, R.id.answer_btn) && shown(screen, R.id.reject_btn) && shown(screen, R.id.ignore_btn)
                   && shown(screen, R.id.forward_btn));
        assertFalse(shown(screen, R.id.answer_video_btn));
        assertFalse(shown(screen, R.id.hangup_btn));
        // The ringing call has the tall top without its action bar.
        View photo = screen.findViewById(R.id.user_photo);
        // Tall top: the photo has a fixed positive height and the action bar is gone.
        assertTrue(photo.getLayoutParams().height > 0 && screen.findViewById(R.id.call_actions).getVisibility() == View.GONE);

        click(screen, R.id.answer_btn);
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        // The compact top: two action margins, the action bar and the info band (dp = px here).
        assertEquals(2 * 16 + 56 + 96, photo.getLayoutParams().height);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_actions).getVisibility());
        assertTrue(shown(screen, R.id.hangup_btn));
        assertFalse(shown(screen, R.id.answer_btn));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_controls).getVisibility());

        // Hold toggles: the first click holds the call locally, the second releases it.
        screen.findViewById(R.id.hold_btn).findViewById(R.id._action_btn).performClick();
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
        screen.findViewById(R.id.hold_btn).findViewById(R.id._action_btn).performClick();
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(call).local);

        // Mute sits in the action bar, not the bottom sheet, so the lookup starts from
        // call_actions.
        screen.findViewById(R.id.call_actions).findViewById(R.id.mute_btn).performClick();
        assertTrue(Instance.Audio.isMuted());
        // With no headset route, speaker toggles between speaker and receiver.
        screen.findViewById(R.id.speaker_btn).performClick();
        assertEquals(AudioRoute.Speaker, Instance.Audio.getCallAudioRoute());
        screen.findViewById(R.id.speaker_btn).performClick();
        assertEquals(AudioRoute.Receiver, Instance.Audio.getCallAudioRoute());

        screen.findViewById(R.id.keypad_btn).findViewById(R.id._action_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.keypad).getVisibility());
        // Keypad keys are found by their tag, which is the character they send.
        screen.findViewById(R.id.keys).findViewWithTag("1").performClick();
        screen.findViewById(R.id.keys).findViewWithTag("#").performClick();
        assertEquals("1#", Instance.Calls.getDtmf(call));
        // Sent digits accumulate both in the engine and on screen.
        assertEquals("1#", text(screen, R.id.calldmtf));
        screen.findViewById(R.id.dtmf_cross).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.dtmf).getVisibility());

        click(screen, R.id.hangup_btn);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertTrue(screen.isFinishing());
    }

    private Intent ringingNotificationBody() {
        // The intent saved in the ringing notification's content PendingIntent, that is, what
        // tapping its body starts.
        return Shadows.shadowOf(mPhone.notification(NotificationHandler.ID_CALL_INCOMING).contentIntent).getSavedIntent();
    }

    @Test
    public void ringingNotificationBodyOpensItsCall() {
        Instance.Calls.incoming(null, "sip:310@sip.example.com", "Fay", false);
        ShadowLooper.idleMainLooper();
        // Starts the call screen as the system would from that intent; it must stay open on the
        // ringing call.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, ringingNotificationBody()).setup();
        CallActivity screen = controller.get();
        assertFalse(screen.isFinishing());
        assertTrue(shown(screen, R.id.answer_btn));
        click(screen, R.id.answer_btn);

        // A second call rings while the screen is on top.
        Instance.Calls.incoming(null, "sip:311@sip.example.com", "Gus", false);
        ShadowLooper.idleMainLooper();
        // Delivers the new notification's intent to the screen already open; it must switch to the
        // new ringing call.
        controller.newIntent(ringingNotificationBody());
        assertEquals("Gus", text(screen, R.id.namefield));
        assertTrue(shown(screen, R.id.answer_btn));
    }

    /** @return The colour drawn at the top of the button, around its icon: 0 for none. */
    private static int highlight(View button) {
        // The view must be laid out with a non-zero size, since createBitmap rejects a zero width
        // or height.
        Bitmap shown = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(shown));
        return shown.getPixel(button.getWidth() / 2, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void holdPulsesAndMuteAndSpeakerShowTheirState() {
        CallEvent call = answered("sip:320@sip.example.com");
        CallActivity screen = open(call);

        View hold = screen.findViewById(R.id.hold_btn).findViewById(R.id._action_btn);
        hold.performClick();
        // Robolectric's frames run an animation to its end at once: the test seeks it.
        ValueAnimator pulse = ReflectionHelpers.getField(hold, "mAnimation");
        pulse.setCurrentPlayTime(0);
        int start = highlight(hold);
        pulse.setCurrentPlayTime(pulse.getDuration());
        // The highlight at the start and at the end of the pulse must differ.
        assertNotEquals(start, highlight(hold));

        View mute = screen.findViewById(R.id.call_actions).findViewById(R.id.mute_btn);
        mute.performClick();
        // Mute draws a highlight when on and none when off.
        assertNotEquals(0, highlight(mute));
        mute.performClick();
        assertEquals(0, highlight(mute));

        View speaker = screen.findViewById(R.id.speaker_btn);
        speaker.performClick();
        // The route change reaches the button through the looper, so it is drained before drawing.
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, highlight(speaker));
        speaker.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, highlight(speaker));
    }

    @Test
    public void videoShowsAndSendsTheChosenCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces front and camera 1 keeps the default facing, so choosing the rear camera
        // must open id 1.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        CallEvent call = answered("sip:330@sip.example.com");
        CallActivity screen = open(call);

        screen.onMenuItemClick(TopView.MENU_REAR_CAMERA);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.findViewById(R.id.incoming_video_view).getHeight() > 0);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The engine's static sCamera holds the opened camera; one preview frame fed to it must
        // count as one frame for this call.
        Camera rear = ReflectionHelpers.getStaticField(Instance.Video.class, "sCamera");
        Shadows.shadowOf(rear).invokePreviewCallback(new byte[16]);
        assertEquals(1, Instance.Video.getFrameCount(call.getEventId()));

        screen.onMenuItemClick(TopView.MENU_FRONT_CAMERA);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching to the front camera opens id 0 and releases the rear camera.
        assertTrue(Shadows.shadowOf(rear).isReleased());
    }

    @Test
    public void rejectedAndIgnoredCallsCloseTheScreen() {
        CallEvent rejected = Instance.Calls.incoming(null, "sip:301@sip.example.com", null, false);
        CallActivity screen = open(rejected);
        click(screen, R.id.reject_btn);
        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(rejected));
        assertTrue(screen.isFinishing());

        // Created with true as its last argument, this ringing call also offers video answer.
        CallEvent ignored = Instance.Calls.incoming(null, "sip:302@sip.example.com", null, true);
        screen = open(ignored);
        assertTrue(shown(screen, R.id.answer_video_btn));
        click(screen, R.id.ignore_btn);
        assertTrue(screen.isFinishing());
        assertNull(Instance.Calls.getRingtone(ignored));
        // Ignore only silences and closes the screen: the ringtone is gone but the call keeps
        // ringing.
        assertEquals(Call.State.IncomingRinging, Instance.Calls.getState(ignored));
    }

    @Test
    public void busyOutgoingCallOffersRetryAndClose() {
        CallEvent call = Instance.Calls.dial(null, "sip:400@sip.example.com", false);
        CallActivity screen = open(call);
        assertTrue(shown(screen, R.id.hangup_btn));
        Instance.Calls.remoteBusy(call);
        ShadowLooper.idleMainLooper();
        // On busy the screen stays open and offers retry and close.
        assertFalse(screen.isFinishing());
        assertTrue(shown(screen, R.id.retry_btn) && shown(screen, R.id.close_btn));

        click(screen, R.id.retry_btn);
        // Retry leaves exactly one live call, and the app's current call event is trying.
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        assertEquals(Call.State.Trying, Instance.Calls.getState(cz.dorvezo.app.Application.instance().getCurrentCallEvent()));
        click(screen, R.id.hangup_btn);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondCallCanBeSwitchedToAndJoined() {
        CallEvent first = Instance.Calls.dial(null, "sip:500@sip.example.com", false);
        CallEvent second = Instance.Calls.incoming(null, "sip:501@sip.example.com", "Dan", false);
        // The first call is only dialled and the second answered, so two calls exist and the
        // switch button is shown.
        Instance.Calls.answer(second);
        CallActivity screen = open(second);
        assertTrue(shown(screen, R.id.switch_btn));
        // The other call is not established yet: nothing is joined, and both stay switchable.
        screen.findViewById(R.id.join_btn).findViewById(R.id._action_btn).performClick();
        assertEquals(2, Instance.Calls.Conferences.count());

        click(screen, R.id.switch_btn);
        // Switch makes the first call the app's current call event.
        assertEquals(first, cz.dorvezo.app.Application.instance().getCurrentCallEvent());
        Instance.Calls.remoteAnswered(first);
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.join_btn).findViewById(R.id._action_btn).performClick();
        // With both calls established, join merges them into one conference of two.
        assertEquals(1, Instance.Calls.Conferences.count());
        assertEquals(2, Instance.Calls.Conferences.getSize(first));
        android.widget.ListView calls = screen.findViewById(R.id.call_list);
        View header = calls.getAdapter().getView(0, null, calls);
        // The expected header joins the participants with ". ": the named one by name, the other
        // by its URI.
        assertEquals("Dan. sip:500@sip.example.com", ((TextView) header.findViewById(R.id.nameField)).getText().toString());
    }

    @Test
    public void endedCallIsWrittenToTheSystemCallLogWhenAsked() {
        // Writing to the system history must be switched on and WRITE_CALL_LOG granted before the
        // call ends.
        SoftphoneGuiContext.instance().writeToNativeHistory.set(true);
        Shadows.shadowOf(mPhone.app()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        CallEvent missed = Instance.Calls.incoming(null, "sip:600@sip.example.com", "Dan", false);
        Instance.Calls.remoteHungUp(missed);
        ShadowLooper.idleMainLooper();
        // Takes the first insert made through the content resolver, which the test expects to be
        // the call log entry.
        android.content.ContentValues entry = Shadows.shadowOf(mPhone.app().getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) entry.getAsInteger(CallLog.Calls.TYPE));
        assertEquals("sip:600@sip.example.com", entry.getAsString(CallLog.Calls.NUMBER));
        assertEquals(0, Instance.Calls.Conferences.count());
    }

    @Test
    public void recordingVideoAndCallInfoWork() {
        CallEvent call = answered("sip:700@sip.example.com");
        CallActivity screen = open(call);

        screen.findViewById(R.id.recording_btn).findViewById(R.id._action_btn).performClick();
        assertEquals(Call.RecordingStatus.Recording, Instance.Calls.isRecording(call));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recording_time).getVisibility());
        screen.findViewById(R.id.recording_btn).findViewById(R.id._action_btn).performClick();
        assertEquals(Call.RecordingStatus.NotRecording, Instance.Calls.isRecording(call));
        // After recording stops, the call is marked as recorded.
        assertTrue(call.isRecorded());

        screen.onMenuItemClick(TopView.MENU_FRONT_CAMERA);
        android.view.ViewGroup video = screen.findViewById(R.id.video_container);
        // Front camera adds exactly one incoming video view, which runs; stop video removes it
        // again.
        assertEquals(1, video.getChildCount());
        assertTrue(((cz.dorvezo.libsoftphone.video.IncomingVideoCallView) video.findViewById(R.id.incoming_video_view)).isRunning());
        screen.onMenuItemClick(TopView.MENU_STOP_VIDEO);
        assertEquals(0, video.getChildCount());

        screen.findViewById(R.id.call_info).performClick();
        ShadowLooper.idleMainLooper();
        // The call info dialog fragment is tagged "info", and its state row shows the call state's
        // name.
        android.app.Dialog info = ((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("info")).getDialog();
        assertEquals(Call.State.Established.toString(),
                ((TextView) info.findViewById(R.id.call_state).findViewById(R.id.info_view)).getText().toString());
    }

    @Test
    public void blindTransferAndForwardSendTheCallToTheNextNumberDialled() {
        CallEvent call = Instance.Calls.incoming(null, "sip:800@sip.example.com", "Eve", false);
        CallActivity screen = open(call);
        click(screen, R.id.forward_btn);
        assertTrue(screen.isFinishing());
        // After forward, the next number dialled places no call (dial returns null) and the
        // ringing call ends as forwarded.
        assertNull(Instance.Calls.dial(null, "900", false));
        assertEquals(Call.State.IncomingForwarded, Instance.Calls.getState(call));

        CallEvent talking = answered("sip:801@sip.example.com");
        screen = open(talking);
        screen.findViewById(R.id.transfer_btn).findViewById(R.id._action_btn).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("transfer");
        // Confirming the "transfer" dialog closes the screen; the next number dialled places no
        // call and the talking call is terminated.
        dialog.getDialog().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertNull(Instance.Calls.dial(null, "901", false));
        assertEquals(Call.State.Terminated, Instance.Calls.getState(talking));
        assertEquals(0, Instance.Calls.getNonTerminalCount());
    }

    @Test
    public void zrtpKeyExchangeAndSasAreShown() {
        CallEvent call = answered("sip:850@sip.example.com");
        CallActivity screen = open(call);
        cz.dorvezo.libsoftphone.data.SecurityStatus status = new cz.dorvezo.libsoftphone.data.SecurityStatus();
        status.audio.keyExchange = cz.dorvezo.libsoftphone.data.SecurityStatus.KeyExchange.ZRTP;
        status.audio.state = cz.dorvezo.libsoftphone.data.SecurityStatus.State.KeyExchange;
        status.audio.active = true;
        // An active audio stream in ZRTP key exchange makes the screen show the key-exchange
        // message with a dismiss button.
        Instance.Security.ZRTP.setStatus(call, status);
        ShadowLooper.idleMainLooper();
        assertEquals("Key exchange", text(screen, R.id.message_title));
        assertTrue(shown(screen, R.id.dismiss_btn));

        // The SAS of a call through a PBX, before any cache data
        status.audio.state = cz.dorvezo.libsoftphone.data.SecurityStatus.State.Encrypted;
        status.audio.zrtp = new cz.dorvezo.libsoftphone.data.SecurityStatus.Zrtp();
        status.audio.zrtp.confirmInfoValid = true;
        status.audio.zrtp.confirmInfoSas = "ab12";
        status.audio.zrtp.mitm = true;
        Instance.Security.ZRTP.setStatus(call, status);
        ShadowLooper.idleMainLooper();
        // With valid confirm info and mitm set, the SAS becomes the title and the compare prompt
        // the text, with a verified button.
        assertEquals("ab12", text(screen, R.id.message_title));
        assertEquals(screen.getString(R.string.please_compare), text(screen, R.id.message_text));
        assertTrue(shown(screen, R.id.verified_btn));
        click(screen, R.id.dismiss_btn);
        // Dismissing is recorded on the call, and the audio lock row stays visible.
        assertTrue(Instance.Security.ZRTP.isSasDismissed(call));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audio_secure_layout).getVisibility());
        screen.findViewById(R.id.audio_secure_layout).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the next lock dialog is the newest one.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // SDES agrees keys without ZRTP.
        status.audio.keyExchange = cz.dorvezo.libsoftphone.data.SecurityStatus.KeyExchange.SDES;
        status.audio.zrtp = null;
        status.audio.cipherSuite.description = "AES_CM_128_HMAC_SHA1_80";
        Instance.Security.ZRTP.setStatus(call, status);
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.audio_secure_layout).performClick();
        android.app.Dialog lock = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Under SDES the lock dialog's message is the cipher suite description.
        assertEquals("AES_CM_128_HMAC_SHA1_80", ((TextView) lock.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void attendedTransferConnectsTheTwoCallsAndMoreRoutesOpenThePicker() {
        CallEvent first = answered("sip:860@sip.example.com");
        CallEvent second = answered("sip:861@sip.example.com");
        CallActivity screen = open(second);

        Instance.Audio.setCallAudioRoute(AudioRoute.Headset);
        screen.findViewById(R.id.speaker_btn).performClick();
        ShadowLooper.idleMainLooper();
        // With a headset route the speaker button opens the route picker fragment instead of
        // toggling.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(AudioRouteSelectionDialog.class.getSimpleName()));

        screen.findViewById(R.id.att_transfer_btn).findViewById(R.id._action_btn).performClick();
        android.widget.ListView calls = screen.findViewById(R.id.call_list);
        // Attended transfer lists only the other call; picking it ends both calls here and closes
        // the screen.
        assertEquals(1, calls.getAdapter().getCount());
        calls.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Call.State.Terminated, Instance.Calls.getState(first));
        assertEquals(Call.State.Terminated, Instance.Calls.getState(second));
        assertTrue(screen.isFinishing());
    }
}
