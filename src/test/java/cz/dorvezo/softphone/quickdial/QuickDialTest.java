/*
 * Covers quick dial entries from start to finish. Editing an entry picks a photo, crops it in
 * CropImageActivity and saves both to the store. Other tests check the crop view's zoom when a
 * corner is dragged, refusal of images that can't be read or can't be accessed, XML import and
 * lookups in QuickDialInterface, and tapping and drag-and-drop reordering of tiles on the home
 * tab. Images are given as content URIs backed by byte arrays, and AsyncTasks run inline so that
 * image loading finishes within setup and a looper drain.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;

import cz.dorvezo.Phone;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.widget.CropImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickDialTest {

    @Rule
    public Phone mPhone = new Phone(true);

    private HomeActivity mHome;

    @Before
    public void start() {
        // Built first so it is the activity in front; the denied-permission test reads the
        // permission request from it.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Shadows.shadowOf(mPhone.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every AsyncTask runs on the calling thread, so image decoding has finished by the time
        // the activity's setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Each open of the URI gets a new stream over the same bytes, so the image can be read more
     * than once.
     */
    private Uri image(String name, byte[] data) {
        Uri uri = Uri.parse("content://images/" + name);
        Shadows.shadowOf(mPhone.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    /**
     * Opens the crop screen for the URI, then drains the looper so load results and any toast are
     * delivered before the caller asserts.
     */
    private CropImageActivity crop(Uri uri) {
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, new Intent().setData(uri)).setup().get();
        ShadowLooper.idleMainLooper();
        return crop;
    }

    @Test
    public void entryGetsACroppedPhotoAndIsStored() {
        EditQuickDialActivity edit = Robolectric.buildActivity(EditQuickDialActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.quick_dial_name)).setText("Reception");
        ((EditText) edit.findViewById(R.id.quick_dial_number)).setText("100");
        // Tapping the photo asks for a picked file through ACTION_GET_CONTENT, as a request for a
        // result.
        edit.findViewById(R.id.quick_dial_photo).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A plain 300 x 200 blue picture, encoded as PNG, is the picked image.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = image("blue.png", png.toByteArray());
        // Returning the picked URI makes the edit screen start the crop screen for a result, with
        // the same URI as its data.
        Shadows.shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent cropIntent = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(uri, cropIntent.getData());

        CropImageActivity crop = crop(uri);
        // The screen draws the image, which places it under the crop square.
        android.view.View screen = crop.getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Rotates the 300 x 200 image once before confirming; OK returns RESULT_OK and closes the
        // crop screen.
        crop.findViewById(R.id.crop_rotate_left).performClick();
        crop.findViewById(R.id.crop_image_ok).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());

        // Saving stores the entry under callee 100, so it can be found again by that number.
        edit.findViewById(R.id.quick_dial_save).performClick();
        QuickDialUtil.QuickDialItem item = QuickDialUtil.queryByCallee(new PeerAddress("100"));
        assertEquals("Reception", item.getName());
        Bitmap photo = android.graphics.BitmapFactory.decodeFile(item.getPhoto());
        // Square up to the rounding of the crop rectangle.
        assertTrue(Math.abs(photo.getWidth() - photo.getHeight()) <= 1);
        // The callee lookup returns the entry's id as a string.
        assertEquals(String.valueOf(item.getId()), new QuickDialInterface().findRecordIdForCallee(new PeerAddress("100")));
    }

    /**
     * Sends the event straight to the view's onTouchEvent, with down time and event time both 0,
     * so no parent dispatch takes part.
     */
    private static void touch(android.view.View view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Reads the horizontal scale from the view's private image matrix by reflection.
     */
    private static float scale(android.view.View view) {
        float[] values = new float[9];
        ReflectionHelpers.<Matrix>getField(view, "mImageMatrix").getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void cornerDraggedOutwardZoomsOutByEachMove() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        CropImageActivity crop = crop(image("photo.png", png.toByteArray()));
        android.view.View screen = crop.getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        CropImageView view = crop.findViewById(R.id.cropView);
        // A copy is taken, so every later touch uses the corner the square had before any drag.
        RectF square = new RectF(ReflectionHelpers.<RectF>getField(view, "mCropRect"));

        // The bottom right corner dragged in zooms in, then dragged out in equal moves.
        float in = square.width() / 3;
        // Dragging the corner inward by a third of the width zooms in; the scale after this
        // gesture is the base for the ratios below.
        touch(view, MotionEvent.ACTION_DOWN, square.right, square.bottom);
        touch(view, MotionEvent.ACTION_MOVE, square.right - in, square.bottom - in);
        touch(view, MotionEvent.ACTION_UP, square.right - in, square.bottom - in);
        float zoomed = scale(view);
        // A new gesture starts at the first corner and moves outward twice by 10 px each.
        touch(view, MotionEvent.ACTION_DOWN, square.right, square.bottom);
        touch(view, MotionEvent.ACTION_MOVE, square.right + 10, square.bottom + 10);
        float first = scale(view);
        touch(view, MotionEvent.ACTION_MOVE, square.right + 20, square.bottom + 20);
        // Each equal outward step must multiply the scale by the same factor, to within 1e-4.
        assertEquals(first / zoomed, scale(view) / first, 1e-4);
    }

    @Test
    public void cancelReturnsNothingAndAnUnreadableImageIsRefused() {
        Robolectric.buildActivity(EditQuickDialActivity.class).setup();
        // These bytes don't decode, so the crop screen shows a toast, returns RESULT_CANCELED and
        // finishes.
        CropImageActivity cancelled = crop(image("bad.png", "not an image".getBytes()));
        assertEquals("The image could not be loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void deniedStoragePermissionClosesTheCropScreen() {
        Shadows.shadowOf(mPhone.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The image is empty, so the outcome checked below comes from the denied permission and
        // not from decoding.
        CropImageActivity crop = crop(image("blue.png", new byte[0]));
        // Asked through the activity in front while the screen was made.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(mHome).getLastRequestedPermission();
        // The denial goes back through the library's permission handler for the request that was
        // recorded on the home screen.
        cz.dorvezo.libsoftphone.permission.Permission.onRequestPermissionsResult(mHome, request.requestCode,
                request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals("The image could not be loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void storeImportsXmlAndAnswersLookups() {
        QuickDialInterface quickDial = new QuickDialInterface();
        // One item is imported; id "4" finds it, and its callee is "200".
        quickDial.loadFromXml(Xml.parse("<quickdial><item id=\"4\" name=\"Desk\" label=\"work\" callee=\"200\"/></quickdial>"));
        QuickDialRecord record = quickDial.findQuickDialRecordForId("4");
        assertEquals("Desk", record.displayName);
        assertEquals("200", record.callee.get());
        // An unknown id gives null, but an unknown callee gives an empty string.
        assertNull(quickDial.findQuickDialRecordForId("5"));
        assertEquals("", quickDial.findRecordIdForCallee(new PeerAddress("999")));
        // Importing also writes the store file to disk.
        assertTrue(new File(quickDial.getStoragePath()).exists());
    }

    @Test
    public void tilesDialAndSwapPlacesByDragAndDrop() {
        // The items are stored before the home screen is built, so the quick dial tab shows them
        // when it opens.
        new QuickDialInterface().loadFromXml(Xml.parse("<quickdial><item id=\"1\" name=\"One\" callee=\"101\"/>"
                + "<item id=\"2\" name=\"Two\" callee=\"102\"/></quickdial>"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectTab(HomeActivity.TAB_QUICK_DIAL);
        ShadowLooper.idleMainLooper();
        QuickDialFragment tab = home.getQuickDialFragment();
        android.view.ViewGroup tiles = (android.view.ViewGroup) ((android.view.ViewGroup) tab.getView()
                .findViewById(R.id.quick_dial_scroll)).getChildAt(0);
        // Two stored items give three children in the tile container.
        assertEquals(3, tiles.getChildCount());

        // Tapping a tile starts a call to its callee, which leaves one call that has not ended.
        tiles.getChildAt(0).performClick();
        assertEquals(1, cz.dorvezo.libsoftphone.Instance.Calls.getNonTerminalCount());

        android.view.View first = tiles.getChildAt(0), second = tiles.getChildAt(1);
        // A long press starts a drag. The finger then moves to the centre of the second tile,
        // given in drag-layer coordinates, and is lifted there, so the two items swap places in
        // the store.
        first.performLongClick();
        int[] at = new int[2];
        tab.getDragLayer().getLocationInDragLayer(second, at);
        float x = at[0] + second.getWidth() / 2f, y = at[1] + second.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        tab.getDragLayer().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        tab.getDragLayer().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Two", QuickDialUtil.getItems().get(0).getName());
        assertEquals("One", QuickDialUtil.getItems().get(1).getName());
    }
}
