/*
 * Shows one selected call, mCall: the call named by the intent's event id, or else the
 * application's current call. The screen finishes at once if neither exists. select makes a call
 * the selected one in CallUtil and Application, then refresh reads the engine's state for it.
 * refresh builds a CallStates set from that state and passes it to the controls, bottom sheet, top
 * view and call list. Library callbacks, which start in onCreate and stop in onDestroy, and the
 * views' click listeners all lead back to select or refresh. The video view is created on the
 * first startVideo and torn down by stopVideo, which onDestroy also calls.
 */
package cz.dorvezo.softphone.call;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.UriCallUtil;
import cz.dorvezo.softphone.widget.MenuPopup;

/**
 * The call screen of the call given by "event_id", or of the application's current call: who
 * is called, the controls that fit the call's state, the keypad and the other calls.
 */
public class CallActivity extends SoftphoneActivity implements Listeners.OnCallStateChanged,
        Listeners.OnCallRepositoryChanged, CallControlsView.CallControlListener, CallActionsView.CallActionsListener,
        BottomSheetControlsView.OnClickListener, DtmfView.OnCrossClickedListener, MenuPopup.OnMenuItemClickListener {

    /** Extra: answer with video. */
    public static final String EXTRA_VIDEO = "video";

    /**
     * Set in onCreate before any view is wired; every later method treats it as non-null.
     */
    @Nullable
    private CallEvent mCall;
    private TopView mTopView;
    private CallControlsView mControls;
    private BottomSheetControlsView mBottomSheet;
    private KeypadView mKeypad;
    private DtmfView mDtmf;
    private CallAdapter mAdapter;
    private ViewGroup mVideoContainer;
    @Nullable
    private VideoView mVideo;
    private boolean mFullScreen;
    /**
     * Flipped on each record click and never read back from the engine, so every new call screen
     * starts at not recording.
     */
    private boolean mRecording;
    /** Whether the shown call rang at the last refresh. */
    private boolean mRinging;
    /** The DTMF digits sent since the keypad strip was last cleared. */
    private final StringBuilder mDigits = new StringBuilder();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen);
        // A missing extra gives id 0; when no call matches, the application's current call is used
        // instead.
        mCall = CallUtil.getCallById(getIntent().getLongExtra(EXTRA_EVENT_ID, 0));
        if (mCall == null)
            mCall = Application.instance().getCurrentCallEvent();
        if (mCall == null) {
            finish();
            return;
        }
        Application.instance().setCurrentCallEvent(mCall);

        mTopView = findViewById(R.id.top_view);
        mControls = findViewById(R.id.call_controls);
        mBottomSheet = findViewById(R.id.bottom_sheet);
        mKeypad = findViewById(R.id.keypad);
        mDtmf = findViewById(R.id.dtmf);
        mVideoContainer = findViewById(R.id.video_container);
        mAdapter = new CallAdapter(this);
        final ListView list = findViewById(R.id.call_list);
        list.setAdapter(mAdapter);
        // Picked rows go to onCallPicked, which transfers or switches depending on the adapter's
        // pick type.
        list.setOnItemClickListener((parent, view, position, id) -> onCallPicked(mAdapter.getItem(position)));

        mTopView.setFragmentManager(getSupportFragmentManager());
        mTopView.setOnMenuItemClickListener(this);
        mTopView.setOnFullScreenClickListener(this);
        mTopView.setOnCallInfoClickListener(view -> new CallInfoDialog().show(getSupportFragmentManager(), "info"));
        // The top menu offers only the cameras that CameraInfo.list reports.
        mTopView.adjustMenu(CameraInfo.list().keySet());
        mControls.setCallControlListener(this);
        mControls.setOnKeypadButtonClickListener(view -> mKeypad.setVisibility(View.VISIBLE));
        mKeypad.setOnDigitsClickListener(this::onDigit);
        mKeypad.setOnDismissClickedListener(view -> mKeypad.setVisibility(View.GONE));
        mDtmf.setOnCrossClickedListener(this);
        mBottomSheet.setOnClickListener(this);

        // Registered after the views are wired, so library callbacks can call refresh safely.
        Application.listeners.register(this);
        select(mCall);
        // Answering with video from a notification starts the front camera once the video
        // container has been found.
        if (getIntent().getBooleanExtra(EXTRA_VIDEO, false))
            startVideo(CameraInfo.Position.Front);
    }

    /**
     * The call screen is on top (single top): it shows the call of the new intent.
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // An unknown id leaves the current call on screen.
        final CallEvent call = CallUtil.getCallById(intent.getLongExtra(EXTRA_EVENT_ID, 0));
        if (call != null)
            select(call);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The runnable runs only while the screen is in the foreground; onPause stops it.
        mTopView.getCallInfoView().startEnergyRunnable();
    }

    @Override
    protected void onPause() {
        mTopView.getCallInfoView().stopEnergyRunnable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Application.listeners.unregister(this);
        // Releases the camera and removes the video view if video is still running.
        stopVideo();
        super.onDestroy();
    }

    /**
     * Colours the status bar like the conference row under it.
     */
    public void setConferenceStatusBarColor() {
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
    }

    /**
     * Shows the call, and the calls with it, as the selected one.
     */
    private void select(@NonNull CallEvent call) {
        mCall = call;
        CallUtil.onRepositoryChanged();
        // Stored statically; onCallRepositoryChanged and onSwitchClicked select it again.
        CallUtil.sSelectedCallEvent = call;
        Application.instance().setCurrentCallEvent(call);
        mTopView.setCallUsername(CallUtil.getUserName(call.getRemoteUser()));
        mTopView.setCallNumber(call.getRemoteUser().getTransportUri());
        refresh();
    }

    /**
     * Shows the controls that fit the state of the selected call.
     */
    private void refresh() {
        final Call.State state = Instance.Calls.getState(mCall);
        final CallStates states = getCallStates(state);
        // The main controls appear only for an established call; other states act through the
        // bottom sheet and top view.
        mControls.setVisibility(state == Call.State.Established ? View.VISIBLE : View.GONE);
        mControls.updateControls(mCall, states);
        mBottomSheet.updateControls(states);
        mTopView.updateCallActions(states);
        // A ringing call gets the tall top; once it stops ringing the top turns into the compact one.
        final boolean ringing = state == Call.State.IncomingRinging;
        // The height changes only when ringing starts or stops. mRinging starts false, so a first
        // refresh of a ringing call uses IncomingNoTransition, and a call that stops ringing
        // animates with PerformTransition.
        if (ringing != mRinging)
            mTopView.adjustViewHeight(ringing ? TopView.TransitionType.IncomingNoTransition
                    : TopView.TransitionType.PerformTransition);
        mRinging = ringing;
        mTopView.changeHoldState(Instance.Calls.isHeld(mCall));
        // With values in milliseconds, as elapsedRealtime uses, a call established 65000 ms ago
        // gets a timer base 65000 ms in the past, so the timer reads 1:05.
        final Timestamp established = mCall.getTimeEstablished();
        if (state == Call.State.Established && established != null)
            mTopView.startCallElapsedTime(SystemClock.elapsedRealtime() - (Timestamp.now().value - established.value));
        else
            mTopView.stopCallElapsedTime();
        final SecurityStatus security = Instance.Security.ZRTP.getStatus(mCall);
        mTopView.getCallInfoView().handleSecurity(security, CallUtil.isZrtpMitmInAccount(mCall.getAccountId()));
        // Hides the ZRTP views first so that prompts left from a previously shown call are cleared
        // before the current status is shown.
        mBottomSheet.hideZrtpViews();
        mBottomSheet.showZrtpGui(mCall, security);
        mAdapter.notifyDataSetChanged();
    }

    @NonNull
    private CallStates getCallStates(@NonNull Call.State state) {
        final CallStates states = new CallStates();
        // Only an outgoing call ending in Busy, Error or Unauthorized offers retry; an incoming
        // call in these states gets only close.
        final boolean outgoingFailed = mCall.getDirection() == Event.DIRECTION_OUTGOING
                && (state == Call.State.Busy || state == Call.State.Error || state == Call.State.Unauthorized);
        switch (state) {
            case IncomingRinging:
                states.answer = true;
                states.answer_video = Instance.Calls.offersIncomingVideo(mCall);
                states.reject = true;
                states.ignore = true;
                states.forward = true;
                break;
            case Trying:
                states.hangup = true;
                states.mute = true;
                states.speaker = true;
                states.main = true;
                break;
            case Established:
                states.main = true;
                states.hangup = true;
                states.hold = true;
                states.record = true;
                // Transfer is hidden when only one call is allowed at a time.
                states.transfer = CallUtil.getMaxAllowedCalls() != 1;
                // Offered when more than one conference exists or when this call is already in a
                // conference.
                states.conference = Instance.Calls.Conferences.count() > 1 || CallUtil.isConference(mCall);
                // Switch appears only while more than one call is not terminal.
                states.switchButton = Instance.Calls.getNonTerminalCount() > 1;
                states.keypadButton = true;
                states.keypad = true;
                states.mute = true;
                states.speaker = true;
                states.video = true;
                break;
            default:
                // Covers every state not listed above, terminal ones included.
                states.retry = outgoingFailed;
                states.close = true;
                break;
        }
        return states;
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        // A terminal state is handled in order. Another running call takes over the screen.
        // Otherwise a failed outgoing shown call stays open with retry. Otherwise, if no call is
        // left, the screen finishes. Any other case falls through to refresh when the changed call
        // is the shown one.
        if (state.isTerminal()) {
            final CallEvent running = CallUtil.getRunningCallEvent();
            if (running != null) {
                select(running);
                return;
            }
            // Uses the same failure states that make getCallStates offer retry.
            if (call.equals(mCall) && call.getDirection() == Event.DIRECTION_OUTGOING
                && (state == Call.State.Busy || state == Call.State.Error || state == Call.State.Unauthorized)) {
                refresh();
                return;
            }
            if (Instance.Calls.getNonTerminalCount() == 0) {
                UriCallUtil.instance().handleHomeActivity();
                finish();
                return;
            }
        }
        if (call.equals(mCall))
            refresh();
    }

    @Override
    public void onCallRepositoryChanged() {
        // Re-selects the stored selection only while some call is still not terminal.
        if (CallUtil.sSelectedCallEvent != null && Instance.Calls.getNonTerminalCount() > 0)
            select(CallUtil.sSelectedCallEvent);
    }

    /**
     * A row of the call list was picked: the call to transfer to while an attended transfer is
     * picked, else the call to switch to.
     */
    private void onCallPicked(@NonNull CallAdapter.Item item) {
        // A conference row stands for the first call of that conference.
        final CallEvent picked = item instanceof CallAdapter.CallItem ? ((CallAdapter.CallItem) item).mEvent
                : Instance.Calls.Conferences.getCalls(item.mConference)[0];
        // An attended-transfer pick is used up: the list goes back to normal picking before the
        // transfer starts.
        if (mAdapter.getPickType() == CallAdapter.PICK_TYPE_ATTENDED_TRANSFER) {
            mAdapter.setPickType(CallAdapter.PICK_TYPE_ANOTHER_CALL);
            Instance.Calls.transfer(mCall, picked);
        } else {
            // The switch is made to the picked call's conference, and then the picked call is
            // shown.
            CallUtil.switchCall(Instance.Calls.Conferences.get(picked));
            select(picked);
        }
    }

    private void onDigit(@NonNull View key) {
        // The key's tag is the digit: only its first character is sent as DTMF, but the whole tag
        // is appended to the strip.
        final String digit = String.valueOf(key.getTag());
        Instance.Calls.sendDtmf(mCall, digit.charAt(0));
        mDigits.append(digit);
        mDtmf.setText(mDigits.toString());
    }

    // CallControlsView.CallControlListener

    @Override
    public void onHoldClicked() {
        final String conference = Instance.Calls.Conferences.get(mCall);
        // With the conference row selected, the whole conference is held. With no active
        // conference every other conference is held instead. A single call toggles its local hold.
        if (CallUtil.isConference(mCall) && CallUtil.sConferenceSelected) {
            if (Instance.Calls.Conferences.getActive() == null)
                CallUtil.holdAllButThis(conference);
            else
                CallUtil.holdConference(conference);
        } else {
            // Held becomes unheld; any other local state becomes held.
            Instance.Calls.setHeld(mCall, Instance.Calls.isHeld(mCall).local != Call.HoldState.Held);
        }
        refresh();
    }

    @Override
    public void onRecordClicked() {
        mRecording = !mRecording;
        Instance.Calls.setRecording(mCall, mRecording);
        if (mRecording) {
            mTopView.startRecordingTime(SystemClock.elapsedRealtime());
            mControls.startRecordButtonAnimation();
        } else {
            // View.GONE hides the recording timer once recording stops.
            mTopView.stopRecordingTime(View.GONE);
            mControls.stopRecordButtonAnimation();
        }
    }

    @Override
    public void onJoinClicked() {
        CallUtil.join();
        refresh();
    }

    @Override
    public void onSplitClicked() {
        CallUtil.split();
        refresh();
    }

    @Override
    public void handleAttTransfer() {
        mAdapter.setPickType(CallAdapter.PICK_TYPE_ATTENDED_TRANSFER);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A blind transfer started: the user is told to dial the number to transfer to, then the
     * screen closes.
     */
    @Override
    public void finishCallScreen() {
        // Registered before the dialog is shown, and not recursive (false), so the screen finishes
        // when the transfer dialog detaches.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
                if (fragment instanceof CallTransferDialog)
                    finish();
            }
        }, false);
        new CallTransferDialog().setTitle(R.string.lbl_transfer).setContent(R.string.transfer_call_message)
              .show(getSupportFragmentManager(), "transfer");
    }

    @Override
    public void updateCallControls() {
        refresh();
    }

    // CallActionsView.CallActionsListener and FullScreenBottomControls.OnClickListener

    @Override
    public void onMuteClicked() {
        // Toggles the global audio mute, not a per-call setting, and shows the result.
        Instance.Audio.setMuted(!Instance.Audio.isMuted());
        mTopView.changeMuteState(Instance.Audio.isMuted());
    }

    @Override
    public void onFullScreenClicked() {
        mFullScreen = !mFullScreen;
        mTopView.setViewVisibility(mFullScreen);
        mBottomSheet.setFullScreenMode(mFullScreen);
    }

    @Override
    public void onHangupClicked() {
        if (CallUtil.isConference(mCall) && CallUtil.sConferenceSelected) {
            // Ends every call of the selected call's conference.
            for (CallEvent call : Instance.Calls.Conferences.getCalls(mCall))
                Instance.Calls.hangup(call);
        } else {
            Instance.Calls.hangup(mCall);
        }
    }

    @Override
    public void onCameraClicked() {
        // Reuses the menu path: with no video the front camera starts, otherwise video stops.
        onMenuItemClick(mVideo == null ? TopView.MENU_FRONT_CAMERA : TopView.MENU_STOP_VIDEO);
    }

    // BottomSheetControlsView.OnClickListener

    @Override
    public void onAnswerClicked() {
        Instance.Calls.answer(mCall);
    }

    @Override
    public void onAnswerVideoClicked() {
        Instance.Calls.answer(mCall);
        // Answers first, then sends the front camera on the answered call.
        startVideo(CameraInfo.Position.Front);
    }

    /**
     * The call rings on without sound, and the screen closes.
     */
    @Override
    public void onIgnoreClicked() {
        Instance.Calls.ignore(mCall);
        finish();
    }

    @Override
    public void onRejectClicked() {
        Instance.Calls.reject(mCall);
    }

    @Override
    public void onSwitchClicked() {
        CallUtil.switchCall();
        if (CallUtil.sSelectedCallEvent != null)
            select(CallUtil.sSelectedCallEvent);
    }

    @Override
    public void onRetryClicked() {
        // The failed call is closed and its account and remote URI are dialled again. If dial
        // returns null, the closed call stays on screen.
        final CallEvent failed = mCall;
        Instance.Calls.close(failed);
        final CallEvent call = Instance.Calls.dial(failed.getAccountId(), failed.getRemoteUser().getTransportUri(), false);
        if (call != null)
            select(call);
    }

    @Override
    public void onCloseClicked() {
        Instance.Calls.close(mCall);
        finish();
    }

    /**
     * The ringing call goes to the number dialled next.
     */
    @Override
    public void onForwardClicked() {
        // The screen closes so that the next number can be dialled for the forward.
        Instance.Calls.Conferences.beginForward(mCall);
        finish();
    }

    @Override
    public void onVerifiedClicked() {
        // Marks the party verified before dismissing the ZRTP prompt; the other two ZRTP actions
        // only dismiss.
        mBottomSheet.setPartyVerified(true);
        Instance.Security.ZRTP.dismiss(mCall);
        mBottomSheet.hideZrtpViews();
    }

    @Override
    public void onToggleEnrollmentClicked() {
        Instance.Security.ZRTP.dismiss(mCall);
        mBottomSheet.hideZrtpViews();
    }

    @Override
    public void onDismissClicked() {
        Instance.Security.ZRTP.dismiss(mCall);
        mBottomSheet.hideZrtpViews();
    }

    // DtmfView.OnCrossClickedListener

    @Override
    public void onCrossClicked() {
        // Empties the digit buffer, so the next digit starts a new string on the strip.
        mDigits.setLength(0);
    }

    // MenuPopup.OnMenuItemClickListener

    @Override
    public void onMenuItemClick(int id) {
        // Any other id, MENU_STOP_VIDEO included, stops video.
        if (id == TopView.MENU_FRONT_CAMERA || id == TopView.MENU_REAR_CAMERA)
            startVideo(id == TopView.MENU_FRONT_CAMERA ? CameraInfo.Position.Front : CameraInfo.Position.Back);
        else
            stopVideo();
    }

    /**
     * Shows the video and sends the camera at the position to the engine.
     */
    private void startVideo(@NonNull CameraInfo.Position camera) {
        // The view, the top-view change and VideoService start only on the first call; later calls
        // only switch the camera.
        if (mVideo == null) {
            mVideo = new VideoView(this, null);
            mVideoContainer.addView(mVideo);
            mTopView.incomingVideoStarted(true);
            startService(new Intent(this, VideoService.class));
        }
        Instance.Video.setCamera(mCall, camera);
    }

    private void stopVideo() {
        if (mVideo != null) {
            // Sending stops with a null camera before the view is stopped and removed; the top
            // view is then told that video ended.
            Instance.Video.setCamera(mCall, null);
            mVideo.stopVideo();
            mVideoContainer.removeView(mVideo);
            mVideo = null;
            mTopView.incomingVideoStarted(false);
        }
    }
}
