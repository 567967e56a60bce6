/*
 * Turns the opaque shape of a bitmap, in place, into a blurred outer glow. One shared instance is
 * built lazily from the application context. Its blur radius is 4 dp in pixels.
 */
package cz.dorvezo.softphone.quickdial.shortcuts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.NonNull;

/**
 * Turns a drawn view into the glowing outline shown where a dragged item would land.
 */
public class HolographicOutlineHelper {

    private static HolographicOutlineHelper sInstance;

    private final float mRadius;

    private HolographicOutlineHelper(@NonNull Context context) {
        // The radius scales with screen density: at density 2.5 it is 10 pixels.
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
    }

    @NonNull
    public static HolographicOutlineHelper obtain(@NonNull Context context) {
        if (sInstance == null)
            sInstance = new HolographicOutlineHelper(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Replaces the alpha bitmap's shape by its blurred outline, drawing with the canvas.
     */
    public void applyExpensiveOutlineWithBlur(@NonNull Bitmap bitmap, @NonNull Canvas canvas) {
        final Paint blur = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The OUTER blur keeps only the halo outside the shape and leaves its inside empty.
        blur.setMaskFilter(new BlurMaskFilter(mRadius, BlurMaskFilter.Blur.OUTER));
        final int[] offset = new int[2];
        // offset receives where the glow, which can be larger than the bitmap, sits relative to
        // it.
        final Bitmap glow = bitmap.extractAlpha(blur, offset);
        canvas.setBitmap(bitmap);
        // Clearing removes the original pixels, so only the glow remains.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        final Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(glow, offset[0], offset[1], paint);
        glow.recycle();
    }
}
