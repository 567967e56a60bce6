package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * Which events to fetch; a field left at its default is no condition.
 */
public class EventQuery {
    /** Only events of this stream. */
    public String streamKey;
    /** Only events whose direction is set in the mask (Event.DIRECTION_*); 0 for any. */
    public int directionMask;
    /** Only events of this class. */
    public Class<? extends Event> eventType;
}
