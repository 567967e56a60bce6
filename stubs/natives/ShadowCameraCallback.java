/*
 * STAND-IN for the native video engine behind CameraCallback (a Robolectric shadow): preview
 * frames go to the engine stand-in's video session.
 */
package natives;

import android.hardware.Camera;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.video.CameraCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

@Implements(CameraCallback.class)
public class ShadowCameraCallback {

    @RealObject
    private CameraCallback mCallback;

    @Implementation
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            final Field session = CameraCallback.class.getDeclaredField("mSession");
            session.setAccessible(true);
            Instance.Video.frame(session.getLong(mCallback), data);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }
}
