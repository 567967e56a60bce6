/*
 * Measures and places the children left to right, wrapping a child to a new row when it would pass
 * the inner width. Both passes apply the same wrap rule, so the positions onLayout picks fit the
 * height onMeasure reported.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, wrapping to the next row when one is full: the recipient
 * bubbles and the field after them.
 */
public class AddressLayout extends ViewGroup {

    public AddressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, row = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // A child that starts a row is never wrapped, so one wider than the row still gets a
            // row to itself. With a width of 300 and three children 120 wide, the third would end
            // at 360, so it starts the second row.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += row;
                row = 0;
            }
            x += child.getMeasuredWidth();
            row = Math.max(row, child.getMeasuredHeight());
        }
        // The height is the finished rows plus the last row plus padding; the width is the
        // available size.
        setMeasuredDimension(resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
                resolveSize(y + row + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), row = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > width) {
                x = getPaddingLeft();
                y += row;
                row = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            row = Math.max(row, child.getMeasuredHeight());
        }
    }
}
