package cz.dorvezo.libsoftphone.event.history;

/**
 * The ids of the events that changed.
 */
public class ChangedEvents {
    /**
     * Ids as Event.getEventId() returns them.
     */
    public long[] eventIds;
}
