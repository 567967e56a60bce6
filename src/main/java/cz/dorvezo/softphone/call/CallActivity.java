package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.util.UriCallUtil;

/**
 * The call screen of the call given by "event_id", or of the application's current call.
 */
public class CallActivity extends SoftphoneActivity implements Listeners.OnCallStateChanged {

    /** Extra: answer with video. */
    public static final String EXTRA_VIDEO = "video";

    @Nullable
    private CallEvent mCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen);
        mCall = CallUtil.getCallById(getIntent().getLongExtra(EXTRA_EVENT_ID, 0));
        if (mCall == null)
            mCall = Application.instance().getCurrentCallEvent();
        if (mCall == null) {
            finish();
            return;
        }
        Application.instance().setCurrentCallEvent(mCall);
        Application.listeners.register(this);
    }

    @Override
    protected void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }

    @Nullable
    public CallEvent getCall() {
        return mCall;
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        if (state.isTerminal() && Instance.Calls.getNonTerminalCount() == 0) {
            UriCallUtil.instance().handleHomeActivity();
            finish();
        }
    }
}
