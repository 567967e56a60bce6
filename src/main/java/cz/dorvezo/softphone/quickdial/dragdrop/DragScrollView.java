/*
 * A ScrollView whose touch scrolling can be switched off, and which keeps the last vertical scroll
 * offset it reported.
 */
package cz.dorvezo.softphone.quickdial.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DragScrollView extends ScrollView {
    private boolean mIsScrollable = true;
    private int mPositionY = 0;

    public DragScrollView(Context context) {
        super(context);
    }

    public DragScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // When scrolling is off, returning false leaves the touch unconsumed, so the view does not
        // scroll.
        return mIsScrollable ? super.onTouchEvent(motionEvent) : false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Records the new top offset on each scroll. setPositionY can overwrite it without moving
        // the view.
        mPositionY = t;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Returning false while scrolling is off stops this view from taking gestures away from
        // its children.
        return mIsScrollable ? super.onInterceptTouchEvent(motionEvent) : false;
    }

    public boolean isScrollable() {
        return mIsScrollable;
    }

    public void setScrollable(boolean scrollable) {
        mIsScrollable = scrollable;
    }

    public int getPositionY() {
        return mPositionY;
    }

    public void setPositionY(int positionY) {
        mPositionY = positionY;
    }
}
