/*
 * Supplies the default UI services that call handling relies on. Alerts are shown as long toasts
 * with text from string resources. The call screen and dial action sheet are opened as activities,
 * GSM calls are dialed once CALL_PHONE is granted, and numbers can be copied to the clipboard.
 * Subclasses must name the call activity and action sheet activity and implement message
 * composition; the other methods have generic or empty defaults they may override. Before an
 * activity starts, the call event or sheet config it needs is stored on the Application singleton,
 * where getControlledCall reads the call event back.
 */
package cz.dorvezo.content;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

/**
 * Interface which provides services for AppCallHandler, such as launching user interfaces. There
 * are generic implementations provided, However since GUI classes are more tied to an application
 * the application might need to override some methods to provide proper functionality
 */
public abstract class CallHandlerAppInterface {
    private static final Log LOG = new Log(CallHandlerAppInterface.class);

    /**
     * Uses the application context rather than an Activity, so an alert can be shown from non-UI
     * code; every resource-based alert below ends up here.
     */
    protected void showAlert(String text) {
        final Context context = Application.instance();
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves the resource id through the application's resources, then passes the text to the
     * String overload.
     */
    protected void showAlert(int res) {
        String text = Application.instance().getResources().getText(res).toString();
        showAlert(text);
    }

    public void showGoogleVoiceAlert() {
        showAlert(R.string.alert_google_voice);
    }

    public void dismissGoogleVoiceAlert() {
    }

    /**
     * Formats maxCalls into the max_call_limit string; for example, 3 fills the string's
     * placeholder with 3. The context comes from AndroidUtil rather than Application.
     */
    public void showMaxCallAlert (int maxCalls) {
        Context context = AndroidUtil.getContext();
        Toast.makeText(context, context.getString(R.string.max_call_limit, maxCalls), Toast.LENGTH_LONG).show();
    }

    public void showCallThroughAlert() {
        showAlert(R.string.alert_call_through);
    }

    public void showWebCallbackAlert() {
        showAlert(R.string.alert_web_callback);
    }

    public void showNoNetworkAlert() {
        showAlert(R.string.alert_no_network);
    }

    public void showMicrophoneAlert()
    {
        showAlert(R.string.alert_microphone);
    }

    public void showWiFiAlert(Event event) {
        showAlert(R.string.alert_wifi);
    }

    public void showRegistrationAlert()
    {
        showAlert(R.string.alert_registration);
    }

    /**
     * The default ignores all three arguments and shows the fixed registration text.
     */
    public void alertForcedDialing(String forcedAccountId, CallEvent callEvent, DialActionSet dialActionSet) {
        showAlert(R.string.alert_registration);
    }

    /**
     * The default ignores success and message, so the same text appears whether the callback
     * succeeded or failed.
     */
    public void alertWebCallbackComplete(String forcedAccountId, boolean success, String message) {
        showAlert(R.string.alert_web_callback_complete);
    }

    public void alertCallThroughComplete(String forcedAccountId, boolean success, String dialString) {
        showAlert(R.string.alert_call_through_complete);
    }
    
    public void presentDialActionSheet(CallActionSheetConfig config) {
        // The config is stored before the activity is started, so it is already in place when the
        // dialog activity runs.
        Application.instance().setCurrentActionSheetConfig(config);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an Activity.
        Application.instance().startActivity(new Intent(Application.instance(), getCallActionSheetConfigDialogActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The default always reports that no dial action sheet is on screen.
     */
    public boolean isDialActionPresented() {
        return false;
    }

    @NonNull
    protected abstract Class<? extends Activity> getCallActivity();

    @NonNull
    protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();

    @Nullable
    public CallEvent getControlledCall() {
        // Returns whatever call event was last stored on the Application, for example by
        // showCallWithId; the result may be null.
        return Application.instance().getCurrentCallEvent();
    }

    public void showCallWithId(@NonNull CallEvent call) {
        Application app = Application.instance();
        app.setCurrentCallEvent(call);
        app.startActivity(new Intent(app, getCallActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The default does nothing; an application that starts calls from its own UI overrides this.
     */
    public void initiateCall(@NonNull CallEvent event, @NonNull Call.DesiredMedia desiredMedia) {
    }

    public boolean canPlaceGsmCalls() {
        TelephonyManager tm = (TelephonyManager)(Application.instance().getSystemService(Context.TELEPHONY_SERVICE));
        
        // Only CDMA and GSM radios can place carrier calls; NONE, SIP and any unknown type return
        // false.
        switch (tm.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_GSM:
                return true;
            case TelephonyManager.PHONE_TYPE_NONE:
            case TelephonyManager.PHONE_TYPE_SIP:
            default:
                return false;
        }
    }

    /**
     * accountId is not used here; because the method is final, subclasses change dialing by
     * overriding doDialGsm.
     */
    public final boolean dialGsm(@NonNull String dialString, @NonNull String accountId) {
        return doDialGsm(dialString);
    }

    /**
     * Returns true only when the number is dialed at once. When the permission has to be requested
     * it returns false, even if the user later grants it and the retry dials.
     */
    protected boolean doDialGsm(final String dialString) {
        if (!AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE)) {
            Permission.fromStrings(Manifest.permission.CALL_PHONE)
            .request(new Permission.OnResult() {
                @Override
                public void onPermissionGranted(@NonNull Permission resultFor) {
                    // Calls itself again; the permission is now granted, so this time the number
                    // is dialed directly.
                    doDialGsm(dialString);
                }

                @Override
                public void onPermissionDenied(@NonNull Permission resultFor) {
                    // The dialog cannot be cancelled by tapping outside it; the dismiss button has
                    // no listener and only closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
                    builder
                        .setTitle(R.string.gsm_permission_denied_title)
                        .setMessage(R.string.gsm_permission_denied_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dismiss, null /*listener*/);

                    // After a permanent denial the system no longer asks, so a button that opens
                    // the app settings is the only way left to grant the permission.
                    if (resultFor.getStatus() == Permission.Status.DeniedPermanently) {
                        builder.setNeutralButton(R.string.gsm_permission_denied_settings, (dialog, which) -> Util.showAppSettings());
                    }

                    builder.create().show();
                }
            });
        } else {
            GsmCallUtil.dialGsm(dialString);
            return true;
        }
        return false;
    }

    public abstract boolean composeMessage(@NonNull MessageEvent msg);
    
    public abstract void composeMessageTo(@NonNull CallEvent phoneCall);

    public void handleCoupon(@NonNull String resource, @NonNull String username)
    {
    }

    public boolean copyNumber(@NonNull String number)
    {
        ClipboardManager cm = (ClipboardManager) AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has a null label and carries the number as plain text.
        ClipData clip = ClipData.newPlainText(null, number);
        cm.setPrimaryClip(clip);
        return true;
    }

    /**
     * The default does nothing with the url and always reports true.
     */
    @SuppressWarnings("SameReturnValue")
    public boolean openUrl(@NonNull String url) {
        return true;
    }
}
