package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * The events a fetch found, newest first.
 */
public class EventFetchResult {
    /**
     * Calls and messages may be mixed; check each element's class.
     */
    public Event[] events;
}
