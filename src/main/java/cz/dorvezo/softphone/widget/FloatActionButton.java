package cz.dorvezo.softphone.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * A round action button of the call screen; its background can pulse to show a running state,
 * such as a held or recorded call.
 */
public class FloatActionButton extends ImageButton {

    private ValueAnimator mAnimation;

    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pulses the background between its colour and the highlight of an active button.
     */
    public void playBackgroundAnimation() {
        playBackgroundAnimation(AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg));
    }

    /**
     * Pulses the background between its colour and the given one.
     */
    public void playBackgroundAnimation(int color) {
        // Only one animator drives the background at a time; stopping the old one also restores
        // the plain background.
        stopBackgroundAnimation();
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        // A new oval replaces the rippled background while pulsing; the ripple returns only when
        // the animation is stopped.
        setBackground(shape);
        mAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getButtonColor(), color);
        // 800 ms each way, reversing forever, so one full pulse takes 1.6 s.
        mAnimation.setDuration(800);
        mAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mAnimation.setRepeatMode(ValueAnimator.REVERSE);
        mAnimation.addUpdateListener(animation -> shape.setColor((Integer) animation.getAnimatedValue()));
        mAnimation.start();
    }

    public void stopBackgroundAnimation() {
        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
            // Only when a pulse was running; otherwise the background is left as it is.
            updateBackground();
        }
    }
}
