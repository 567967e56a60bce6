package cz.dorvezo.ali;

import android.support.annotation.NonNull;

/**
 * A SIP or phone peer address.
 */
public class PeerAddress {

    @NonNull
    private final String mAddress;

    /**
     * The address is not parsed or checked. get() and toString() both return the exact text given.
     */
    public PeerAddress(@NonNull String address) {
        mAddress = address;
    }

    /**
     * @return The address in its dialable string form.
     */
    @NonNull
    public String get() {
        return mAddress;
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
