/*
 * Inflates the video screen holding an incoming and an outgoing video view. Both are started with
 * CallUtil.sSelectedCallEvent if it is set at construction time. After every global layout, the
 * incoming view and this view copy the outgoing view's width and height. stopVideo stops whichever
 * of the two is running.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

public class VideoView extends LinearLayout {
    private CallEvent mCallEvent;
    private IncomingVideoCallView mIncomingVideoCallView;
    private OutgoingVideoCallView mOutgoingVideoCallView;


    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_screen_bg, this);

        mIncomingVideoCallView = (IncomingVideoCallView) findViewById(R.id.incoming_video_view);
        mOutgoingVideoCallView = (OutgoingVideoCallView) findViewById(R.id.outgoing_video_view);

        // Read once here; if it is null, neither view is started and stopVideo finds nothing
        // running.
        CallEvent videoCall = CallUtil.sSelectedCallEvent;
        if (videoCall != null) {
            mIncomingVideoCallView.start(videoCall);
            mOutgoingVideoCallView.start(videoCall);
        }

        // keep the incoming video and this view sized like the outgoing video view
        mOutgoingVideoCallView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // The layout listener stays registered, so the copy repeats on each layout pass.
            mIncomingVideoCallView.getLayoutParams().height = mOutgoingVideoCallView
                                                                      .getLayoutParams().height;
            mIncomingVideoCallView.getLayoutParams().width = mOutgoingVideoCallView.getLayoutParams().width;
            getLayoutParams().height = mOutgoingVideoCallView.getLayoutParams().height;
            getLayoutParams().width = mOutgoingVideoCallView.getLayoutParams().width;
        });

    }

    public void stopVideo() {
        // The isRunning checks mean stop is only called on views that were started and are still
        // running.
        if (mIncomingVideoCallView.isRunning())
            mIncomingVideoCallView.stop();
        if (mOutgoingVideoCallView.isRunning())
            mOutgoingVideoCallView.stop();

    }
}
