/*
 * STAND-IN for the native engine's remote video renderer of a call (the engine can't be had
 * here): a plain view that shows whether the engine's video runs for the call.
 */
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;

public class IncomingVideoCallView extends VideoCallView {

    public IncomingVideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs, "remote", 0xFF263238);
    }
}
