/*
 * STAND-IN for the native engine's part of the telecom InCallService (a Robolectric shadow):
 * calls the system hands over become calls of the engine stand-in, and the system's audio state
 * becomes its audio route and mute.
 */
package natives;

import android.telecom.Call;
import android.telecom.CallAudioState;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.telecom.InCallService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InCallService.class)
public class ShadowTelecomInCallService {

    @Implementation
    protected void native_onCallAdded(Call call) {
        Instance.Calls.telecom(call.getDetails().getHandle().getSchemeSpecificPart(),
                               call.getState() == Call.STATE_RINGING);
    }

    @Implementation
    protected void native_onCallAudioStateChanged(CallAudioState state) {
        final int route = state.getRoute();
        Instance.Audio.setCallAudioRoute(route == CallAudioState.ROUTE_SPEAKER ? AudioRoute.Speaker
                : route == CallAudioState.ROUTE_WIRED_HEADSET ? AudioRoute.Headset
                : route == CallAudioState.ROUTE_BLUETOOTH ? AudioRoute.Bluetooth : AudioRoute.Receiver);
        Instance.Audio.setMuted(state.isMuted());
    }
}
