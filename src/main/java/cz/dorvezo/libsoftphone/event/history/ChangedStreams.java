package cz.dorvezo.libsoftphone.event.history;

/**
 * The keys of the streams that changed.
 */
public class ChangedStreams {
    /**
     * Keys as EventStream.key holds them.
     */
    public String[] streamKeys;
}
