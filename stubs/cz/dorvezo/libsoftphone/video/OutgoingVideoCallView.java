/*
 * STAND-IN for the native engine's camera video renderer of a call (the engine can't be had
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

public class OutgoingVideoCallView extends View {

    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CallEvent mCall;

    public OutgoingVideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mText.setColor(Color.WHITE);
        mText.setTextSize(32);
    }

    /**
     * Shows the camera video of the call.
     */
    public void start(CallEvent call) {
        mCall = call;
        setBackgroundColor(0xFF37474F);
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
            canvas.drawText("camera video " + mCall.getEventId(), 16, 48, mText);
    }
}
