/*
 * STAND-IN for the native engine's video renderers of a call (the engine can't be had here):
 * a plain view that shows whether the engine's video runs for the call.
 */
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.dorvezo.libsoftphone.event.CallEvent;

abstract class VideoCallView extends View {

    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mWhat;
    private final int mColor;
    private CallEvent mCall;

    VideoCallView(Context context, AttributeSet attrs, String what, int color) {
        super(context, attrs);
        mWhat = what;
        mColor = color;
        mText.setColor(Color.WHITE);
        mText.setTextSize(32);
    }

    /**
     * Shows the video of the call.
     */
    public void start(CallEvent call) {
        mCall = call;
        setBackgroundColor(mColor);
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
            canvas.drawText(mWhat + " video " + mCall.getEventId(), 16, 48, mText);
    }
}
