/*
 * Covers the ways the app starts (launcher, boot broadcast, a relaunch after the task was removed)
 * and app-wide behaviour once it runs. That includes the registration status notification,
 * provisioning that is missing, disabled or unparsable, pushes, memory trims, certificate prompts
 * and locale changes. launch builds the home screen with the launcher intent, gives it window
 * focus and runs the main looper through four seconds of virtual time, so delayed start-up work
 * finishes. statusText reads the registration notification, so null means no status notification
 * is shown.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.Phone;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.softphone.content.receiver.BootReceiver;
import cz.dorvezo.softphone.service.ExitService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public Phone mPhone = new Phone(true);

    private ActivityController<HomeActivity> launch() {
        // Window focus is delivered explicitly, because setup alone does not report it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().windowFocusChanged(true);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return home;
    }

    private String statusText() {
        Notification status = mPhone.notification(NotificationHandler.ID_REGISTRATION);
        return status == null ? null : status.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void launcherStartsTheAppWithTheProvisionedAccounts() {
        launch();

        assertTrue(Application.isRunning());
        // The provisioning the rule installs gives two accounts with "office" as default, and
        // "home" is still registering right after start.
        assertEquals(2, Instance.Registration.getAccountCount());
        assertEquals("office", Instance.Registration.getDefaultAccountId());
        assertEquals(RegistrationState.Registering, Instance.Registration.getRegistrationState("home"));
        // With no real push service, the app is expected to fall back to the dummy push handler.
        assertTrue(Application.instance().getPushHandler() instanceof DummyPushHandler);
        assertEquals(Instance.State.Active, Instance.State.get());
        // The status text is the account title followed by its registration state.
        assertEquals("Office: Registering", statusText());

        // Reports a successful registration for "office"; the notification follows once the looper
        // runs.
        Instance.Registration.answer("office", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Office: Registered", statusText());
    }

    @Test
    public void statusNotificationFollowsTheSettingsAndTheDisabledAccounts() throws Exception {
        launch();
        // Incoming calls mode "off" removes the status notification, and "push" brings it back.
        GuiContext.instance().incomingCallsMode.set("off");
        ShadowLooper.idleMainLooper();
        assertNull(statusText());
        GuiContext.instance().incomingCallsMode.set("push");
        ShadowLooper.idleMainLooper();
        assertEquals("Office: Registering", statusText());

        File provisioning = new File(mPhone.app().getFilesDir(), "all-disabled.xml");
        // Provisioning with a single account, and that account disabled.
        Files.write(provisioning.toPath(), ("<provisioning><accounts><account><title>A</title><disabled>1</disabled>"
                + "</account></accounts></provisioning>").getBytes());
        mPhone.provision(provisioning);
        CloudphoneApplication.instance().reprovision();
        Application.instance().checkAccounts();
        // Checked without draining the looper, so removing the notification is expected to happen
        // within checkAccounts.
        assertNull(statusText());
    }

    @Test
    public void startsWithoutProvisioningAndWithProvisioningThatDoesNotParse() throws Exception {
        // Deleting the provisioning file the rule put in place makes the app start with no
        // accounts and no status.
        new File(mPhone.app().getFilesDir(), "provisioning.xml").delete();
        launch();
        assertTrue(Application.isRunning());
        assertEquals(0, Instance.Registration.getAccountCount());
        assertNull(statusText());
    }

    @Test
    public void startsWithProvisioningThatDoesNotParse() throws Exception {
        // Truncated XML: start must survive the parse failure and leave no accounts.
        Files.write(new File(mPhone.app().getFilesDir(), "provisioning.xml").toPath(), "<provisioning><acc".getBytes());
        launch();
        assertTrue(Application.isRunning());
        assertEquals(0, Instance.Registration.getAccountCount());
    }

    @Test
    public void initialScreenIsReadOnce() {
        CloudphoneApplication app = CloudphoneApplication.instance();
        assertNotNull(app.getInitialScreen());
        // A second call must return the same object, not a fresh read.
        assertSame(app.getInitialScreen(), app.getInitialScreen());
    }

    @Test
    public void pushesAreHandedToTheEngineAndAFailingOneDoesNotStopTheRest() {
        launch();
        Map<String, String> push = new HashMap<>();
        push.put("type", "call");
        // A push with no fields goes first; only the "call" push is expected among the handled
        // ones, so the empty one must neither be kept nor stop the next.
        Application.handlePush(Collections.emptyMap());
        Application.handlePush(push);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Instance.Notifications.Push.getHandled().size());
        assertEquals("call", Instance.Notifications.Push.getHandled().get(0).getChildValue("type"));
    }

    @Test
    public void onlyLowMemoryLevelsFlushTheCaches() {
        // A one-element array lets the lambda count.
        int[] flushes = {0};
        Application.OnFlushCache listener = () -> flushes[0]++;
        Application.onFlushCache.add(listener);
        // UI_HIDDEN must not flush the caches; RUNNING_LOW flushes them exactly once.
        Application.instance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, flushes[0]);
        Application.instance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, flushes[0]);
    }

    @Test
    public void removingTheTaskTerminatesTheApp() {
        ActivityController<HomeActivity> home = launch();
        Instance.Calls.dial(null, "sip:200@sip.example.com", false);
        ShadowLooper.idleMainLooper();
        // A live call ensures that termination also has to clear a call notification.
        assertNotNull(mPhone.notification(NotificationHandler.ID_CALL_IN_PROGRESS));

        // Removing the task through the exit service must finish the home screen, drop the call
        // notification and clear the engine preferences.
        Robolectric.buildService(ExitService.class).create().get().onTaskRemoved(new Intent());
        ShadowLooper.idleMainLooper();

        assertTrue(home.get().isFinishing());
        assertNull(mPhone.notification(NotificationHandler.ID_CALL_IN_PROGRESS));
        assertNull(Instance.preferences);

        // The process lives on: the next launcher start starts the app anew.
        assertFalse(launch().get().isFinishing());
        assertTrue(Application.isRunning());
        // The relaunch provisions the same two accounts again and shows the same status as a first
        // start.
        assertEquals(2, Instance.Registration.getAccountCount());
        assertEquals("Office: Registering", statusText());
    }

    @Test
    public void bootStartsTheAppOnlyWhenEnabled() {
        Context app = mPhone.app();
        // Boot start is off until the preference is set, so the first boot broadcast leaves the
        // app stopped.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(Application.isRunning());

        app.getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).edit()
           .putBoolean(BootReceiver.REBOOT_START, true).commit();
        // With boot start enabled, a different broadcast action still starts nothing; only
        // BOOT_COMPLETED does.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(Application.isRunning());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Application.isRunning());
    }

    @Test
    public void certificateFailureAsksOnceAtATimeAndTrustIsRemembered() {
        launch();
        assertFalse(Instance.Certificates.verify("sip.example.com", "AB:CD"));
        assertFalse(Instance.Certificates.verify("sip.example.com", "AB:CD"));
        // A second failure for the same host while its prompt is open shows no second dialog.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

        // Back closes it; a failure on another host asks again.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        // After back, a failure on another host must show a new prompt.
        assertFalse(Instance.Certificates.verify("push.example.com", "EF:01"));
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

        // Accepting the prompt makes later checks for that host and fingerprint pass, while the
        // host closed with back still fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Instance.Certificates.verify("push.example.com", "EF:01"));
        assertFalse(Instance.Certificates.verify("sip.example.com", "AB:CD"));
    }

    @Test
    public void storedLocaleIsAppliedAndLocaleChangesReachTheHomeListeners() {
        // Stores the language "cs" in the GUI preferences before launch.
        mPhone.app().getSharedPreferences(GuiContext.PREFERENCES, Context.MODE_PRIVATE).edit()
              .putString("language", "cs").commit();
        HomeActivity home = launch().get();
        // Feeding the current configuration to the application is expected to make the stored
        // language the JVM default locale.
        Application.instance().onConfigurationChanged(mPhone.app().getResources().getConfiguration());
        assertEquals("cs", Locale.getDefault().getLanguage());

        int[] changes = {0};
        home.addHomeListener(() -> changes[0]++);
        mPhone.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        // The locale-change broadcast reaches the added home listener exactly once.
        assertEquals(1, changes[0]);
        // Locale.setDefault is JVM-wide, so it is reset here to keep later tests from running in
        // another language.
        Locale.setDefault(Locale.US);
    }
}
