/*
 * Camera preview callback that hands each frame to native code, keeping the session value given at
 * construction.
 */
package cz.dorvezo.libsoftphone.video;

import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

public class CameraCallback implements Camera.PreviewCallback {
    private long mSession;

    public CameraCallback(long session) {
        mSession = session;
    }

    @Override
    @UiThread
    public native void onPreviewFrame(@NonNull byte[] data, @NonNull Camera camera);
}
