/*
 * Builds the in-call button row from the call_controls layout and turns clicks into calls on one
 * CallControlListener. Transfer is the exception: it starts a transfer on
 * CallUtil.sSelectedCallEvent itself, then asks the listener to finish the call screen. The owner
 * must call setCallControlListener before hold, record, join or split are clicked, because those
 * handlers call the listener without a check. updateControls reads a CallStates set of allowed
 * functions and shows, hides or animates buttons from it. The hold and record animations can also
 * be driven directly through changeHoldState and the record animation methods.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public class CallControlsView extends RelativeLayout {
    private CallControlButton mButtonKeypad;
    private CallControlButton mHoldButton;
    private CallControlButton mRecordButton;
    private CallControlButton mTransferButton;
    private CallControlButton mJoinButton;
    private CallControlButton mSplitButton;
    private CallControlButton mAttTransferButton;
    private FrameLayout mJoinSplitView;
    private CallControlListener mCallControlListener;
    private int mRecordButtonColor;

    public interface CallControlListener {
        void onHoldClicked();
        void onRecordClicked();
        void onJoinClicked();
        void onSplitClicked();
        void handleAttTransfer();
        void finishCallScreen();
        void updateCallControls();
    }

    /**
     * Clicking the keypad does nothing until setOnKeypadButtonClickListener replaces this listener
     * on the button.
     */
    View.OnClickListener mKeypadClickListener = v -> {
    };
    View.OnClickListener mHoldClickListener = v -> mCallControlListener.onHoldClicked();
    View.OnClickListener mRecordClickListener = v -> mCallControlListener.onRecordClicked();
    /**
     * Transfers the globally selected call rather than any call passed in, then closes the call
     * screen if a listener is attached.
     */
    View.OnClickListener mTransferClickListener = v -> {
        Instance.Calls.Conferences.beginTransfer(CallUtil.sSelectedCallEvent);
        if (null != mCallControlListener) {
            mCallControlListener.finishCallScreen();
        }
    };
    View.OnClickListener mAttTransferClickListener = v -> {
        if (null != mCallControlListener) {
            mCallControlListener.handleAttTransfer();
        }
    };
    View.OnClickListener mJoinClickListener = v -> mCallControlListener.onJoinClicked();
    View.OnClickListener mSplitClickListener = v -> mCallControlListener.onSplitClicked();

    /**
     * Inflates call_controls into this view, so each id looked up below must exist in that layout
     * with the cast type. Otherwise the cast throws ClassCastException, or setOnClickListener on a
     * missing view throws NullPointerException.
     */
    public CallControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_controls, this);
        mButtonKeypad = (CallControlButton) findViewById(R.id.keypad_btn);
        mHoldButton = (CallControlButton) findViewById(R.id.hold_btn);
        mRecordButton = (CallControlButton) findViewById(R.id.recording_btn);
        mTransferButton = (CallControlButton) findViewById(R.id.transfer_btn);
        mJoinButton = (CallControlButton) findViewById(R.id.join_btn);
        mSplitButton = (CallControlButton) findViewById(R.id.split_btn);
        mAttTransferButton = (CallControlButton) findViewById(R.id.att_transfer_btn);
        mJoinSplitView = (FrameLayout) findViewById(R.id.join_split_view);

        mButtonKeypad.setOnClickListener(mKeypadClickListener);
        mHoldButton.setOnClickListener(mHoldClickListener);
        mRecordButton.setOnClickListener(mRecordClickListener);
        mTransferButton.setOnClickListener(mTransferClickListener);
        mAttTransferButton.setOnClickListener(mAttTransferClickListener);
        mJoinButton.setOnClickListener(mJoinClickListener);
        mSplitButton.setOnClickListener(mSplitClickListener);
        mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);
        // Join starts dimmed at alpha 0x99, which is 153 of 255, about 60 percent opacity.
        DrawableUtil.setButtonAlpha(mJoinButton, 0x99);
    }

    /**
     * Sets the top margin of this view and of the transfer, join, split and attended transfer buttons.
     *
     * @param margin margin in pixels.
     */
    public void setMargins(int margin) {
        // The cast requires the parent to be a LinearLayout; under any other parent this throws
        // ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = margin;
        setMargins(mTransferButton.getLayoutParams(), margin);
        setMargins(mJoinButton.getLayoutParams(), margin);
        setMargins(mSplitButton.getLayoutParams(), margin);
        setMargins(mAttTransferButton.getLayoutParams(), margin);
    }

    /**
     * Dispatches on the runtime class of the parameters, so the cast picks the matching overload.
     * Parameters of any other class are left unchanged, so a button moved into another container
     * type keeps its old margin.
     */
    private void setMargins(ViewGroup.LayoutParams layoutParams, int margin) {
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            setMargins((RelativeLayout.LayoutParams) layoutParams, margin);
        }
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            setMargins((FrameLayout.LayoutParams) layoutParams, margin);
        }
    }

    private void setMargins(RelativeLayout.LayoutParams layoutParams, int margin) {
        layoutParams.topMargin = margin;
    }

    private void setMargins(FrameLayout.LayoutParams layoutParams, int margin) {
        layoutParams.topMargin = margin;
    }

    /**
     * With null functions nothing changes. Join and split visibility follow
     * CallUtil.sSelectedCallEvent, while hold and record state are read from callEvent.
     */
    public void updateControls(CallEvent callEvent, CallStates functions) {
        if (null != functions) {
            //Hold
            if (functions.hold) {
                boolean held = false;
                // A selected conference counts as held when the library reports no active
                // conference; otherwise only the local side's hold state matters.
                if (CallUtil.isConference(callEvent) && CallUtil.sConferenceSelected) {
                    held = Instance.Calls.Conferences.getActive() == null;
                } else {
                    held = Instance.Calls.isHeld(callEvent).local == Call.HoldState.Held;
                }
                changeHoldState(held);
            }

            //Record
            if (functions.record) {
                changeRecordState(Instance.Calls.isRecording(callEvent));
            }

            //Conference
            mJoinButton.setVisibility(functions.conference ? View.VISIBLE : View.GONE);
            // Split is reset to hidden first, so it shows only when the branch below turns it on.
            // For example, with conference allowed and a conference selected, join ends GONE and
            // split VISIBLE; with a single call selected it is the reverse.
            mSplitButton.setVisibility(View.GONE);
            if (functions.conference) {
                boolean isConference = CallUtil.isConference(CallUtil.sSelectedCallEvent);
                mSplitButton.setVisibility(isConference ? VISIBLE : GONE);
                mJoinButton.setVisibility(isConference ? GONE : VISIBLE);
            }
            mRecordButton.setVisibility(functions.record ? View.VISIBLE : View.GONE);
            // Transfer buttons use INVISIBLE rather than GONE, so they keep their space when
            // transfer is not allowed, whereas record collapses.
            mTransferButton.setVisibility(functions.transfer ? View.VISIBLE : View.INVISIBLE);
            mAttTransferButton.setVisibility(functions.transfer ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only the local hold state drives the animation; a call held by the remote side leaves the
     * button idle.
     */
    public void changeHoldState(Call.HoldStates holdStates) {
        changeHoldState(holdStates.local == Call.HoldState.Held);
    }

    public void changeHoldState(boolean isOnHold) {
        if (isOnHold) {
            mHoldButton.playBackgroundAnimation();
        } else {
            mHoldButton.stopBackgroundAnimation();
        }
    }

    public void changeRecordState(Call.RecordingStatus status) {
    }

    public void setCallControlListener(CallControlListener listener) {
        mCallControlListener = listener;
    }

    public void setOnKeypadButtonClickListener(View.OnClickListener listener) {
        mButtonKeypad.setOnClickListener(listener);
    }

    public void stopRecordButtonAnimation() {
        mRecordButton.stopBackgroundAnimation();
    }

    /**
     * Uses the record color resolved once in the constructor; stopRecordButtonAnimation ends the
     * animation.
     */
    public void startRecordButtonAnimation() {
        mRecordButton.playBackgroundAnimation(mRecordButtonColor);
    }
}
