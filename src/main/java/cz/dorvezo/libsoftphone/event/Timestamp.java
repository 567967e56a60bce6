package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;

import java.util.Date;

/**
 * A point in time.
 */
public class Timestamp {

    /** Milliseconds since the epoch. */
    public final long value;

    public Timestamp(long value) {
        this.value = value;
    }

    /**
     * @return The current time.
     */
    @NonNull
    public static Timestamp now() {
        // Wall clock time, so it moves when the device clock is changed.
        return new Timestamp(System.currentTimeMillis());
    }

    public long toMilliseconds() {
        return value;
    }

    @NonNull
    public Date toDate() {
        return new Date(value);
    }
}
