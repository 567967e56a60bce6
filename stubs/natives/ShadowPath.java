/*
 * STAND-IN for the native engine's paths (Application.Path's native methods): a Robolectric
 * shadow that answers with the app's own folders.
 */
package natives;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(Application.Path.class)
public class ShadowPath {

    @Implementation
    public static File data() {
        return AndroidUtil.getApplicationContext().getFilesDir();
    }

    @Implementation
    public static File cache() {
        return AndroidUtil.getApplicationContext().getCacheDir();
    }

    @Implementation
    public static File temp() {
        final File temp = new File(cache(), "temp");
        temp.mkdirs();
        return temp;
    }
}
