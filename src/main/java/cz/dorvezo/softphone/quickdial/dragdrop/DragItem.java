/*
 * A LinearLayout that can both be dragged and receive drops. Entering a drag saves the current
 * background and swaps in a highlight drawable. Leaving the drag, or dropping on it, puts the
 * saved background back. A drop also passes the drag's source and this item to the optional
 * listener, then makes the item visible.
 */
package cz.dorvezo.softphone.quickdial.dragdrop;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;

public class DragItem extends LinearLayout implements DragSource, DropTarget {

    /**
     * Optional callback for drops. While it is null, a drop only restores the background and
     * visibility.
     */
    private OnDropItemListener mOnDropItemListener = null;
    /**
     * Background captured by onDragEnter and put back by onDragExit and onDrop. Before any enter
     * it is null, so an exit or drop at that point clears the background.
     */
    private Drawable mDrawableSave = null;

    public DragItem(Context context) {
        super(context);
    }

    public DragItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean supportsFlingToDelete() { return true; }

    @Override
    public boolean supportsDeleteDropTarget() { return true; }

    @Override
    public boolean supportsAppInfoDropTarget() { return true; }

    @Override
    public float getIntrinsicIconScaleFactor() { return 1.0F; }

    @Override
    public void onFlingToDeleteCompleted() {

    }

    @Override
    public void onDropCompleted(View target, DragObject d, boolean isFlingToDelete, boolean success) {

    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        return false;
    }

    @Override
    public boolean isDropEnabled() { return true; }

    @Override
    public void onDrop(DragObject d) {
        // The background is restored before the listener runs, so the highlight is gone whatever
        // the listener does.
        setBackground(mDrawableSave);
        if (mOnDropItemListener != null) {
            mOnDropItemListener.onApplyDrag(d.dragSource, this);
        }
        // Set to VISIBLE after the listener returns, whatever visibility the item had before.
        setVisibility(VISIBLE);
    }

    @Override
    public void onDragEnter(DragObject d) {
        // Must be saved before setBackgroundResource replaces the drawable, or exit and drop would
        // have nothing to restore.
        mDrawableSave = getBackground();
        setBackgroundResource(R.drawable.bg_item_drag_hl);
    }

    @Override
    public void onDragOver(DragObject d) {

    }

    @Override
    public void onDragExit(DragObject d) {
        setBackground(mDrawableSave);
    }

    @Override
    public void onFlingToDelete(DragObject d, PointF vec) {

    }

    @Override
    public void prepareAccessibilityDrop() {

    }

    @Override
    public void getHitRectRelativeToDragLayer(Rect outRect) {

    }

    public OnDropItemListener getDropItemListener() {
        return mOnDropItemListener;
    }

    public void setOnDropItemListener(OnDropItemListener onDropItemListener) {
        mOnDropItemListener = onDropItemListener;
    }

    /**
     * Receives the DragSource that started the drag, plus this item as the DropTarget it landed
     * on.
     */
    public interface OnDropItemListener {
        public void onApplyDrag(DragSource source, DropTarget target);
    }
}
