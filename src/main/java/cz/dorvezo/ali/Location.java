package cz.dorvezo.ali;

/**
 * A place in the code: the stack frame that created it, or a caller of that frame.
 */
public class Location {

    /**
     * The trace is taken in the field initialiser, so frame 0 is this constructor and frame 1 is
     * the code that created the object.
     */
    private final StackTraceElement[] mTrace = new Throwable().getStackTrace();

    /** Index of the frame within the trace; 1 is the creator of this object. */
    private int mFrame = 1;

    /**
     * @return This location moved to the caller's frame.
     */
    public Location up() {
        // The index stops at the outermost frame, so extra calls to up() stay there.
        if (mFrame + 1 < mTrace.length)
            mFrame++;
        return this;
    }

    @Override
    public String toString() {
        return mFrame < mTrace.length ? mTrace[mFrame].toString() : "<unknown>";
    }
}
