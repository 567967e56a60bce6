package cz.dorvezo.libsoftphone.network;

/**
 * The network the device is connected to.
 */
public enum Network {
    /**
     * Reported to listeners through onNetworkChangeDetected.
     */
    None, Wifi, Mobile
}
