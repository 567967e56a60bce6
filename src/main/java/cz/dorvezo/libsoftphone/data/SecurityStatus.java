package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * How the media streams of a call are protected.
 */
public class SecurityStatus {

    /** Whether a stream is encrypted. */
    public enum State {
        Unencrypted, KeyExchange, Encrypted
    }

    /** How a stream's keys were agreed. */
    public enum KeyExchange {
        None, ZRTP, SDES, DTLS
    }

    /** The cipher of a stream. */
    public static class CipherSuite {
        /**
         * Never null: a new suite starts with an empty description.
         */
        @NonNull
        public String description = "";
    }

    /** What ZRTP remembers of the other side. */
    public static class Cache {
        /** 0x8: PBX enrolled, 0x10: PBX trusted, 0x20: SAS verified. */
        public int flags;
        /** The other side's keys differ from the remembered ones. */
        public boolean mismatch;
    }

    /** The ZRTP state of a stream. */
    public static class Zrtp {
        /** The other side is a trusted man in the middle, such as a PBX. */
        public boolean mitm;
        public boolean pbxEnrollment;
        public boolean confirmInfoValid;
        /**
         * The SAS strings and cache stay null until set, so check them before use.
         */
        @Nullable
        public String confirmInfoSas;
        @Nullable
        public String confirmInfoFromMitmSas;
        @Nullable
        public Cache cache;
    }

    /** The protection of one media stream. */
    public static class Stream {
        /**
         * A new stream starts unencrypted, inactive, with no key exchange, no ZRTP state and an
         * empty cipher description.
         */
        @NonNull
        public State state = State.Unencrypted;
        public boolean active;
        @NonNull
        public KeyExchange keyExchange = KeyExchange.None;
        @Nullable
        public Zrtp zrtp;
        @NonNull
        public CipherSuite cipherSuite = new CipherSuite();
    }

    /**
     * audio is always present; video is null until set, so check it before use.
     */
    @NonNull
    public Stream audio = new Stream();
    @Nullable
    public Stream video;
}
