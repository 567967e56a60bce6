/*
 * STAND-IN for the native engine's part of CloudphoneApplication (its native methods): a
 * Robolectric shadow. createContext creates the app's settings and hands the provisioning to the
 * engine stand-in; a reset is a flag file that the next resetIfRequested acts on by clearing the
 * app's data; reprovision reads the provisioning again.
 */
package natives;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(CloudphoneApplication.class)
public class ShadowCloudphoneApplication extends ShadowApplication {

    @RealObject
    private CloudphoneApplication mApplication;

    @Implementation
    public void createContext(Xml provisioning) {
        Instance.provision(provisioning, new CloudphoneContext());
    }

    @Implementation
    public static void requestReset() {
        try {
            resetFlag().createNewFile();
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }

    @Implementation
    public static void resetIfRequested() {
        if (!resetFlag().exists())
            return;
        final Context context = AndroidUtil.getApplicationContext();
        delete(context.getFilesDir());
        context.getSharedPreferences(GuiContext.PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        Instance.clear();
    }

    /**
     * Reads the provisioning in the data folder again and hands it to the engine.
     */
    @Implementation
    public void reprovision() {
        Xml provisioning = null;
        try (InputStream in = new FileInputStream(new File(Application.Path.data(), "provisioning.xml"))) {
            provisioning = Xml.parse(in);
        } catch (IOException x) {
            // no provisioning to read
        }
        if (provisioning != null && Instance.preferences != null)
            Instance.provision(provisioning, Instance.preferences);
        mApplication.onReprovisioningResult(provisioning != null);
    }

    private static File resetFlag() {
        return new File(AndroidUtil.getApplicationContext().getFilesDir(), "reset.requested");
    }

    private static void delete(File dir) {
        final File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
            files[i].delete();
        }
    }
}
