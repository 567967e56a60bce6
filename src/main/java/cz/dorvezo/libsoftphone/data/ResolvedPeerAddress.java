package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;

import java.io.Closeable;

/**
 * An address as typed, resolved to the canonical form messages and calls use: a phone number
 * without separators, or a SIP address as it is. Closed when no longer needed.
 */
public class ResolvedPeerAddress implements Closeable {

    @NonNull
    private final String mAddress;
    private boolean mClosed;

    public ResolvedPeerAddress(@NonNull String address) {
        // Surrounding whitespace is dropped once here, so both getters see the trimmed text.
        mAddress = address.trim();
    }

    /**
     * @return The canonical address.
     */
    @NonNull
    public String get() {
        // Both getters throw IllegalStateException after close(); closing twice is harmless.
        // Example: "+1 (555) 010-99" gives "+155501099".
        check();
        // Only a phone number loses its separators; a SIP user or URI stays as typed.
        return mAddress.matches("\\+?[0-9*#][0-9*# ()./-]*") ? PhoneNumberUtils.stripSeparators(mAddress)
               : mAddress;
    }

    /**
     * @return The address as a person reads it.
     */
    @NonNull
    public String getHumanReadable() {
        check();
        return mAddress;
    }

    @Override
    public void close() {
        mClosed = true;
    }

    private void check() {
        if (mClosed)
            throw new IllegalStateException("The address is closed");
    }
}
