package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * The streams a fetch found.
 */
public class StreamFetchResult {
    /**
     * Each stream carries its key, parties and last seen time.
     */
    public EventStream[] streams;
}
