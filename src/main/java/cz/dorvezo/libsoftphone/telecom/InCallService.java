/*
 * Hands telecom calls to native code once they are past the new and account-selection stages, and
 * forwards each audio state change. A call that arrives too early gets a callback that waits for a
 * later state, then unregisters itself and hands the call over. Subclasses must supply onCreate.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.support.annotation.RequiresApi;
import android.telecom.Call;
import android.telecom.CallAudioState;

import cz.dorvezo.ali.AndroidUtil;

@AndroidUtil.ReflectionApi(23)
@RequiresApi(23)
public abstract class InCallService extends android.telecom.InCallService {

    @Override
    public abstract void onCreate();

    /**
     * One callback object is shared by every waiting call. It is removed from a call once that
     * call becomes active or is destroyed.
     */
    private Call.Callback mCallCallback = new Call.Callback() {
        @Override
        public void onStateChanged(final Call call, final int state) {
            super.onStateChanged(call, state);
            if (isCallStateActive(state)) {
                call.unregisterCallback(mCallCallback);
                native_onCallAdded(call);
            }
        }

        @Override
        public void onCallDestroyed(final Call call) {
            call.unregisterCallback(mCallCallback);
            super.onCallDestroyed(call);
        }
    };

    @Override
    public void onCallAdded(final Call call) {
        super.onCallAdded(call);
        if (isCallStateActive(call.getState())) {
            native_onCallAdded(call);
        } else {
            call.registerCallback(mCallCallback);
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
        native_onCallAudioStateChanged(audioState);
    }

    private boolean isCallStateActive(final int state) {
        // Every other state counts, so dialing, ringing or held calls are passed on at once.
        return state != Call.STATE_NEW && state != Call.STATE_SELECT_PHONE_ACCOUNT;
    }

    private native void native_onCallAdded(final Call call);

    private native void native_onCallAudioStateChanged(final CallAudioState audioState);
}
