/*
 * Checks how theme files and the theme-driven view inflater are used. The theme helper writes
 * filesDir/theme.zip from pairs of names and contents. The tests then read strings, colours and
 * provisioning from it, see changes only after reload(), unpack it again after a failed attempt,
 * and inflate layouts through LayoutInflaterFactory.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.Phone;
import cz.dorvezo.app.LayoutInflaterFactory;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Rule
    public Phone mPhone = new Phone(true);

    /**
     * Entries come as name and content pairs, so the count must be even. The zip's modified time
     * is set a second ahead, after anything written earlier in the test.
     */
    private void theme(String... entries) throws Exception {
        File zip = new File(mPhone.app().getFilesDir(), "theme.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        zip.setLastModified(System.currentTimeMillis() + 1000);
    }

    @Test
    public void themeFilesOverrideResourcesAndTheProvisioning() throws Exception {
        // A .txt entry gives a string, a .color entry gives a colour, and provisioning.xml gives
        // one account.
        theme("call_through_contact.txt", "Call-through", "contact_smart.color", "#00ff00",
              "provisioning.xml", "<provisioning><accounts><account><title>Theme</title></account></accounts></provisioning>");
        Robolectric.buildActivity(HomeActivity.class).setup();

        // The account comes from the theme's provisioning file.
        assertEquals(1, Instance.Registration.getAccountCount());
        assertEquals("Call-through", Theme.getString("@call_through_contact"));
        // "#00ff00" has no alpha, so the colour int is fully opaque.
        assertEquals(0xff00ff00, Theme.getColorInt("@contact_smart"));
        // A key that the theme doesn't supply falls back to the app's resources.
        assertEquals("Cloud Softphone", Theme.getString("@app_name"));

        // The zip is rewritten, but the loaded theme keeps the old value until reload() is called.
        theme("call_through_contact.txt", "Other");
        assertEquals("Call-through", Theme.getString("@call_through_contact"));
        Theme.instance().reload();
        assertEquals("Other", Theme.getString("@call_through_contact"));
    }

    @Test
    public void themeThatCouldNotBeUnpackedIsUnpackedAgain() throws Exception {
        theme("a/b/c.txt", "C");
        // A file where a folder of the theme goes fails the unpacking.
        File blocker = new File(mPhone.app().getFilesDir(), "theme/a/b");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        // The first attempt fails because a file sits where a folder is needed. After the blocker
        // is deleted, the second call unpacks the theme again and creates c.txt.
        CloudphoneContext.getDownloadedThemeZip();
        blocker.delete();
        CloudphoneContext.getDownloadedThemeZip();
        assertTrue(new File(blocker, "c.txt").isFile());
    }

    @Test
    public void inflaterFactoryCreatesViewsByName() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A bare class name is resolved to the android.widget class.
        assertEquals(android.widget.TextView.class, LayoutInflaterFactory.findViewClass("TextView"));
        View view = LayoutInflater.from(home).inflate(R.layout.home, null);
        // Inflating through the home screen's inflater gives the app's own ViewPager for the pager
        // id.
        assertEquals(ViewPager.class, view.findViewById(R.id.pager).getClass());
        assertNotNull(home.getContentView());
    }
}
