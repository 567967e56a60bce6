/*
 * Contract for objects that start drags. It says which delete and info targets and flings they
 * support, and it reports drop or fling completion.
 */
package cz.dorvezo.softphone.quickdial.dragdrop;

import android.view.View;

/**
 * An object that can instigate drag and drop.
 */
public interface DragSource {
    boolean supportsFlingToDelete();
    void onFlingToDeleteCompleted();
    boolean supportsDeleteDropTarget();
    boolean supportsAppInfoDropTarget();
    float getIntrinsicIconScaleFactor();
    void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success);
}
