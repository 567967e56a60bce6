package cz.dorvezo.libsoftphone.data;

/**
 * The types that describe a call.
 */
public class Call {

    /** The state of a call. */
    public enum State {
        Trying, IncomingRinging, Established,
        Busy, Terminated, IncomingRejected, IncomingMissed, Error, Unauthorized,
        IncomingForwarded, IncomingAnsweredElsewhere;

        /**
         * @return true once the call has ended.
         */
        public boolean isTerminal() {
            return ordinal() >= Busy.ordinal();
        }
    }

    /** Whether one side holds the call. */
    public enum HoldState {
        None, Held
    }

    /** The hold states of both sides. */
    public static class HoldStates {
        /** Whether we hold the call. */
        public HoldState local = HoldState.None;
        /** Whether the remote side holds the call. */
        public HoldState remote = HoldState.None;
    }

    /** The media a call is placed with. */
    public enum DesiredMedia {
        Audio, Video
    }

    /** Whether a call is being recorded. */
    public enum RecordingStatus {
        NotRecording, Recording
    }

    /** Statistics of a call's audio stream. */
    public static class Statistics {
        public int jitterBufferPacketLossPercentage;
        public float maxJitter;
        public float avgJitter;
        /** Negative when not measured. */
        public int avgRoundTripTimeInMilliseconds = -1;
    }
}
