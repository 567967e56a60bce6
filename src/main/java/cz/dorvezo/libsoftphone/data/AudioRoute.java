package cz.dorvezo.libsoftphone.data;

/**
 * Where the audio of a call goes.
 */
public enum AudioRoute {
    Receiver, Speaker, Headset, Bluetooth
}
