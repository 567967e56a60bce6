package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import cz.dorvezo.Phone;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.push.DummyPushHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public Phone mPhone = new Phone(true);

    @Test
    public void launcherStartsTheAppWithTheProvisionedAccounts() {
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ShadowLooper.idleMainLooper();

        assertTrue(Application.isRunning());
        assertEquals(2, Instance.Registration.getAccountCount());
        assertEquals("office", Instance.Registration.getDefaultAccountId());
        assertEquals(RegistrationState.Registering, Instance.Registration.getRegistrationState("home"));
        assertTrue(Application.instance().getPushHandler() instanceof DummyPushHandler);

        Notification status = mPhone.notification(NotificationHandler.ID_REGISTRATION);
        assertNotNull(status);
        assertEquals("Office: Registering", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Instance.Registration.answer("office", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Office: Registered",
                mPhone.notification(NotificationHandler.ID_REGISTRATION).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
