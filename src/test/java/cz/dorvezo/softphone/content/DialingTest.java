/*
 * Tests how calls get placed: interception of the native outgoing-call broadcast, ACTION_CALL
 * intents sent to HomeActivity, the chooser of calling apps, GSM dialling under the CALL_PHONE
 * permission, the call handler's alerts, and dial actions run through Utils.performCallAction.
 * Each test starts with a home screen built in start(). Results are read from three places: the
 * engine's count of non-terminal calls, the application's queue of started activities, and
 * Robolectric shadows for toasts, dialogs and the telecom manager. nextStarted consumes that
 * queue, so lookups for different activities must follow the order in which those activities
 * start.
 */
package cz.dorvezo.softphone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.widget.ListView;

import cz.dorvezo.Phone;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.OutgoingCallDialog;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialingTest {

    @Rule
    public Phone mPhone = new Phone(true);

    /**
     * Home screen built before every test, so the UI is already running when the test body begins.
     */
    private ActivityController<HomeActivity> mHome;

    @Before
    public void start() {
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Sends the native outgoing-call broadcast; @return its result data afterwards. */
    private String dialNatively(Intent intent) {
        // A one-element array lets the anonymous receiver hand back its value; "unset" stays there
        // if the final receiver never runs.
        final String[] result = {"unset"};
        // The ordered broadcast starts with result data "123". The app's receivers may change it,
        // and the final receiver records what is left. A null result means the native call was
        // cancelled, while "123" means it went through untouched.
        mPhone.app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "123", null);
        // The broadcast is delivered on the main looper, so the looper is idled before the result
        // is read.
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    private Intent outgoing() {
        return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "123");
    }

    /**
     * Removes started intents until one names the given class. Any intent that does not match,
     * including one with no component, is discarded for good, and null is returned once the queue
     * runs dry.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        while ((intent = Shadows.shadowOf(mPhone.app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    @Test
    public void nativeCallsAreInterceptedAsTheSettingSays() {
        // With the default setting the number passes through and no chooser opens.
        assertEquals("123", dialNatively(outgoing()));
        assertNull(nextStarted(OutgoingCallDialog.class));

        // "ask" cancels the native call and opens the chooser for the same number as a tel: URI.
        OutgoingCallReceiver.setStatus("ask");
        assertNull(dialNatively(outgoing()));
        assertEquals(Uri.parse("tel:123"), nextStarted(OutgoingCallDialog.class).getData());

        // Under "always", the first broadcast after ignoreNextCall keeps its number, and a
        // broadcast with no number extra also passes. Only the third broadcast is cancelled and
        // dialled again through HomeActivity with ACTION_CALL.
        OutgoingCallReceiver.setStatus("always");
        OutgoingCallReceiver.ignoreNextCall();
        assertEquals("123", dialNatively(outgoing()));
        assertEquals("123", dialNatively(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)));
        assertNull(dialNatively(outgoing()));
        Intent dial = nextStarted(HomeActivity.class);
        assertEquals(Intent.ACTION_CALL, dial.getAction());

        // After resetDefaults the number passes through again.
        OutgoingCallReceiver.resetDefaults();
        assertEquals("123", dialNatively(outgoing()));
    }

    @Test
    public void callToATelNumberIsDialledAndTheCallingAppComesBackWhenItEnds() {
        // Launched with ACTION_CALL and tel:200, HomeActivity dials at once. The first conference
        // then holds a call whose transport URI is 200.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:200"))).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        CallEvent call = Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.list()[0])[0];
        assertEquals("200", call.getRemoteUser().getTransportUri());

        Intent screen = nextStarted(CallActivity.class);
        assertNotNull(screen);
        CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
        // Answering and then hanging up ends the call, which finishes the call screen and moves
        // the home task to the back so the calling app returns.
        Instance.Calls.remoteAnswered(call);
        Instance.Calls.remoteHungUp(call);
        ShadowLooper.idleMainLooper();
        assertTrue(callScreen.isFinishing());
        assertTrue(Shadows.shadowOf(home).isTaskMovedToBack());

        // An empty tel: URI places no call and opens no call screen.
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:"))).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        assertNull(nextStarted(CallActivity.class));
    }

    @Test
    public void chooserListsTheCallingAppsAndPlacesTheCallWithTheChoice() {
        // CALL_PHONE is granted and AsyncTasks run inline, so the app list fills before the
        // assertions. A default dialer package is set for the telecom manager.
        Shadows.shadowOf(mPhone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TelecomManager telecom = (TelecomManager) mPhone.app().getSystemService(Context.TELECOM_SERVICE);
        Shadows.shadowOf(telecom).setDefaultDialerPackage("com.android.dialer");
        OutgoingCallDialog dialog = Robolectric.buildActivity(OutgoingCallDialog.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"))).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = dialog.findViewById(cz.dorvezo.gui.softphone.R.id.appList);
        // One entry is expected. Clicking it starts ACTION_CALL aimed at this app's own package
        // and closes the dialog.
        assertEquals(1, list.getAdapter().getCount());
        Shadows.shadowOf(list).performItemClick(0);
        Intent call = Shadows.shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(mPhone.app().getPackageName(), call.getPackage());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void gsmDialUsesTheDialerWhenAllowedAndExplainsAPermanentDenial() {
        SoftphoneCallHandlerAppInterface handler = new SoftphoneCallHandlerAppInterface();
        HomeActivity home = mHome.get();
        // Without CALL_PHONE, dialGsm returns false and asks for the permission. Answering that
        // request with a denial shows a dialog with a neutral button.
        assertTrue(!handler.dialGsm("555", "office"));
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
        cz.dorvezo.libsoftphone.permission.Permission.onRequestPermissionsResult(home, request.requestCode,
                request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(denied.getButton(AlertDialog.BUTTON_NEUTRAL));

        // Once the permission is granted, dialGsm returns true and the telecom manager records a
        // call to tel:555.
        Shadows.shadowOf(mPhone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(handler.dialGsm("555", "office"));
        TelecomManager telecom = (TelecomManager) mPhone.app().getSystemService(Context.TELECOM_SERVICE);
        assertEquals(Uri.parse("tel:555"), Shadows.shadowOf(telecom).getLastOutgoingCall().address);
    }

    @Test
    public void callHandlerAlertsShowsCallsAndComposesMessages() {
        SoftphoneCallHandlerAppInterface handler = new SoftphoneCallHandlerAppInterface();
        // Both alerts are toasts, and the limit passed in appears in the text.
        handler.showMaxCallAlert(2);
        assertEquals("You can't have more than 2 calls at once", ShadowToast.getTextOfLatestToast());
        handler.showNoNetworkAlert();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertTrue(handler.copyNumber("777"));
        ClipboardManager clipboard = (ClipboardManager) mPhone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("777", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An incoming call is registered so the handler has a call to act on. showCallWithId
        // starts the call screen and makes the call current, and composeMessageTo opens a
        // conversation carrying a streamKey extra.
        CallEvent call = Instance.Calls.incoming(null, "sip:600@sip.example.com", "Eve", false);
        handler.showCallWithId(call);
        assertNotNull(nextStarted(CallActivity.class));
        assertEquals(call, Application.instance().getCurrentCallEvent());
        handler.composeMessageTo(call);
        Intent conversation = nextStarted(MessageDetailActivity.class);
        assertNotNull(conversation.getStringExtra("streamKey"));
    }

    @Test
    public void dialActionsReachTheEngineAndTheActionSheet() {
        // The single-tap action set dials at once.
        Utils.performCallAction("sip:700@sip.example.com", DialActionSet.dialActionSetForSingleTap(), "History", null);
        assertEquals(1, Instance.Calls.getNonTerminalCount());

        // The long-press set opens the action sheet instead. Its list holds four actions, and the
        // first one places a second call.
        Utils.performCallAction("sip:701@sip.example.com", DialActionSet.dialActionSetForLongPress(), "History", null);
        Intent sheet = nextStarted(SoftphonCallActionSheetConfigDialogActivity.class);
        SoftphonCallActionSheetConfigDialogActivity activity =
                Robolectric.buildActivity(SoftphonCallActionSheetConfigDialogActivity.class, sheet).setup().get();
        ListView actions = (ListView) activity.getContentView();
        assertEquals(4, actions.getAdapter().getCount());
        Shadows.shadowOf(actions).performItemClick(0);
        assertEquals(2, Instance.Calls.getNonTerminalCount());

        // With the limit lowered to 2, a third single-tap dial leaves the count at 2 and shows the
        // limit toast.
        Instance.preferences.maxNumberOfConcurrentCalls.set(2);
        Utils.performCallAction("sip:702@sip.example.com", DialActionSet.dialActionSetForSingleTap(), "History", null);
        assertEquals(2, Instance.Calls.getNonTerminalCount());
        assertEquals("You can't have more than 2 calls at once", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callThroughDialsTheMobileNetworkOnlyWhereThereIsOne() {
        // Without the telephony feature, call-through places no mobile call.
        Utils.performCallAction("sip:800@sip.example.com", DialActionSet.dialActionSetForDialAction("CallThrough"), "History", null);
        ShadowLooper.idleMainLooper();
        TelecomManager telecom = (TelecomManager) mPhone.app().getSystemService(Context.TELECOM_SERVICE);
        assertTrue(Shadows.shadowOf(telecom).getAllOutgoingCalls().isEmpty());

        // With telephony plus the WRITE_CONTACTS and CALL_PHONE permissions, the same action dials
        // the user part of the SIP URI, 800, as tel:800 and confirms this with a toast.
        Shadows.shadowOf(mPhone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Shadows.shadowOf(mPhone.app()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE);
        Utils.performCallAction("sip:800@sip.example.com", DialActionSet.dialActionSetForDialAction("CallThrough"), "History", null);
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("tel:800"), Shadows.shadowOf(telecom).getLastOutgoingCall().address);
        assertEquals("Call-through started", ShadowToast.getTextOfLatestToast());
    }
}
