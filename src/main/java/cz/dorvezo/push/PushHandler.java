package cz.dorvezo.push;

/**
 * Registers the device for push notifications.
 */
public interface PushHandler {

    /** Registers (again) with the push service. */
    void register();

    /** @return true once the device is registered. */
    boolean isRegistered();
}
