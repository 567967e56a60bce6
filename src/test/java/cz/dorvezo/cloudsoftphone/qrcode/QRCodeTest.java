/*
 * Exercises QRCodeActivity against Robolectric's fake camera. Tests register camera infos before
 * the activity is built, reach its private mCamera field by reflection, and feed it preview frames
 * rendered from QR codes with ZXing. Reports are read back from the broadcasts the app sent, and
 * the final answer from the activity's result intent. The scan test depends on order: the surface
 * callbacks must run before previewing is checked, and the emulated clock must be moved past the
 * gap between reports before each frame that is meant to be reported.
 */
package cz.dorvezo.cloudsoftphone.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.dorvezo.Phone;
import cz.dorvezo.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    @Rule
    public Phone mPhone = new Phone(true);

    /** @return The first code of each report the activity sent. */
    private List<String> reported() {
        // Broadcasts with other actions are skipped, and only the first entry of each report's
        // code list is kept, so a report carrying several codes shows up as one.
        List<String> codes = new ArrayList<>();
        for (Intent sent : Shadows.shadowOf(mPhone.app()).getBroadcastIntents()) {
            if (QRCodeActivity.SCANNED_QR_CODE.equals(sent.getAction()))
                codes.add(sent.getBundleExtra(QRCodeActivity.SCANNED_QR_CODE).getStringArrayList(QRCodeActivity.QR_CODES).get(0));
        }
        return codes;
    }

    private static byte[] frame(String text, int width, int height) throws Exception {
        // Sized as a YUV 4:2:0 frame: a luminance plane of width*height bytes followed by a chroma
        // area half that size. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // A null text gives an all-clear matrix, which is a blank frame with no code in it.
        BitMatrix matrix = text == null ? new BitMatrix(width, height)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                data[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        return data;
    }

    private static Camera camera(QRCodeActivity activity) throws Exception {
        // mCamera is private, so it is read by reflection, and renaming that field in
        // QRCodeActivity makes these tests fail with NoSuchFieldException.
        Field field = QRCodeActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    @Test
    public void signInAcceptsAScannedUriAndItIsReturned() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only a back camera is registered, so camera 0 is the only one the activity can open.
        ShadowCamera.addCameraInfo(0, back);
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // Opening the scanner is expected not to mark the application as running.
        assertFalse(Application.isRunning());
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The phone shows the preview's surface.
        QRCodePreview preview = (QRCodePreview) ((android.view.ViewGroup) activity.findViewById(
                cz.dorvezo.cloudsoftphone.R.id.cameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks by itself. Running surfaceCreated and
        // surfaceChanged with the camera's own preview size is what gets the preview going, as the
        // next assertion checks.
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, size.width, size.height);
        }
        assertTrue(Shadows.shadowOf(camera).isPreviewing());

        // The emulated clock starts near 0; a phone's is well past the 2 s between reports.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // A blank frame holds no code, so nothing is reported.
        Shadows.shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        ShadowLooper.idleMainLooper();
        assertTrue(reported().isEmpty());

        // Plain text is not valid: the activity goes on scanning.
        Shadows.shadowOf(camera).invokePreviewCallback(frame("plain text", size.width, size.height));
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(camera).invokePreviewCallback(frame("plain text", size.width, size.height));
        ShadowLooper.idleMainLooper();
        // Plain text is reported but not accepted as a result, so the activity stays open.
        assertFalse(activity.isFinishing());

        // Another 3 s gets past the gap since the plain-text report, so the URI frame can be
        // reported.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Shadows.shadowOf(camera).invokePreviewCallback(frame("https://provider.example/login?t=42", size.width, size.height));
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(camera).invokePreviewCallback(frame("https://provider.example/login?t=42", size.width, size.height));
        ShadowLooper.idleMainLooper();
        // Each code appears once even though two frames carried it, and only the URI ends the
        // scan, with RESULT_OK and the code in QRCODE_RESULT.
        assertEquals("[plain text, https://provider.example/login?t=42]", reported().toString());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("https://provider.example/login?t=42",
                Shadows.shadowOf(activity).getResultIntent().getStringExtra(QRCodeActivity.QRCODE_RESULT));
    }

    @Test
    public void withoutACameraItSaysSoAndCloses() {
        // With no camera infos registered, the activity is expected to show a toast and finish
        // during setup.
        ShadowCamera.clearCameraInfo();
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        assertEquals("No camera to scan the code with", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void torchTogglesAndASecondCameraCanBeChosen() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        // With a back and a front camera registered, both the torch and the camera switch are
        // expected to be visible.
        ShadowCamera.addCameraInfo(1, front);
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        android.view.View torch = activity.findViewById(cz.dorvezo.cloudsoftphone.R.id.torch);
        Camera camera = camera(activity);
        assertEquals(android.view.View.VISIBLE, torch.getVisibility());
        // The torch toggles between TORCH and AUTO flash modes on the same Camera object that was
        // read before the clicks.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());

        android.view.View switcher = activity.findViewById(cz.dorvezo.cloudsoftphone.R.id.camera);
        assertEquals(android.view.View.VISIBLE, switcher.getVisibility());
        // Switching is expected to open camera 1 and release the camera fetched earlier; the
        // released check uses that earlier object, not the field's new value.
        switcher.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Shadows.shadowOf(camera).isReleased());
    }
}
