package cz.dorvezo.libsoftphone.event.history;

/**
 * Which calls to fetch.
 */
public class CallEventQuery extends EventQuery {
    /** Only calls whose result is set in the mask (CallEvent.RESULT_*); 0 for any. */
    public int resultMask;
    /** true for recorded calls only, false for calls not recorded, null for any. */
    public Boolean withRecording;
}
