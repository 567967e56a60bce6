package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The line under the last call of a conference in the call list.
 */
public class ConferenceCallSeperator extends View {

    /**
     * Needed so the view can be inflated from layout XML.
     */
    public ConferenceCallSeperator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
