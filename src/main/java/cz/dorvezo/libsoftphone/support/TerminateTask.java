package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Terminates the library: execute() starts it, onTerminated() runs when it is done, unless
 * cancel() came first.
 */
public class TerminateTask {

    /**
     * One object, so cancel() removes exactly the runnable execute() posted.
     */
    private final Runnable mFinish = this::onTerminated;

    /**
     * Starts the termination; the library reports {@link Instance.State#isTerminating()} from now
     * on, and onTerminated() follows on the main thread.
     */
    public void execute() {
        // Marked before posting, so code running before onTerminated already sees the flag.
        Instance.State.terminate(true);
        AndroidUtil.handler.post(mFinish);
    }

    /**
     * Called on the main thread when the termination is done: the library is unloaded.
     */
    protected void onTerminated() {
        Instance.unload();
    }

    /**
     * Stops a termination that has not finished yet.
     */
    public void cancel() {
        // After onTerminated has run, removing does nothing and only the flag is reset.
        AndroidUtil.handler.removeCallbacks(mFinish);
        Instance.State.terminate(false);
    }
}
