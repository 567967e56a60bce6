/*
 * STAND-IN for the native engine's remote video renderer of a call (the engine can't be had
 * here): a plain view that shows whether the engine's video runs for the call.
 */
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.dorvezo.libsoftphone.event.CallEvent;

public class IncomingVideoCallView extends View {

    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CallEvent mCall;

    public IncomingVideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mText.setColor(Color.WHITE);
        mText.setTextSize(32);
    }

    /**
     * Shows the remote video of the call.
     */
    public void start(CallEvent call) {
        mCall = call;
        setBackgroundColor(0xFF263238);
        invalidate();
    }

    public void stop() {
        mCall = null;
        setBackgroundColor(Color.TRANSPARENT);
        invalidate();
    }

    public boolean isRunning() {
        return mCall != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCall != null)
            canvas.drawText("remote video " + mCall.getEventId(), 16, 48, mText);
    }
}
