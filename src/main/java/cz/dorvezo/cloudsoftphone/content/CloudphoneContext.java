package cz.dorvezo.cloudsoftphone.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.UnzipUtil;

import java.io.File;

/**
 * The cloud softphone's settings.
 */
public class CloudphoneContext extends SoftphoneGuiContext {

    /** The address of the EULA the user agrees to. */
    public final Key<String> eulaUrl = new Key<>("eulaUrl", "");

    @NonNull
    public static CloudphoneContext instance() {
        return (CloudphoneContext) GuiContext.instance();
    }

    /**
     * @return The theme zip downloaded from the provider, or null; it is unpacked beside itself,
     * in the folder of its name without the extension, whenever it is newer than that folder; a
     * failed unpacking is tried again the next time.
     */
    @Nullable
    public static File getDownloadedThemeZip() {
        // A context must be set first. getApplicationContext returns null before that, and this
        // line then throws.
        final File zip = new File(AndroidUtil.getApplicationContext().getFilesDir(), "theme.zip");
        if (!zip.isFile())
            return null;
        final File dir = new File(zip.getParent(), "theme");
        // Unpacking happens when the folder is missing or older than the zip. The folder takes the
        // zip's time only after a successful unzip, so a failed unzip leaves it older and it is
        // retried next call. The zip is returned either way.
        if ((!dir.isDirectory() || dir.lastModified() < zip.lastModified()) && UnzipUtil.unzip(zip, dir))
            dir.setLastModified(zip.lastModified());
        return zip;
    }
}
