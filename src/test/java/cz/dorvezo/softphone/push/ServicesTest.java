/*
 * Checks the hooks that link platform services to the engine. A token refresh reaches
 * Instance.Notifications.Push only once Firebase is set up, and it arrives after a 100 ms delay on
 * the main looper. Other tests cover CPU facts and camera frames passed to the engine, telecom
 * audio state mapped to an engine route and mute, and content URIs for files the app shares.
 */
package cz.dorvezo.softphone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.telecom.CallAudioState;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import cz.dorvezo.Phone;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.hardware.CpuFeatures;
import cz.dorvezo.libsoftphone.video.CameraCallback;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Rule
    public Phone mPhone = new Phone(true);

    @Test
    public void tokenRefreshRegistersTheNewTokenOnlyWithFirebasePush() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // FirebaseApp is not initialized in this test, so the refresh registers no token even
        // after the delay has passed.
        Robolectric.buildService(FirebaseInstanceIdService.class).create().get().onTokenRefresh();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNull(Instance.Notifications.Push.getToken());
    }

    @Test
    public void withFirebaseTheTokenReachesTheEngine() {
        // Initializing Firebase before the home screen is built makes the application pick
        // FirebasePushHandler.
        FirebaseApp.initializeApp(mPhone.app());
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Application.instance().getPushHandler() instanceof FirebasePushHandler);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Instance.Notifications.Push.getToken());

        // A placeholder token makes the later re-registration visible.
        Instance.Notifications.Push.register("stale");
        Robolectric.buildService(FirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // At 99 ms the placeholder is still in place; one more millisecond brings the total to 100
        // ms, and only then does the fresh token replace it.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertEquals("stale", Instance.Notifications.Push.getToken());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(token, Instance.Notifications.Push.getToken());
    }

    @Test
    public void engineHooksAnswerFromTheMachineAndTheCamera() {
        assertEquals(Runtime.getRuntime().availableProcessors(), CpuFeatures.getCount());
        String arch = System.getProperty("os.arch");
        // The expected family depends on the host: "aarch64" gives 4, any other name starting with
        // "arm" gives 1, and anything else gives 5.
        assertEquals(arch.equals("aarch64") ? 4 : arch.startsWith("arm") ? 1 : 5, CpuFeatures.getFamily());

        // Frames are counted per callback id, so two frames sent through callback 42 give a count
        // of 2 for id 42.
        CameraCallback callback = new CameraCallback(42);
        callback.onPreviewFrame(new byte[16], null);
        callback.onPreviewFrame(new byte[16], null);
        assertEquals(2, Instance.Video.getFrameCount(42));
    }

    @Test
    public void telecomAudioStateReachesTheEngine() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        cz.dorvezo.app.InCallService service = Robolectric.buildService(cz.dorvezo.app.InCallService.class).create().get();
        // The state is muted, routed to the speaker, and supports speaker and earpiece; the engine
        // should report the Speaker route and muted.
        service.onCallAudioStateChanged(new CallAudioState(true, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_EARPIECE));
        assertEquals(AudioRoute.Speaker, Instance.Audio.getCallAudioRoute());
        assertTrue(Instance.Audio.isMuted());
    }

    @Test
    public void sharedFilesGetAProviderAddress() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Setting up the home screen leaves the application provisioned before a shared URI is
        // asked for.
        assertTrue(((SoftphoneApplication) mPhone.app()).isProvisioned());
        Uri uri = SoftphoneApplication.getContentUri(new File(mPhone.app().getFilesDir(), "sip.txt"));
        assertEquals("content://cz.dorvezo.cloudsoftphone.files/files/sip.txt", uri.toString());
    }
}
