package cz.dorvezo.libsoftphone.event.history;

/**
 * Fetches all streams.
 */
public class StreamQuery {

    /**
     * @return The key of the stream that holds the call history.
     */
    public static String legacyCallHistoryStreamKey() {
        // A fixed key; set it as EventQuery.streamKey to fetch the calls.
        return "calls";
    }
}
