/*
 * Shows a camera preview on a SurfaceView and feeds its frames to a preview callback. The
 * constructor registers the view as its holder's callback and sets the frame callback.
 * surfaceCreated binds the camera to the surface. Each surfaceChanged stops the preview, turns it
 * to the display's rotation, sets the frame callback again, restarts the preview and starts an
 * autofocus. Camera errors are logged, not thrown.
 */
package cz.dorvezo.cloudsoftphone.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import cz.dorvezo.ali.Log;

import java.io.IOException;

/**
 * The camera's preview for the QR-code scanner: frames go to the preview callback, and the
 * camera focuses continuously.
 */
public class QRCodePreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final Log LOG = new Log(QRCodePreview.class);

    @NonNull
    private final Camera mCamera;
    @NonNull
    private final Camera.PreviewCallback mPreviewCallback;
    @NonNull
    private final Camera.AutoFocusCallback mAutoFocusCallback;
    private final int mCameraId;

    public QRCodePreview(@NonNull Context context, @NonNull Camera camera, @NonNull Camera.PreviewCallback previewCallback,
                         @NonNull Camera.AutoFocusCallback autoFocusCallback, int cameraId, @NonNull QRCodeActivity activity) {
        super(context);
        mCamera = camera;
        mPreviewCallback = previewCallback;
        mAutoFocusCallback = autoFocusCallback;
        mCameraId = cameraId;
        getHolder().addCallback(this);
        mCamera.setPreviewCallback(mPreviewCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException x) {
            LOG.error("Failed to show the camera preview: %s", x);
        }
    }

    /**
     * Turns the preview to the screen's orientation and starts it.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        final int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Maps the display's rotation constant to degrees; any other value counts as 0.
        final int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                            : rotation == Surface.ROTATION_270 ? 270 : 0;
        // A front camera is mirrored, so its angle is flipped: a sensor at 270 with the display at
        // 90 gives (360 - 360 % 360) % 360 = 0. A back camera at 90 with the display at 0 gives
        // (90 - 0 + 360) % 360 = 90.
        final int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
        // A RuntimeException from any of these camera calls is logged, and the later calls in the
        // block are skipped.
        try {
            mCamera.stopPreview();
            mCamera.setDisplayOrientation(orientation);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException x) {
            LOG.error("Failed to start the camera preview: %s", x);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
