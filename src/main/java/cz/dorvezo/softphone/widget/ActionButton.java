package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A labelled button of the call screen's bottom sheet: an icon over its label on a coloured,
 * rounded background.
 */
public class ActionButton extends android.support.v7.widget.AppCompatButton {

    /** Where the button sits in its row. */
    public enum Align {
        START, END, CENTER
    }

    private boolean mRefreshOnAttachedToWindow = true;
    private final CharSequence mDefaultText;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, before any code changes the text: the label from the layout, which
        // onAttachedToWindow puts back.
        mDefaultText = getText();
    }

    /**
     * Places the button at the start, the end or the centre of its row.
     */
    public void adjustView(Align align) {
        // START and END also centre vertically; CENTER centres both ways.
        final int gravity = align == Align.START ? Gravity.START | Gravity.CENTER_VERTICAL
                : align == Align.END ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER;
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Only LinearLayout and FrameLayout params carry a gravity; under any other parent the
        // alignment is not applied and only a layout pass is requested.
        if (params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        else if (params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        requestLayout();
    }

    /**
     * @param refresh false to keep the label and look set in code when the button is attached
     *                again; true to return to the layout's label
     */
    public void setRefreshOnAttachedToWindow(boolean refresh) {
        mRefreshOnAttachedToWindow = refresh;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On by default, so every attach puts the layout's label back and replaces a label set by
        // decoreButton; turn it off to keep that label.
        if (mRefreshOnAttachedToWindow)
            setText(mDefaultText);
    }

    /**
     * Shows the label and the icon on the colour.
     */
    public void decoreButton(String label, int backgroundColor, @DrawableRes int drawable) {
        setText(label);
        setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        // A radius of 24 dp in pixels, e.g. 72 px at density 3.
        background.setCornerRadius(getResources().getDisplayMetrics().density * 24);
        setBackground(background);
    }
}
