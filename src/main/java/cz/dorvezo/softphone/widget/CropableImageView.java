/*
 * Lets the user position an image by dragging with one finger and pinch-zooming with two. Every
 * move goes into one matrix that the scale listener and the touch handler share. Each touch event
 * goes to the scale detector first. A one-finger move then translates the image by the change
 * since the previous event. The drawing cache is then dropped, so the next read of it shows the
 * new position.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image under the crop mask that one finger moves and two fingers zoom; its drawing cache is
 * what the mask crops.
 */
public class CropableImageView extends ImageView {

    /**
     * Holds every gesture so far; postScale and postTranslate add to it, so a 2x zoom followed by
     * a 10 px drag moves the zoomed image 10 screen pixels.
     */
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScale;
    private float mLastX, mLastY;

    public CropableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is what makes setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
        setDrawingCacheEnabled(true);
        mScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScale.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Skipped while a pinch runs, so a two-finger gesture only zooms and does not also
                // drag with the first pointer.
                if (!mScale.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                // Updated during a pinch too, so the first drag after zooming starts from the
                // finger's current spot instead of jumping.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        destroyDrawingCache();
        return true;
    }
}
