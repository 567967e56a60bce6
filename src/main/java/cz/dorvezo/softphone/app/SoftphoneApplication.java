/*
 * Acts as the softphone's Android Application: it receives library callbacks for calls, messages,
 * registration, push tests, certificate failures and preference changes, and turns them into
 * notifications, call screens and native call-log rows. One Api16/Api21/Api23 strategy is picked
 * once from the SDK level and decides how new calls open the call screen, whether registration
 * updates are skipped, and whether the in-call service component is toggled. Most notification
 * work is posted to AndroidUtil.handler, so it runs on that handler's thread rather than the
 * caller's. onCreate must build the notification handler before anything else in this class
 * touches it, and onContextCreated subscribes to the two preference keys that re-drive the
 * registration notification.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CallLog;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.InCallService;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Instance.Calls;
import cz.dorvezo.libsoftphone.Instance.Registration;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneCallHandlerAppInterface;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.security.cert.X509Certificate;

public abstract class SoftphoneApplication extends cz.dorvezo.app.Application
        implements Application.OnTerminated, Listeners.OnCallStateChanged, Listeners.OnCertificateVerification, Listeners.OnNewCall,
        Listeners.OnNewMessage,
        Listeners.OnPushTestArrived, Listeners.OnPushTestScheduled, Listeners.OnRegistrationStateChanged, GuiContext.OnKeyChanged, NotificationListener {
    public static final String ALIAS_DIAL = "cz.dorvezo.softphone.DialAlias";
    public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";
    public static final String ALIAS_URL_COMMAND = "cz.dorvezo.softphone.UrlCommandAlias";

    /**
     * Behavior implementation matching the running API level.
     */
    private static final Api16 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new Api21() : new Api16();
    /**
     * Created and registered in onStart for the "android.intent.action.PHONE_STATE" broadcast.
     */
    private IncomingGsmCallReceiver mIncomingGsmCallReceiver;
    /**
     * Assigned in onCreate; every notification and cancel method here dereferences it, so none of
     * them may run before onCreate.
     */
    private NotificationHandler mNotificationHandler;

    /**
     * Keeps at most one certificate dialog on screen; it is set when the dialog is built and
     * cleared by that dialog's dismiss listener.
     */
    private boolean mCertificateAlertShown = false;


    /**
     * Represents the behavior of the application on various API levels.
     */
    private static class Api16 {
        /**
         * @return true, when the status update should be ignored.
         */
        public boolean ignoreStatusUpdate() {
            // Below Android M, registration updates are always applied.
            return false;
        }

        /**
         * Invoked, when new call is received
         */
        public void onNewCall(@NonNull final Context ctx, @NonNull final CallEvent event) {
            // The caller may be the application context rather than an Activity, so the activity
            // is started in a new task; the event id lets CallActivity find the call.
            ctx.startActivity(new Intent(ctx, CallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("event_id", event.getEventId()));
        }

        /**
         * Does nothing below Android M, so the in-call service component state is left as it is.
         */
        public void enableInCallService(boolean enable) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23 extends Api21 {
        @Override
        public boolean ignoreStatusUpdate() {
            SoftphoneApplication ctx = SoftphoneApplication.instance();
            // True only when the device is in Doze idle mode and the push handler is registered;
            // in idle mode without push registration the update is still shown.
            return ((PowerManager) ctx.getSystemService(POWER_SERVICE)).isDeviceIdleMode() && ctx.getPushHandler().isRegistered();
        }

        @Override
        public void enableInCallService(boolean enable) {
            // Turns the InCallService component on or off; onStart and checkAccounts pass true
            // only when at least one account exists.
            setComponentEnabled(InCallService.class, enable);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Api21 extends Api16 {
        @Override
        public void onNewCall(@NonNull Context ctx, @NonNull CallEvent event) {
            // The call screen opens for outgoing calls, for calls already Established, or while
            // the keyguard restricts input; e.g. a ringing incoming call on an unlocked phone gets
            // no activity from here.
            if (event.getDirection() != Event.DIRECTION_INCOMING || Calls.getState(event) == Call.State.Established || ((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                super.onNewCall(ctx, event);
            }
        }
    }

    public NotificationHandler getNotificationHandler() {
        return mNotificationHandler;
    }

    /**
     * A shortcut for {@link AndroidUtil#getApplicationContext()}.
     *
     * @return Application instance
     */
    public static @NonNull
    SoftphoneApplication instance() {
        // The cast relies on the application context being this subclass.
        return (SoftphoneApplication) AndroidUtil.getApplicationContext();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before cancelCallNotification and any listener callback, as they all use the
        // handler.
        mNotificationHandler = new NotificationHandler();
        onTerminated.add(this);
        // No call can be in progress at startup, so any in-progress call notification is cleared.
        cancelCallNotification();
        LocaleUtil.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        mIncomingGsmCallReceiver = new IncomingGsmCallReceiver();
        registerReceiver(mIncomingGsmCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        // With zero accounts the in-call service is disabled.
        API.enableInCallService(Registration.getAccountCount() > 0);
    }

    @Override
    @NonNull
    public PushHandler createPushHandler() {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // Firebase is used only when the push preference is on and at least one FirebaseApp has
        // been initialised for this context.
        if (guiContext.pushNotificationsEnabled.get()) {
            if (FirebaseApp.getApps(this).size() != 0) {
                LOG.info("Using FCM for push");
                return new FirebasePushHandler();
            }

            LOG.info("PN enabled but FCM not available, disabling PN");
            // The preference itself is switched off, so later calls skip the Firebase check and go
            // straight to the dummy handler.
            guiContext.pushNotificationsEnabled.set(false);
        }

        LOG.info("Push disabled");

        return new DummyPushHandler();
    }

    @Override
    public void onNewMessage(@NonNull final MessageEvent event) {
        doNotification(event, null);
    }

    @Override
    public void doNotification(@NonNull final Event event, @Nullable final Call.State state) {
        // Messages pass a null state; the post moves the work onto AndroidUtil.handler's thread.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, state));
    }

    @Override
    public void onPushTestScheduled(@Nullable String account, @NonNull PushTestScheduleResult result) {
        if (result == PushTestScheduleResult.Success) {
            AndroidUtil.toast(true, R.string.push_test_scheduled);
        } else {
            // The failing result is passed to the toast so the reason is shown.
            AndroidUtil.toast(true, R.string.push_test_failed, result);
        }
    }

    @Override
    public void onPushTestArrived(@Nullable String account) {
        // Unlike the other notification paths, this call is made directly instead of being posted
        // to AndroidUtil.handler.
        mNotificationHandler.doNotification(getString(R.string.push_test_arrived));
        AndroidUtil.toast(true, R.string.push_test_working);
    }

    public void cancelMessageNotification() {
        // Message notifications use two ids, one of them auto-hiding, so both are cancelled.
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE);
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE_AUTOHIDE);
    }

    public void cancelCallNotification() {
        mNotificationHandler.cancelNotification(NotificationHandler.ID_CALL_IN_PROGRESS);
    }

    public void cancelMissedCallNotification() {
        // Missed calls may be shown under a normal or a push id, so both are cancelled.
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL);
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL_PUSH);
    }

    public void cancelRunningNotifications() {
        mNotificationHandler.cancelRunningNotifications();
    }

    public void cancelAllNotifications() {
        mNotificationHandler.cancelAllNotifications();
    }

    @Override
    public void onNewCall(@NonNull CallEvent event) {
        API.onNewCall(this, event);
    }

    @Override
    public void onRegistrationStateChanged(@Nullable final String accountId, @NonNull RegistrationState state) {
        // When no persistent notification is wanted, the registration notification is
        // removed instead of updated.
        if (!isAppNotificationOn()) {
            // The notification is cancelled even when accountId is not the default account.
            mNotificationHandler.cancelNotification(NotificationHandler.ID_REGISTRATION);
            return;
        }
        if (accountId == null) {
            state = RegistrationState.None;
        }
        final String defaultAccountId = Registration.getDefaultAccountId();
        // Only the default account drives the registration notification; events for other
        // accounts, or when no default exists, change nothing.
        if (defaultAccountId == null || !defaultAccountId.equals(accountId)) {
            return;
        }
        final Xml account = Registration.getAccount(accountId);
        // A missing account entry, or Api23 reporting Doze with push registered, leaves the
        // current notification untouched.
        if (account == null || API.ignoreStatusUpdate()) {
            return;
        }

        String title = "";
        // The account title is shown only for a state other than None.
        if (state != RegistrationState.None) {
            title = account.getChildValue("title");
        }
        final String registrationStateLabel = Utils.getRegistrationStateLabel(account,
                state);
        // With an empty title the state label is shown alone; e.g. title "Office" gives
        // status_format filled with "Office" and the label.
        final String statusLabel = TextUtils.isEmpty(title) ?
                registrationStateLabel
                : AndroidUtil.getString(R.string.status_format, title, registrationStateLabel);
        final int icon = Utils.getRegistrationStateIcon(state);

        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(statusLabel, icon));
    }


    @Override
    public void onCallStateChanged(@NonNull final CallEvent event, @NonNull final Call.State state) {
        // The notification is updated for every state, including those the switch below ignores.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, state));

        switch (state) {
            case Busy:
            case Terminated:
            case IncomingRejected:
            case IncomingMissed:
                // Busy, Terminated, rejected and missed calls go to the system call log only when
                // that preference is on.
                if (SoftphoneGuiContext.instance().writeToNativeHistory.get()) {
                    writeToNativeHistory(event);
                }
                // A busy call is logged but stays open, so it skips the cleanup below.
                if (state == Call.State.Busy) {
                    break;
                }
                // fall through
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                // Closing the call, refreshing the repository and stopping VideoService happen for
                // every end state except Busy.
                Calls.close(event);
                CallUtil.onRepositoryChanged();
                stopService(new Intent(this, VideoService.class));
                // The current call falls back to whichever call event CallUtil has selected.
                setCurrentCallEvent(CallUtil.sSelectedCallEvent);
                break;
        }
    }

    public void showPushNotification(@NonNull final String text) {
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(text));
    }

    public void showCallOnHoldNotification() {
        AndroidUtil.handler.post(() -> mNotificationHandler.showCallOnHoldNotification());
    }

    @CallSuper
    @Override
    public void onTerminated() {
        // Annotated @CallSuper, so overrides must call this to keep running notifications cleared
        // on termination.
        mNotificationHandler.cancelRunningNotifications();
    }

    @Override
    public void checkAccounts() {
        final int accountCount = Registration.getAccountCount();
        // When every account is disabled (e.g. 3 of 3, or 0 of 0 with an empty list), the
        // registration notification is removed instead of refreshed.
        if (Registration.getDisabledAccountIndexes().length == accountCount) {
            mNotificationHandler.cancelNotification(NotificationHandler.ID_REGISTRATION);
        } else {
            final String defaultAccountId = Registration.getDefaultAccountId();
            // Otherwise the notification is rebuilt from the default account's current state.
            onRegistrationStateChanged(defaultAccountId, Registration.getRegistrationState(defaultAccountId));
        }
        API.enableInCallService(accountCount > 0);
    }

    /**
     * Is a convenient way to get MainActivity class from any code that needs it (BroadcastReceiver, etc.)
     *
     * @return Main activity class
     */
    protected @NonNull
    Class<? extends Activity> getMainActivityClass() {
        return HomeActivity.class;
    }

    @Override
    public void onCertificateVerificationFailed(@NonNull final String hostname, @NonNull final X509Certificate[] chain, @NonNull final String hash) {
        final Context ctx = AndroidUtil.getContext();

        // A dialog needs an Activity, so a failure reported while the current context is not one
        // shows nothing and leaves the flag unchanged.
        if (!mCertificateAlertShown && ctx instanceof Activity) {
            mCertificateAlertShown = true;

            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.certificate_invalid_title)
                    .setMessage(AndroidUtil.getString(R.string.certificate_invalid, hostname))
                    .setNegativeButton(R.string.certificate_invalid_abort, null)
                    .setPositiveButton(R.string.certificate_invalid_trust, (dialog, which) -> {
                        // Trusting stores an exception for this hostname and certificate hash; the
                        // abort button only closes the dialog.
                        Instance.Certificates.addException(hostname, hash);
                    })
                    // However the dialog closes, the flag clears so a later failure can show the
                    // dialog again.
                    .setOnDismissListener(dialog -> mCertificateAlertShown = false)
                    .create().show();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The app locale is reapplied after every configuration change, as in onCreate.
        LocaleUtil.apply();
    }

    /**
     * Convert the file to an {@link Uri} supported by the application's file provider
     *
     * @param file Provided file
     * @return {@link Uri} to the file for sharing with external applications
     */
    @NonNull
    public static Uri getContentUri(@NonNull final File file) {
        // The authority is the application id plus ".files"; FileProvider.getUriForFile fails if
        // no provider is declared with that authority.
        return FileProvider.getUriForFile(AndroidUtil.getContext(), AndroidUtil.getApplicationId() + ".files", file);
    }

    private boolean isAppNotificationOn() {
        // On only when incoming calls are allowed and either some account keeps the device awake
        // or a persistent notification is requested.
        return Util.isIncomingCallsAllowed() && (Util.isAnyAccountKeepAwake() || SoftphoneGuiContext.instance().usePersistentNotifcation.get());
    }

    @Override
    public void onKeyChanged(@NonNull Preferences.Key<?> key) {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // These are the two keys subscribed in onContextCreated; a change to either rebuilds the
        // registration notification, and nothing happens without a default account.
        if (key.equals(guiContext.usePersistentNotifcation) || key.equals(guiContext.incomingCallsMode)) {
            final String defaultAccountId = Registration.getDefaultAccountId();
            if (defaultAccountId != null) {
                onRegistrationStateChanged(defaultAccountId, Registration.getRegistrationState(defaultAccountId));
            }
        }
    }

    @Override
    protected void onContextCreated() {
        SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        guiContext.register(this, guiContext.usePersistentNotifcation, guiContext.incomingCallsMode);
        // New calls are then handled through SoftphoneCallHandlerAppInterface.
        Instance.setCallHandler(new SoftphoneCallHandlerAppInterface());
    }

    public void writeToNativeHistory(@NonNull CallEvent event) {
        // Without WRITE_CALL_LOG permission no row is written, and no error is raised.
        if (AndroidUtil.checkPermission(Manifest.permission.WRITE_CALL_LOG)) {
            final ContentValues values = new ContentValues();
            values.put(CallLog.Calls.CACHED_NAME, event.getRemoteUser().getDisplayName());
            values.put(CallLog.Calls.DATE, event.getTimestamp().toMilliseconds());
            values.put(CallLog.Calls.DURATION, event.getDuration());
            // A value of 0 marks the row as already seen in the system call log.
            values.put(CallLog.Calls.NEW, 0);
            values.put(CallLog.Calls.NUMBER, event.getRemoteUser().getTransportUri());
            // Other directions leave TYPE unset in the inserted row.
            switch (event.getDirection()) {
                case Event.DIRECTION_INCOMING:
                    // Incoming calls with RESULT_MISSED are logged as missed, all other incoming
                    // results as received.
                    if (event.getResult() == CallEvent.RESULT_MISSED) {
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                    } else {
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                    }
                    break;
                case Event.DIRECTION_OUTGOING:
                    values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                    break;
            }
            AndroidUtil.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    public boolean isProvisioned() {
        // True only when library preferences are loaded and the instance is not shutting down.
        return Instance.preferences != null && !Instance.State.isTerminating();
    }

    @Override
    public boolean isRotationAllowed() {
        // Rotation is allowed only on tablets.
        return isTablet();
    }

    @Override
    public void migrateQuickDial() {
        // Quick-dial migration is delegated to QuickDialUtil with this application as context.
        QuickDialUtil.migrate(this);
    }
}
