package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;

/**
 * An audio codec the library offers.
 */
public class CodecInfo {
    /** The RTP payload number. */
    @NonNull
    public final String payloadNumber;
    /**
     * Both values are stored as given; nothing checks that the payload number holds digits.
     */
    @NonNull
    public final String displayName;

    public CodecInfo(@NonNull String payloadNumber, @NonNull String displayName) {
        this.payloadNumber = payloadNumber;
        this.displayName = displayName;
    }
}
