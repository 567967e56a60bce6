package cz.dorvezo.restore;

/**
 * Interface that serves as a callback for restore process, see {@link RestoreAddon#restore}
 */
public interface RestoreCallback {

    /**
     * Is called with the result of the restore process.
     * @param response the response of the restore process
     */
    void onResponseReceived(String response);
}
