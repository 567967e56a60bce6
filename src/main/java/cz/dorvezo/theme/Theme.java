package cz.dorvezo.theme;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.util.Conversions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The application's skin: files under {@link Application#getThemePath()} named "name.extension".
 * A theme resource is named "@name"; without a theme file the application resource of that name
 * is used.
 */
public class Theme {

    private static final String[] STRING_EXTENSIONS = {"txt"};
    /**
     * Tried in this order: with both "x.png" and "x.9.png" present, "x.png" is used.
     */
    private static final String[] DRAWABLE_EXTENSIONS = {"png", "jpg", "9.png"};
    private static final String[] COLOR_EXTENSIONS = {"color"};

    private static final Theme sInstance = new Theme();

    /** Values read from the theme, by kind and name; reload() drops them. */
    private final Map<String, Object> mCache = new HashMap<>();

    @NonNull
    public static Theme instance() {
        return sInstance;
    }

    /**
     * Opens a theme file.
     *
     * @param folder A folder within the theme, or null for its top
     * @param name The file name without the extension
     * @param extensions The extensions to try, in order
     * @return The file's stream, or null when the theme has no such file
     */
    @Nullable
    public InputStream open(@Nullable String folder, @NonNull String name, @NonNull String[] extensions) {
        // No theme path means no theme file; callers then use the application resource.
        File dir = Application.instance().getThemePath();
        if (dir == null)
            return null;
        if (folder != null)
            dir = new File(dir, folder);
        for (String extension : extensions) {
            try {
                // The first extension whose file opens wins; the caller owns and closes the
                // stream.
                return new FileInputStream(new File(dir, name + "." + extension));
            } catch (FileNotFoundException x) {
                // try the next extension
            }
        }
        return null;
    }

    /**
     * Drops the values read so far, so that a changed theme is read again.
     */
    public void reload() {
        // Same lock as load, so a reload never interleaves with a read into the cache.
        synchronized (mCache) {
            mCache.clear();
        }
    }

    @Nullable
    public static String getString(@NonNull String name) {
        final Object value = sInstance.load("string", name, STRING_EXTENSIONS);
        // A null theme value falls back to the resource named without "@".
        return value != null ? (String) value : Resourceflector.getString(strip(name));
    }

    @Nullable
    public static Drawable getDrawable(@NonNull String name) {
        final Object value = sInstance.load("drawable", name, DRAWABLE_EXTENSIONS);
        return value != null ? (Drawable) value : Resourceflector.getDrawable(strip(name));
    }

    /**
     * @return The colour, or black when neither the theme nor the resources have it.
     */
    public static int getColorInt(@NonNull String name) {
        final Object value = sInstance.load("color", name, COLOR_EXTENSIONS);
        return value != null ? (Integer) value : Resourceflector.getColor(strip(name), Color.BLACK);
    }

    @Nullable
    private Object load(@NonNull String kind, @NonNull String name, @NonNull String[] extensions) {
        // The key keeps the "@": "color/@accent" and "color/accent" are separate entries for the
        // same file.
        final String key = kind + "/" + name;
        synchronized (mCache) {
            // containsKey rather than a null check, so a name with no theme file is cached as null
            // and not looked up again until reload.
            if (mCache.containsKey(key))
                return mCache.get(key);
            final InputStream stream = open(null, strip(name), extensions);
            final Object value = kind.equals("string") ? Conversions.toString(stream)
                                 : kind.equals("drawable") ? Conversions.toDrawable(stream)
                                 : Conversions.toColor(stream);
            mCache.put(key, value);
            return value;
        }
    }

    @NonNull
    private static String strip(@NonNull String name) {
        return name.startsWith("@") ? name.substring(1) : name;
    }
}
