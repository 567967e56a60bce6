package cz.dorvezo.forms.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * The values of a form's keyed widgets, kept in SharedPreferences; a File is kept as its path.
 */
public class Storage {

    private static final String FILE = "file:";

    @NonNull
    private final SharedPreferences mPreferences;

    public Storage(@NonNull Context context, @NonNull String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @return The value of the key: a File, a String, or null when none is stored.
     */
    @Nullable
    public Object get(@NonNull String key) {
        final String value = mPreferences.getString(key, null);
        return value != null && value.startsWith(FILE) ? new File(value.substring(FILE.length())) : value;
    }

    public void put(@NonNull String key, @Nullable Object value) {
        mPreferences.edit().putString(key, value == null ? null
                : value instanceof File ? FILE + ((File) value).getPath() : value.toString()).apply();
    }
}
