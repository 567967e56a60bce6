package cz.dorvezo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.CallUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The phone of a test: the application Robolectric created, with the example provisioning in
 * its data folder unless the test says otherwise. Static state of the engine and the call
 * screen is reset after each test, as a new process would have it.
 */
public class Phone extends ExternalResource {

    private final boolean mProvisioned;

    public Phone(boolean provisioned) {
        mProvisioned = provisioned;
    }

    public android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Object get(Class<?> cls, String name, Object owner) {
        try {
            // A renamed or removed field fails the test with IllegalStateException, so these names
            // must follow the classes.
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    /**
     * Static fields only: the owner passed to set is null.
     */
    private static void reset(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    @Override
    protected void before() throws Throwable {
        // When provisioned, every test starts with the example file in the data folder.
        if (mProvisioned)
            provision(new File("examples/provisioning.xml"));
    }

    /** Puts the file as the provisioning into the data folder. */
    public void provision(File file) throws Exception {
        // Replaces a provisioning left by an earlier test.
        Files.copy(file.toPath(), new File(app().getFilesDir(), "provisioning.xml").toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
    }

    /** @return The posted notification with the id, or null. */
    public Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with this id is posted.
        return Shadows.shadowOf(manager).getNotification(id);
    }

    @Override
    protected void after() {
        // A new process would start with these empty.
        reset(cz.dorvezo.app.Activity.class, "sList", null);
        reset(cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver.class, "sIgnoreNextCall", false);
        reset(cz.dorvezo.softphone.quickdial.QuickDialUtil.class, "sItems", null);
        ((java.util.List<?>) get(Listeners.class, "mListeners", Application.listeners)).clear();
        ((java.util.List<?>) get(com.google.firebase.FirebaseApp.class, "sApps", null)).clear();
        ((java.util.concurrent.atomic.AtomicReference<?>) get(cz.dorvezo.softphone.util.UriCallUtil.class, "sInstance", null)).set(null);
        // The engine is cleared, then unloaded, then its state is set to None.
        Instance.clear();
        Instance.unload();
        Instance.State.update(Instance.State.None);
        CallUtil.sConferences.clear();
        CallUtil.sSelectedCallEvent = null;
    }
}
