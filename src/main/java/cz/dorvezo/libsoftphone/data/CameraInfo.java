package cz.dorvezo.libsoftphone.data;

/**
 * A camera of the device.
 */
public class CameraInfo {
    /** Which side of the device a camera faces. */
    public enum Position {
        Front, Back
    }
}
