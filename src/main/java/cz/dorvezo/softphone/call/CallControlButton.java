/*
 * Compound control that inflates a floating action button and a title label into itself, then sets
 * their icon, background colour and title from XML attributes. Later calls reach the inner button
 * through setters, click forwarding and background animation, and the title label through
 * setActionTitle. After each background change or stopped animation the button is set back to a
 * fixed alpha.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class CallControlButton extends LinearLayout {
    /**
     * 204 of 255 is 80% opacity. It is reapplied after every background change and animation stop.
     */
    public static final int BUTTON_ALPHA = 204;

    private FloatActionButton mActionButton;
    private TextView mActionTitleView;
    private int mColor;

    public CallControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        // Inflated with this control as the parent, so the two children are found below by id.
        inflater.inflate(R.layout.call_control_button, this);

        mActionButton = (FloatActionButton) findViewById(R.id._action_btn);
        mActionTitleView = (TextView) findViewById(R.id._action_title);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallControlButton);
        // Defaults are white for the background and the pause icon for the drawable when the
        // attributes are absent.
        mColor = a.getColor(R.styleable.CallControlButton_actionBackgroundColor, AndroidUtil.getColor(R.color.white_color));
        setActionDrawable(AndroidUtil.getDrawable(a.getResourceId(R.styleable.CallControlButton_actionDrawable, R.drawable.ic_pause_48dp)));
        setButtonBackground(mColor);
        setActionTitle(a.getString(R.styleable.CallControlButton_actionTitle));
        // Recycled only after all attributes have been read; the array must not be used
        // afterwards.
        a.recycle();
    }

    public void setActionDrawable(Drawable drawable) {
        // The button is sized to the drawable's intrinsic width and height before the icon is set.
        mActionButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mActionButton.setIconDrawable(drawable);
    }

    public void setButtonBackground(int color) {
        mActionButton.setButtonBackground(color);
        DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
    }

    public void setActionTitle(String title) {
        mActionTitleView.setText(title);
    }

    /**
     * The listener goes to the inner button, not to this layout.
     */
    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        mActionButton.setOnClickListener(clickListener);
    }

    public void playBackgroundAnimation() {
        mActionButton.playBackgroundAnimation();
    }

    public void playBackgroundAnimation(int color) {
        mActionButton.playBackgroundAnimation(color);
    }

    public void stopBackgroundAnimation() {
        // Stopping the animation is followed by resetting the alpha to BUTTON_ALPHA.
        mActionButton.stopBackgroundAnimation();
        DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
    }
}
