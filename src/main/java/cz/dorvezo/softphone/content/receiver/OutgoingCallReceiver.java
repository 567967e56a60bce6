package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.call.OutgoingCallDialog;

/**
 * The class OutgoingCallReceiver is a BroadcastReceiver, which
 * traps outgoing calls and applies the preferred action of the user
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    private static final Log LOG = new Log(OutgoingCallReceiver.class);

    public static final String NUMBER = "number";
    /**
     * Only cleared here; while null, cancelTerminate does nothing.
     */
    private static Runnable sTerminateRunnable;
    private static boolean sIgnoreNextCall;

    public static final String NEW_OUTGOING_CALL_RECEIVER_PREFERENCES = "NEW_OUTGOING_CALL_RECEIVER_PREFERENCES";
    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL = "catchNewNativeOutgoingCall";

    public static void sendIgnoreNextCallBroadcast() {
        ignoreNextCall();
        // Sets the flag in this process and also broadcasts the ignore action for any listener
        // registered for it.
        Intent ignoreNextCallBroadcast = new Intent("cz.dorvezo.softphone.ACTION_CALL_IGNORE_NEXT");
        AndroidUtil.getContext().sendBroadcast(ignoreNextCallBroadcast);
    }

    /**
     * If user decides to use softphone for call, this method should be called to prevent receiver to process that call again
     */
    public static void ignoreNextCall() {
        // The flag is consumed by the next outgoing-call broadcast that carries a number, then
        // cleared.
        sIgnoreNextCall = true;
    }

    public static void setStatus(String catchCallState) {
        // Save setting
        SoftphoneApplication.instance()
                .getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(CATCH_NEW_NATIVE_OUTGOING_CALL, catchCallState)
                .apply();
    }

    /**
     * Initiates new sip call between account and number passed as a param
     */
    public static void sipCall(Context context, String number, Class<?> call) {
        // NEW_TASK is needed because the context may be a receiver or the application, not an
        // activity.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, call);
        intent.setAction(Intent.ACTION_CALL);
        // The number becomes a tel: URI; Uri.fromParts encodes characters such as '#'.
        intent.setData(Uri.fromParts("tel", number, null));
        context.startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            LOG.error("Received wrong intent: %s", intent);
            return;
        }

        LOG.debug("Received message");
        Bundle extras = intent.getExtras();
        // Broadcasts without extras or without a number are left untouched and do not consume the
        // ignore flag.
        if (extras == null) {
            return;
        }
        String origPhoneNumber = extras.getString(Intent.EXTRA_PHONE_NUMBER);
        if (origPhoneNumber == null) {
            return;
        }

        // Lets exactly one call through after ignoreNextCall, then goes back to normal handling.
        if(sIgnoreNextCall) {
            sIgnoreNextCall = false;
            return;
        }

        // Default setting is not intercepting the call
        String status = context.getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).
                getString(CATCH_NEW_NATIVE_OUTGOING_CALL, "never");

        // Apply user's setting
        if (status.equals("ask")) {
            // Capturing outgoing call ,by cancelling this broadcast async termination is required
            cancelTerminate();
            // Null result data cancels the native call; the number is then dialed through the
            // softphone instead.
            setResultData(null);
            sipCall(context, origPhoneNumber, OutgoingCallDialog.class);

        }
        else if (status.equals("always")) {
            // Capturing outgoing call ,by cancelling this broadcast async termination is required
            cancelTerminate();
            setResultData(null);
            // "always" dials straight from the home screen; "ask" shows the chooser dialog first;
            // any other value leaves the call native.
            sipCall(context, origPhoneNumber, HomeActivity.class);
        }
    }

    /**
     * Cancels the pending termination of the broadcast action
     * Used to trap outgoing calls
     */
    public static void cancelTerminate() {
        if (sTerminateRunnable != null) {
            LOG.info("Termination canceled");
            AndroidUtil.handler.removeCallbacks(sTerminateRunnable);
            sTerminateRunnable = null;
        }
    }

    public static void resetDefaults() {
        // Clears the whole preference file, so the catch setting returns to "never".
        AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
