/*
 * Lets the user crop and rotate the image given as the launching intent's data URI, then hands the
 * cropped bitmap to the EditQuickDialActivity returned by Activity.getLast. onCreate sets a
 * canceled result and requests read permission, and only a grant starts LoadBitmapTask, which
 * decodes a downsampled bitmap off the main thread. doneLoadBitmap then gives that bitmap to the
 * CropImageView and enables OK. The static loaders first read only the image bounds, derive a
 * power-of-two sample size from them, then open and decode the stream a second time with that
 * size.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.widget.CropImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends SoftphoneActivity implements Permission.OnResult {

    private static final Log LOG = new Log(CropImageActivity.class);

    private LoadBitmapTask mLoadBitmapTask = null;
    private Uri mImageUri = null;
    private CropImageView mCropImageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Canceled is the default result, so every path that finishes without a successful
        // returnResult reports cancellation: no data, denied permission, a failed load or the
        // cancel button.
        setResult(RESULT_CANCELED, new Intent());
        setContentView(R.layout.crop_image);
        mCropImageView = (CropImageView) findViewById(R.id.cropView);

        if (intent.getData() != null) {
            mImageUri = intent.getData();
        } else {
            // finish() does not return from onCreate, so the listeners are still set and
            // permission is still requested; if it is granted, startLoadBitmap receives the null
            // URI and takes its toast-and-finish branch.
            finish();
        }

        findViewById(R.id.crop_image_reset).setOnClickListener(view -> mCropImageView.reset());
        findViewById(R.id.crop_rotate_left).setOnClickListener(view -> mCropImageView.rotate(-90));
        findViewById(R.id.crop_rotate_right).setOnClickListener(view -> mCropImageView.rotate(90));
        findViewById(R.id.crop_image_ok).setOnClickListener(view -> returnResult());
        findViewById(R.id.crop_image_cancel).setOnClickListener(view -> finish());

        // Loading only starts once read permission is granted; on denial the screen closes as for
        // an image it can't load.
        Permission.fromStrings("android.permission.READ_EXTERNAL_STORAGE").request(this);
    }

    private void enableSave(boolean enabled) {
        findViewById(R.id.crop_image_ok).setEnabled(enabled);
    }

    @Override
    protected void onDestroy() {
        if(mLoadBitmapTask != null) {
            // cancel(false) does not interrupt a running decode, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so a late result does not reach the views of a
            // destroyed activity.
            mLoadBitmapTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Its fields are set when the task is constructed on the main thread; mOriginalBounds is
     * filled in the background and read in onPostExecute back on the main thread.
     */
    private class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
        /**
         * The screen height is the limit on the image's longest side, because useMin is false
         * below.
         */
        int mBitmapSize = AndroidUtil.getScreenHeight();
        Context mContext = getApplicationContext();
        Rect mOriginalBounds = new Rect();
        int mOrientation = 0;

        @Override
        protected Bitmap doInBackground(Uri... params) {
            Uri uri = params[0];
            Bitmap bmap = loadConstrainedBitmap(uri, mContext, mBitmapSize, mOriginalBounds, false);
            // Orientation is always 0 here, so the view always starts unrotated.
            mOrientation = 0;
            return bmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)   {
            try {
                doneLoadBitmap(result, new RectF(mOriginalBounds), mOrientation);
            } catch(IOException e) {
                LOG.error("Failed to load: %s", e);
            }
        }
    }

    private void startLoadBitmap(Uri uri)   {
        if (uri != null) {
            // OK stays disabled until doneLoadBitmap has given the view a bitmap.
            enableSave(false);
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            mLoadBitmapTask = new LoadBitmapTask();
            mLoadBitmapTask.execute(uri);
        } else {
            AndroidUtil.toast(false, R.string.cannot_load_image);
            finish();
        }
    }

    private void doneLoadBitmap(Bitmap bitmap, RectF bounds, int orientation) throws IOException
    {
        findViewById(R.id.loading).setVisibility(View.GONE);
        // A zero-width or zero-height bitmap is treated the same as a failed decode.
        if(bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
            mCropImageView.initialize(bitmap, orientation);
            enableSave(true);
        } else {
            AndroidUtil.toast(false, R.string.cannot_load_image);
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Loads a bitmap so that its longest side (or its shortest side, if useMin is set)
     * is within maxSideLength.
     * Bounds will be set to the actual bounds of the bitmap.
     *
     * @return null if file does not exist or is otherwise invalid.
     * @throws IllegalArgumentException if parameters are wrong.
     */
    public static Bitmap loadConstrainedBitmap(Uri uri, Context context, int maxSideLength, Rect originalBounds, boolean useMin)
    {
        Bitmap bitmap = null;
        if (maxSideLength <= 0 || uri == null || context == null) {
            throw new IllegalArgumentException("bad argument to getScaledBitmap");
        } else {
            int w, h;
            // If the stream can't be opened or decoded, the bounds come back non-positive, so the
            // w > 0 && h > 0 check fails and null is returned.
            Rect storedBounds = loadBitmapBounds(context, uri);
            if(originalBounds != null) {
                originalBounds.set(storedBounds);
            }
            w = storedBounds.width();
            h = storedBounds.height();
            if (w > 0 && h > 0) {
                int imageSide;
                if(useMin) {
                    imageSide = Math.min(w, h);
                } else {
                    imageSide = Math.max(w, h);
                }

                // The sample size doubles while the chosen side halves until it fits; for example,
                // 4000x3000 with a limit of 1920 goes 4000→2000 (size 2)→1000 (size 4), and the
                // decode yields about 1000x750.
                int sampleSize = 1;
                while (imageSide > maxSideLength) {
                    imageSide >>>= 1;
                    sampleSize <<= 1;
                }

                // This skips decoding when the short side would shrink to nothing; for example, a
                // 4000x1 strip with sample size 4 gives 1/4 == 0, so null is returned.
                if (sampleSize > 0 && (Math.min(w, h) / sampleSize) > 0) {
                    bitmap = loadDownsampledBitmap(context, uri, sampleSize);
                }
            }
        }

        return bitmap;
    }

    /**
     * Loads a bitmap with a sample size.
     */
    public static Bitmap loadDownsampledBitmap(Context context, Uri uri, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap is decoded mutable, and inSampleSize keeps one pixel in every sampleSize
        // along each axis.
        options.inMutable = true;
        options.inSampleSize = sampleSize;
        return loadBitmap(context, uri, options);
    }

    /**
     * Loads a bitmap with options
     *
     * @return null if reading from the Uri fails.
     * @throws IllegalArgumentException if parameters are wrong.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        if (uri == null || context == null) {
            throw new IllegalArgumentException("bad argument to loadBitmap");
        } else {
            // try-with-resources closes the stream on both paths; a URI that can't be opened
            // throws FileNotFoundException, which is an IOException, so the result is null.
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(is, null, options);
            } catch (IOException e) {
                LOG.error("Failed to load bitmap <%s>: %s", uri, e);
                return null;
            }
        }
    }

    /**
     * Returns the bitmap bounds (size)
     */
    public static Rect loadBitmapBounds(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode decodeStream returns null and fills just outWidth and outHeight, so
        // the header is read without allocating pixels.
        options.inJustDecodeBounds = true;
        loadBitmap(context, uri, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    protected void returnResult() {
        Bitmap bitmap = mCropImageView.getResult();
        if(bitmap != null) {
            // The bitmap goes straight to the edit activity rather than in the result intent, so
            // only the result code is set.
            Activity.getLast(EditQuickDialActivity.class).setPhoto(bitmap);
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back takes the same path as OK, so the current crop is kept; a repeat count of 0 ignores
        // auto-repeated presses, and returning false reports the key as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            returnResult();
        }
        return false;
    }

    @Override
    public void onPermissionGranted(@NonNull Permission permission) {
        startLoadBitmap(mImageUri);
    }

    @Override
    public void onPermissionDenied(@NonNull Permission permission) {
        AndroidUtil.toast(false, R.string.cannot_load_image);
        finish();
    }
}
