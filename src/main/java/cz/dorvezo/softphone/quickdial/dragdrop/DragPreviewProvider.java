package cz.dorvezo.softphone.quickdial.dragdrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.quickdial.shortcuts.HolographicOutlineHelper;

/**
 * A utility creating preview and drag image for the drag view.
 */
public class DragPreviewProvider {

    //padding around the image received.
    public static final int DRAG_BITMAP_PADDING = 2;
    private final Rect mTempRect = new Rect();
    protected final View mView;
    public final int previewPadding;
    public Bitmap gerenatedDragOutline;

    public DragPreviewProvider(View v) {
        mView = v;
        previewPadding = DRAG_BITMAP_PADDING;
    }

    /**
     * Draws the original contents of the view onto the canvas.
     */
    private void drawDragView(Canvas destCanvas) {
        // Save and restore keep the translation and clip from reaching the caller's canvas.
        destCanvas.save();

        if (mView instanceof DragPreviewListener) {
            ((DragPreviewListener) mView).onPrepareForPreview();
        }

        // Offset by the scroll position and half of the padding so the view sits inside the padded bitmap
        Rect clipRect = mTempRect;
        mView.getDrawingRect(clipRect);

        // The hardcoded 1 is half of DRAG_BITMAP_PADDING (2), so this only stays centred while the
        // padding is 2.
        destCanvas.translate(-mView.getScrollX() + 1, -mView.getScrollY() + 1);
        // REPLACE discards any clip already on the canvas, so drawing is limited to the view's
        // drawing rect.
        destCanvas.clipRect(clipRect, Region.Op.REPLACE);
        mView.draw(destCanvas);

        if (mView instanceof DragPreviewListener) {
            ((DragPreviewListener) mView).onPreviewDone();
        }

        destCanvas.restore();
    }

    /**
     * Generates a bitmap based on the view's dimensions to the canvas
     */
    public Bitmap createDragBitmap(Canvas canvas) {
        // The bitmap is padded on each axis; for example, a 100x40 view gives a 102x42 bitmap.
        Bitmap b = Bitmap
                .createBitmap(mView.getWidth() + previewPadding, mView.getHeight() + previewPadding,
                        Bitmap.Config.ARGB_8888);
        canvas.setBitmap(b);
        drawDragView(canvas);
        // Detaches the bitmap so later drawing on the shared canvas does not change the returned
        // preview.
        canvas.setBitmap(null);
        return b;
    }

    /**
     * Creates the drag outline and stores it in {@link #gerenatedDragOutline}.
     */
    public final void generateDragOutline(Canvas canvas) {
        gerenatedDragOutline = createDragOutline(canvas);
    }

    /**
     * Creates an outline of the bitmap.
     *
     * @param canvas virtual space for line drawing
     * @return a bitmap with an outline painted over it
     */
    public Bitmap createDragOutline(Canvas canvas) {
        // ALPHA_8 keeps only alpha, which is all the outline needs.
        Bitmap b = Bitmap
                .createBitmap(mView.getWidth() + previewPadding, mView.getHeight() + previewPadding,
                        Bitmap.Config.ALPHA_8);
        canvas.setBitmap(b);
        drawDragView(canvas);
        HolographicOutlineHelper.obtain(mView.getContext())
                .applyExpensiveOutlineWithBlur(b, canvas);
        canvas.setBitmap(null);
        return b;
    }

    /**
     * Returns the exact drawable bounds, ensuring that it starts from 0, 0.
     */
    protected static Rect getDrawableBounds(Drawable drawable) {
        Rect bounds = new Rect();
        drawable.copyBounds(bounds);
        // Zero-sized bounds fall back to the intrinsic size, which is -1 for drawables without
        // one.
        if (bounds.width() == 0 || bounds.height() == 0) {
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        } else {
            bounds.offsetTo(0, 0);
        }
        return bounds;
    }

    /**
     * coords receives the view's position in the drag layer and is then shifted so the preview is
     * centred over the view.
     */
    public float getScaleAndPosition(Bitmap preview, int[] coords) {
        float scale = HomeActivity.getHomeActivity(mView.getContext()).getQuickDialFragment().getDragLayer()
                .getLocationInDragLayer(mView, coords);

        //center horizontally and vertically
        coords[0] = Math.round(coords[0] - (preview.getWidth() - (scale * mView.getWidth())) / 2);
        // For example, with a 102-wide preview, a 100-wide view and scale 0.5, x moves left by
        // (102-50)/2 = 26. With scale 1, y moves up by previewPadding/2 = 1.
        coords[1] = Math.round(coords[1] - ((1 - scale) * preview.getHeight()) / 2 - previewPadding / 2);
        return scale;
    }

    public interface DragPreviewListener {
        void onPrepareForPreview();
        void onPreviewDone();
    }
}
