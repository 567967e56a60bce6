package cz.dorvezo.softphone.quickdial.dragdrop;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * A view a dragged item can be dropped on.
 */
public interface DropTarget {

    /** What is being dragged. */
    class DragObject {
        /** Where the drag started. */
        public DragSource dragSource;
        /** The pointer's position in the drag layer. */
        public int x;
        public int y;
        /** The dragged view. */
        public android.view.View dragView;
        /** The dragged view's tag, such as its quick-dial item. */
        public Object dragInfo;
    }

    boolean acceptDrop(DragObject dragObject);

    /**
     * DragLayer calls onDrop only while this is true at ACTION_UP.
     */
    boolean isDropEnabled();

    void onDrop(DragObject d);

    /**
     * The enter call comes once when the pointer reaches the target, the over call on each later
     * move within it, and the exit call when the pointer leaves or the drag ends off it.
     */
    void onDragEnter(DragObject d);

    void onDragOver(DragObject d);

    void onDragExit(DragObject d);

    void onFlingToDelete(DragObject d, PointF vec);

    void prepareAccessibilityDrop();

    /**
     * Gives the target's bounds in the drag layer's coordinates.
     */
    void getHitRectRelativeToDragLayer(Rect outRect);
}
