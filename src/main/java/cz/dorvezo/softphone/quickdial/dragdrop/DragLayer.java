/*
 * Drags a view across this frame layout by touch. startDrag records a DragObject, adds a
 * semi-transparent bitmap of the view as the top child and hides the view itself. While mDrag is
 * set, every touch is intercepted and handled in onTouchEvent. Each move centres the preview on
 * the finger and sends enter, over or exit calls to the DropTarget found under the pointer by a
 * depth-first search of the children. On release or cancel it drops when allowed, tells the
 * source, and clears all drag state.
 */
package cz.dorvezo.softphone.quickdial.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The layer a dragged item moves in: it shows the item's preview under the finger, tells the
 * drop targets under it, and drops the item on the last one.
 */
public class DragLayer extends FrameLayout {

    /**
     * Non-null exactly while a drag runs; it switches both touch methods between dragging and
     * normal handling.
     */
    @Nullable
    private DropTarget.DragObject mDrag;
    /**
     * The target that last got onDragEnter; each move compares it with the new hit to choose
     * between enter/exit and over.
     */
    @Nullable
    private DropTarget mOver;
    @Nullable
    private ImageView mPreview;
    /**
     * Receives the preview's start position from getScaleAndPosition, then used as its first
     * translation.
     */
    private final int[] mCoords = new int[2];

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return The scale of the view relative to this layer; coords gets the view's position in it.
     */
    public float getLocationInDragLayer(@NonNull View view, @NonNull int[] coords) {
        final int[] mine = new int[2];
        getLocationInWindow(mine);
        view.getLocationInWindow(coords);
        // Subtracting the layer's own window position moves the view's coordinates into this
        // layer: a layer at (0, 200) and a view at (40, 260) give (40, 60).
        coords[0] -= mine[0];
        coords[1] -= mine[1];
        // Only the view's own scaleX is returned; its parents' scales are not multiplied in.
        return view.getScaleX();
    }

    /**
     * Starts dragging the source's view.
     */
    public void startDrag(@NonNull View view, @NonNull DragSource source) {
        mDrag = new DropTarget.DragObject();
        mDrag.dragSource = source;
        mDrag.dragView = view;
        mDrag.dragInfo = view.getTag();
        final DragPreviewProvider provider = new DragPreviewProvider(view);
        final Bitmap bitmap = provider.createDragBitmap(new Canvas());
        provider.getScaleAndPosition(bitmap, mCoords);
        mPreview = new ImageView(getContext());
        mPreview.setImageBitmap(bitmap);
        mPreview.setAlpha(0.8f);
        // Added last, the preview draws above the other children, sized to its bitmap.
        addView(mPreview, new LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        mPreview.setTranslationX(mCoords[0]);
        mPreview.setTranslationY(mCoords[1]);
        // Hiding the original leaves only the preview in sight, and findTarget skips invisible
        // views, so the dragged view cannot be found under the finger.
        view.setVisibility(INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // During a drag the layer takes the whole gesture, so the children no longer receive its
        // touches.
        return mDrag != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDrag == null)
            return super.onTouchEvent(event);
        // Event coordinates are relative to this layer, the same space findTarget builds its
        // bounds in.
        mDrag.x = (int) event.getX();
        mDrag.y = (int) event.getY();
        final DropTarget target = findTarget(this, mDrag.x, mDrag.y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The preview is centred on the pointer: a 100×60 preview at (300, 400) is moved
                // to (250, 370).
                mPreview.setTranslationX(mDrag.x - mPreview.getWidth() / 2f);
                mPreview.setTranslationY(mDrag.y - mPreview.getHeight() / 2f);
                // A new hit, including none, ends the old target with onDragExit and starts the
                // new one with onDragEnter; an unchanged hit gets onDragOver.
                if (target != mOver) {
                    if (mOver != null)
                        mOver.onDragExit(mDrag);
                    if (target != null)
                        target.onDragEnter(mDrag);
                    mOver = target;
                } else if (target != null) {
                    target.onDragOver(mDrag);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Kept in a local because the fields are cleared before the method returns.
                final DropTarget.DragObject drag = mDrag;
                // Only ACTION_UP over a target whose drop is enabled drops; a cancel never does.
                final boolean drop = event.getActionMasked() == MotionEvent.ACTION_UP && target != null && target.isDropEnabled();
                if (mOver != null && mOver != target)
                    mOver.onDragExit(drag);
                if (drop)
                    target.onDrop(drag);
                drag.dragView.setVisibility(VISIBLE);
                // The target is passed as a View and may be null; the last flag says whether the
                // drop happened.
                drag.dragSource.onDropCompleted((View) target, drag, false, drop);
                removeView(mPreview);
                mPreview = null;
                // With mDrag null again, the next touches go to the normal FrameLayout handling.
                mDrag = null;
                mOver = null;
                break;
        }
        return true;
    }

    @Nullable
    private DropTarget findTarget(@NonNull ViewGroup group, int x, int y) {
        final Rect bounds = new Rect();
        final int[] at = new int[2];
        // Children are scanned from last to first, so the one drawn on top is hit first.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            final View child = group.getChildAt(i);
            if (child == mPreview || child.getVisibility() != VISIBLE)
                continue;
            getLocationInDragLayer(child, at);
            bounds.set(at[0], at[1], at[0] + child.getWidth(), at[1] + child.getHeight());
            if (!bounds.contains(x, y))
                continue;
            if (child instanceof DropTarget && child != mDrag.dragView)
                return (DropTarget) child;
            // A hit view that is no target is searched in turn, and the first target found in it
            // wins.
            if (child instanceof ViewGroup) {
                final DropTarget found = findTarget((ViewGroup) child, x, y);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
