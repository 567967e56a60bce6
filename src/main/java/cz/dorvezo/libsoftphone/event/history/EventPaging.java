package cz.dorvezo.libsoftphone.event.history;

/**
 * A page of a fetch: skip offset events, return at most limit.
 */
public class EventPaging {
    /**
     * Both count events: offset 20 with limit 10 gives the 21st to 30th event.
     */
    public int offset;
    public int limit;
}
