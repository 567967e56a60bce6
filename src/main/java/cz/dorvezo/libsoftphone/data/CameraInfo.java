package cz.dorvezo.libsoftphone.data;

import android.hardware.Camera;
import android.support.annotation.NonNull;

import java.util.EnumMap;
import java.util.Map;

/**
 * A camera of the device.
 */
public class CameraInfo {
    /** Which side of the device a camera faces. */
    public enum Position {
        Front, Back
    }

    /**
     * @return The device's cameras from android.hardware.Camera's camera info: for each position,
     * the id of its first camera.
     */
    @NonNull
    public static Map<Position, Integer> list() {
        final Map<Position, Integer> cameras = new EnumMap<>(Position.class);
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = Camera.getNumberOfCameras() - 1; id >= 0; id--) {
            Camera.getCameraInfo(id, info);
            cameras.put(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Position.Front : Position.Back, id);
        }
        return cameras;
    }
}
