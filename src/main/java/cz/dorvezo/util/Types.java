package cz.dorvezo.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * Lenient conversions of JSON and attribute values, with defaults.
 */
public class Types {

    /**
     * Converts one value.
     */
    public interface Converter<S, D> {
        D convert(S value);
    }

    /**
     * @return The value as text, or null for null.
     */
    @Nullable
    public static String toString(@Nullable Object value) {
        // A Json value gives its asString, not toString.
        if (value instanceof Json)
            return ((Json) value).asString();
        return value == null ? null : value.toString();
    }

    /**
     * @return true for "1", "true" or "yes", false for "0", "false" or "no", def otherwise.
     */
    public static boolean toBool(@Nullable String value, boolean def) {
        if (value == null)
            return def;
        // Trimmed and lowercased with ROOT, so " YES " is true whatever the device locale.
        switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "1": case "true": case "yes":
                return true;
            case "0": case "false": case "no":
                return false;
            default:
                return def;
        }
    }

    @Nullable
    public static String getString(@Nullable Json json) {
        return getString(json, null);
    }

    public static String getString(@Nullable Json json, @Nullable String def) {
        return json == null ? def : json.asString();
    }

    /**
     * @return The value as a whole number, or def when it is missing or not a number.
     */
    public static int getInt(@Nullable Json json, int def) {
        if (json == null)
            return def;
        try {
            // Parsed as a double and truncated toward zero: "3.9" gives 3, "-2.5" gives -2, "1e3"
            // gives 1000; values past int range clamp to Integer.MAX_VALUE or MIN_VALUE, "NaN"
            // gives 0.
            return (int) Double.parseDouble(json.asString());
        } catch (NumberFormatException x) {
            return def;
        }
    }

    /**
     * Fills dst[i] with the conversion of src[i].
     *
     * @return dst
     */
    @NonNull
    public static <S, D> D[] convert(@NonNull S[] src, @NonNull D[] dst, @NonNull Converter<S, D> converter) {
        // dst must be at least as long as src, or this throws ArrayIndexOutOfBoundsException;
        // slots of dst beyond src.length are left as they are.
        for (int i = 0; i < src.length; i++) {
            dst[i] = converter.convert(src[i]);
        }
        return dst;
    }
}
