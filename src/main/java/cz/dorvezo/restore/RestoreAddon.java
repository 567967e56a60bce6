package cz.dorvezo.restore;

import cz.dorvezo.ali.Pointer;

/**
 * Native bridge to the Restore addon.
 */
public class RestoreAddon extends Pointer {

    /**
     * Starts the restore process.
     * @param json the restore input data
     * @param callback a callback with the result of the restore process
     */
    public native void restore(String json, RestoreCallback callback);
}
