/*
 * A LinearLayout that can start drags but is not itself a drop target. Unlike DragItem it reports
 * no support for the delete drop target, and it ignores both completion callbacks.
 */
package cz.dorvezo.softphone.quickdial.dragdrop;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class DragItemList extends LinearLayout implements DragSource {

    public DragItemList(Context context) {
        super(context);
    }

    @Override
    public boolean supportsFlingToDelete() { return true; }

    @Override
    public boolean supportsDeleteDropTarget() { return false; }

    @Override
    public boolean supportsAppInfoDropTarget() { return true; }

    @Override
    public float getIntrinsicIconScaleFactor() { return 1.0F; }

    @Override
    public void onFlingToDeleteCompleted() {

    }

    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {

    }
}
