package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The application's settings, each a {@link Key} persisted in SharedPreferences.
 */
public class Preferences {

    /** The most calls at once; 0 means no limit. */
    public final Key<Integer> maxNumberOfConcurrentCalls = new Key<>("maxNumberOfConcurrentCalls", 0);
    /** The user agent of SIP and HTTP requests. */
    public final Key<String> userAgent = new Key<>("userAgent", "Cloud Softphone");

    @NonNull
    private final SharedPreferences mStore;

    public Preferences(@NonNull String name) {
        mStore = AndroidUtil.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Called after a key got a new value.
     */
    protected void onKeyChanged(@NonNull Key<?> key) {
    }

    /**
     * A setting: a String, Boolean or Integer stored under its name.
     */
    public class Key<T> {

        @NonNull
        private final String mName;
        @NonNull
        private final T mDefault;

        public Key(@NonNull String name, @NonNull T def) {
            mName = name;
            mDefault = def;
        }

        /**
         * @return The stored value, or the default when none is stored.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public T get() {
            if (mDefault instanceof Boolean)
                return (T) (Boolean) mStore.getBoolean(mName, (Boolean) mDefault);
            if (mDefault instanceof Integer)
                return (T) (Integer) mStore.getInt(mName, (Integer) mDefault);
            return (T) mStore.getString(mName, (String) mDefault);
        }

        /**
         * Stores the value; a change is reported through {@link Preferences#onKeyChanged(Key)}.
         */
        public void set(@NonNull T value) {
            if (value.equals(get()) && mStore.contains(mName))
                return;
            final SharedPreferences.Editor editor = mStore.edit();
            if (value instanceof Boolean)
                editor.putBoolean(mName, (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt(mName, (Integer) value);
            else
                editor.putString(mName, (String) value);
            editor.apply();
            onKeyChanged(this);
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
