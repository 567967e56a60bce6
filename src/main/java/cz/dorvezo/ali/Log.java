package cz.dorvezo.ali;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * A log tagged with the class that owns it; messages are java.util.Formatter format strings.
 */
public class Log {

    @NonNull
    private final String mTag;

    public Log(@NonNull Class<?> cls) {
        // The tag is the simple name only. Classes with the same name in different packages share
        // a tag, and an anonymous class gives an empty tag.
        mTag = cls.getSimpleName();
    }

    public void debug(String format, Object... args) {
        android.util.Log.d(mTag, format(format, args));
    }

    public void info(String format, Object... args) {
        android.util.Log.i(mTag, format(format, args));
    }

    public void warning(String format, Object... args) {
        android.util.Log.w(mTag, format(format, args));
    }

    public void error(String format, Object... args) {
        android.util.Log.e(mTag, format(format, args));
    }

    /**
     * Logs a failure that should never happen.
     */
    public void fail(String format, Object... args) {
        android.util.Log.e(mTag, "FAIL: " + format(format, args));
    }

    /**
     * Logs a failure with the place it happened and its cause.
     */
    public void fail(@NonNull Location where, @NonNull Throwable cause) {
        android.util.Log.e(mTag, "FAIL at " + where, cause);
    }

    @NonNull
    private static String format(String format, Object... args) {
        // Without args the text is logged as is, so a % needs no escaping, and a null format logs
        // "null". With args, Locale.ROOT makes numbers look the same on every device.
        return args.length == 0 ? String.valueOf(format) : String.format(Locale.ROOT, format, args);
    }
}
