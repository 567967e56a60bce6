/*
 * Draws a round icon button whose background is rebuilt from three fields: colour, variant and
 * ripple colour. Each setter stores its value and then calls updateBackground. That method puts an
 * oval of the colour inside a RippleDrawable. In the toggle variant, a state list shows the oval
 * only while the button is activated and an empty drawable otherwise. Subclasses read the colour
 * through getButtonColor and can redraw through updateBackground.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cz.dorvezo.gui.softphone.R;

/**
 * A round icon button with a coloured background and a ripple; "src" gives the icon.
 */
public class ImageButton extends android.widget.ImageButton {

    /** A background variant shown only while the button is activated. */
    public static final int VARIANT_TOGGLE = 1;

    private int mColor = Color.TRANSPARENT;
    private int mVariant;
    /**
     * White at alpha 0x40, about a quarter opaque.
     */
    private int mRippleColor = 0x40FFFFFF;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the custom "src" attribute; 0 means none was given, so no icon is set.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButton);
        final int src = a.getResourceId(R.styleable.ImageButton_src, 0);
        a.recycle();
        if (src != 0)
            setImageResource(src);
        setScaleType(ScaleType.CENTER);
        // Builds the transparent oval and ripple at once, so a button inflated from a layout has a
        // background before any setter runs.
        updateBackground();
    }

    public void setButtonBackground(int color) {
        setButtonBackground(color, 0);
    }

    /**
     * @param variant 0 for a background always shown, {@link #VARIANT_TOGGLE} for one shown while
     *                the button is activated: while the colour is not 0
     */
    public void setButtonBackground(int color, int variant) {
        mColor = color;
        mVariant = variant;
        // Activation follows the colour: a toggle with colour 0 stays unactivated, so its empty
        // state shows; any other variant is left unactivated.
        setActivated(variant == VARIANT_TOGGLE && color != 0);
        updateBackground();
    }

    public void setBackgroundRippleColor(int color) {
        setBackgroundRippleColor(color, 0);
    }

    public void setBackgroundRippleColor(int color, int variant) {
        mRippleColor = color;
        updateBackground();
    }

    /**
     * Sets the button's size in pixels.
     */
    public void setLayoutDimensions(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the button has a parent, fresh params are made; otherwise the existing object,
        // which may be a parent's subclass, keeps its other fields.
        if (params == null)
            params = new ViewGroup.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    public void setIconDrawable(@Nullable Drawable drawable) {
        setImageDrawable(drawable);
    }

    protected int getButtonColor() {
        return mColor;
    }

    protected void updateBackground() {
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(mColor);
        Drawable content = shape;
        if (mVariant == VARIANT_TOGGLE) {
            final StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_activated}, shape);
            // The empty state set matches every state, and StateListDrawable takes the first
            // match, so this entry must follow the activated one.
            states.addState(new int[0], new GradientDrawable());
            content = states;
        }
        setBackground(new RippleDrawable(ColorStateList.valueOf(mRippleColor), content, null));
    }
}
