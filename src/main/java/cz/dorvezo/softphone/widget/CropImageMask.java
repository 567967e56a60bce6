/*
 * Draws a dimmed overlay with a clear circular window for picking a square crop from a
 * CropableImageView. The overlay is built in an offscreen bitmap each frame and copied onto the
 * view. Touches go to the image view, so the user pans the image under the fixed circle.
 * getSelectedImage cuts the square around the circle from the image view's drawing cache.
 * setImageView must be called before any touch or crop request.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;

public class CropImageMask extends View {

    private static final float STROKE_WIDTH = 5f;

    private Canvas mTmpCanvas;
    private Bitmap mTmpBitmap;
    private Paint mPaint, mTransparentPaint, mStrokePaint;
    private CropableImageView mImageView;

    public CropImageMask(Context context) {
        super(context);
        init(context);
    }
    public CropImageMask(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CropImageMask(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(final Context context){
        mPaint = new Paint();
        mPaint.setColor(0x7F000000);

        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(AndroidUtil.getColor(android.R.color.transparent));
        // CLEAR sets covered pixels to zero alpha whatever the paint colour, so drawing the circle
        // with this paint cuts a hole in the overlay.
        mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mStrokePaint = new Paint();
        mStrokePaint.setStrokeWidth(STROKE_WIDTH);
        mStrokePaint.setColor(Color.WHITE);
        mStrokePaint.setAlpha(127);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mTmpBitmap == null || mTmpBitmap.getWidth() != getWidth() || mTmpBitmap.getHeight() != getHeight()){
            // Created at the first draw's size, and again when the size changes.
            mTmpBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mTmpCanvas = new Canvas(mTmpBitmap);
        }
        // Clears the previous frame, then repaints the half-transparent black overlay before
        // punching the hole.
        mTmpBitmap.eraseColor(Color.TRANSPARENT);
        mTmpCanvas.drawRect(0, 0, mTmpCanvas.getWidth(), mTmpCanvas.getHeight(), mPaint);
        // The circle is centred, and its radius is a quarter of the width, so its diameter is half
        // the width; on a 400 by 600 view it sits at (200, 300) with radius 100.
        mTmpCanvas.drawCircle(mTmpCanvas.getWidth()/2, mTmpCanvas.getHeight()/2, mTmpCanvas.getWidth()/4, mTransparentPaint);
        // A stroke is centred on its path, so adding half the 5px width puts the ring's inner edge
        // on the hole's edge instead of over it.
        mTmpCanvas.drawCircle(mTmpCanvas.getWidth()/2, mTmpCanvas.getHeight()/2, mTmpCanvas.getWidth()/4 + STROKE_WIDTH/2, mStrokePaint);
        canvas.drawBitmap(mTmpBitmap,0, 0, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me){
        return mImageView.onTouchEvent(me);
    }

    public Bitmap getSelectedImage(){
        Bitmap bitmap = mImageView.getDrawingCache();
        // Takes a square of side width/2 at x = width/4, y = height/2 - width/4; on a 400 by 600
        // cache that is the 200px square starting at (100, 200).
        return Bitmap.createBitmap(bitmap, bitmap.getWidth()/4, bitmap.getHeight()/2 - bitmap.getWidth()/4, bitmap.getWidth()/2, bitmap.getWidth()/2);
    }

    public void setImageView(CropableImageView imageView){
        mImageView = imageView;
    }

}
