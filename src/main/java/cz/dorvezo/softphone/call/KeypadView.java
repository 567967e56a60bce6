/*
 * Inflates the keypad layout into this view and hands the digit listeners to the buttons inside
 * it. Each setOnDigits…Listener call first stores the listener in a field and then walks the keys
 * container recursively, because the walk reads that field. Every ImageButton at any depth
 * receives the listener, and the dismiss button gets its own listener separately.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.ActionButton;
import cz.dorvezo.softphone.widget.ImageButton;

public class KeypadView extends RelativeLayout {

    private ActionButton mDismissButton;
    private View.OnTouchListener mDigitsOnTouchListener;
    private View.OnClickListener mDigitsOnClickListener;


    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_keypad, this);

        // Looked up once, right after inflation; setOnDismissClickedListener relies on this
        // reference.
        mDismissButton = findViewById(R.id.call_keypaddismiss);
    }

    /**
     * Depth-first walk: an ImageButton gets the current mDigitsOnTouchListener and any other
     * ViewGroup is descended into. Passing a null field value removes an existing touch listener.
     */
    public void setDigitsOnTouchListener(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ImageButton) {
                child.setOnTouchListener(mDigitsOnTouchListener);
            }
            else if (child instanceof ViewGroup)
                setDigitsOnTouchListener((ViewGroup) child);
        }
    }

    public void setDigitsOnClickListener(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ImageButton) {
                child.setOnClickListener(mDigitsOnClickListener);
            }
            else if (child instanceof ViewGroup)
                setDigitsOnClickListener((ViewGroup) child);
        }
    }

    /**
     * The field has to be set before the walk, since setDigitsOnTouchListener reads it and not the
     * parameter.
     */
    public void setOnDigitsTouchListener(View.OnTouchListener l) {
        mDigitsOnTouchListener = l;
        // R.id.keys must be a ViewGroup in call_keypad; if it is missing, getChildCount in the
        // walk throws.
        setDigitsOnTouchListener((ViewGroup) findViewById(R.id.keys));
    }

    public void setOnDigitsClickListener(View.OnClickListener l){
        mDigitsOnClickListener = l;
        setDigitsOnClickListener((ViewGroup) findViewById(R.id.keys));
    }

    public void setOnDismissClickedListener(View.OnClickListener l){
        mDismissButton.setOnClickListener(l);
    }


}
