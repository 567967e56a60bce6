package cz.dorvezo.softphone.message;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * The recipient field: it also reports the soft keyboard's keys, such as Delete in an empty
 * field, which a soft keyboard sends past the key listeners.
 */
public class AddressEditText extends AppCompatEditText {

    /** Told each key the soft keyboard sends. */
    public interface OnSoftKeyListener {
        void onSoftKey(KeyEvent event);
    }

    private OnSoftKeyListener mOnSoftKeyListener;

    public AddressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyListener(OnSoftKeyListener listener) {
        mOnSoftKeyListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the field's own connection, so keys and deletions pass through here first.
        return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // The listener sees every key before the field does, including the Delete made up
                // below.
                if (mOnSoftKeyListener != null)
                    mOnSoftKeyListener.onSoftKey(event);
                return super.sendKeyEvent(event);
            }

            // A one-character backspace in an empty field becomes a Delete down and up, both sent
            // through sendKeyEvent. The && skips the up when the down is refused.
            @Override
            public boolean deleteSurroundingText(int before, int after) {
                // Keyboards delete text instead of sending Delete; in an empty field that is
                // the Delete key.
                if (before == 1 && after == 0 && length() == 0)
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                           && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                return super.deleteSurroundingText(before, after);
            }
        };
    }
}
