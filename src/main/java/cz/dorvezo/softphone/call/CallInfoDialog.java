/*
 * Shows a live statistics dialog for the call in CallUtil.sSelectedCallEvent. onCreateDialog looks
 * up the info rows and calls refresh, which fills them from the call library and posts
 * mRefreshRunnable on AndroidUtil.handler to run again after 1000 ms, so the rows update once a
 * second. The loop ends when onDismiss removes the pending runnable, or when refresh finds no
 * selected call and posts nothing. A call state notification dismisses the dialog once the call
 * reaches a terminal state.
 */
package cz.dorvezo.softphone.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.Types;

import java.util.Locale;

public class CallInfoDialog extends DialogFragment implements Listeners.OnCallStateChanged {

    private CallInfoItem mSignalStrengthView;
    private CallInfoItem mCallStateView;
    private CallInfoItem mAccountView;
    private CallInfoItem mNetworkView;
    private CallInfoItem mCodecView;
    private CallInfoItem mJitterView;
    private CallInfoItem mPacketLossView;
    private CallInfoItem mRoundTripTimeView;
    /**
     * Kept as one instance so onDismiss can remove exactly the callback that refresh posted.
     */
    final Runnable mRefreshRunnable = () -> refresh();
    /**
     * Starts at -1, so the first refresh always applies row visibility for the real type.
     */
    private int mLastCallType = -1;

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.call_info_screen, null);
        mSignalStrengthView = (CallInfoItem) view.findViewById(R.id.signal_strength);
        mCallStateView = (CallInfoItem) view.findViewById(R.id.call_state);
        mNetworkView = (CallInfoItem) view.findViewById(R.id.network);
        mCodecView = (CallInfoItem) view.findViewById(R.id.codecs);
        mAccountView = (CallInfoItem) view.findViewById(R.id.account);
        mJitterView = (CallInfoItem) view.findViewById(R.id.jitter);
        mPacketLossView = (CallInfoItem) view.findViewById(R.id.packet_loss);
        mRoundTripTimeView = (CallInfoItem) view.findViewById(R.id.round_trip_time);
        // Must run after the row lookups above, since refresh writes into those views.
        refresh();
        builder.setView(view);
        builder.setPositiveButton(AndroidUtil.getString(R.string.lbl_close), (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Without this, the handler would keep calling refresh after the dialog is gone.
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onDismiss(dialog);
    }

    // Listeners.OnCallStateChanged
    @Override
    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        // Each listed state ends the call, so the dialog closes instead of showing stale figures;
        // any other state leaves it open.
        switch (state) {
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                dismiss();
                break;
            default:
                break;
        }
    }

    public void refresh() {
        if (CallUtil.sSelectedCallEvent != null) {
            CallEvent callEvent = CallUtil.sSelectedCallEvent;
            setCallState(callEvent);
            mAccountView.setInfoText(callEvent.getAccountName());
            int callType = callEvent.getType();
            // Statistics, codec, signal bars and network name are read only for calls of type 1;
            // for other types those rows are hidden by updateViewsForEventType.
            if (callType == 1) {
                Call.Statistics statistics = Instance.Calls.getStatistics(callEvent);
                setCodec(callEvent);
                // maxJitter is rounded to the nearest millisecond by adding 0.5 before truncation,
                // so 85.6 becomes 86.
                int signalStrength = signalBarsFromPacketLoss(statistics.jitterBufferPacketLossPercentage, (int) (statistics.maxJitter + 0.5));
                setBars(signalStrength);
                String networkName = Types.getString(callEvent.transients.get("netInterfaceName"));
                mNetworkView.setInfoText(TextUtils.isEmpty(networkName) ? getString(R.string.lbl_na) : networkName);
                mJitterView.setInfoText(String.format(Locale.getDefault(), "%1.2f ms", statistics.avgJitter));
                mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, statistics.jitterBufferPacketLossPercentage));
                // A negative average round-trip time is shown as the not-available label.
                String rttTime = statistics.avgRoundTripTimeInMilliseconds >= 0 ?
                        String.format(Locale.getDefault(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na);
                mRoundTripTimeView.setInfoText(rttTime);
            }
            // Row visibility is recomputed only when the type changes, not on every tick.
            if (callType != mLastCallType) {
                mLastCallType = callType;
                updateViewsForEventType(callType);
            }
            // Each refresh schedules the next one, which keeps the dialog updating.
            AndroidUtil.handler.postDelayed(mRefreshRunnable, 1000);
        }
    }

    /**
     * Type 1 shows all six statistic rows; any other type hides them, leaving only the call state
     * and account rows.
     */
    private void updateViewsForEventType(int callType) {
        final int visibility = callType == 1
                ? View.VISIBLE
                : View.GONE;
        mJitterView.setVisibility(visibility);
        mPacketLossView.setVisibility(visibility);
        mRoundTripTimeView.setVisibility(visibility);
        mCodecView.setVisibility(visibility);
        mNetworkView.setVisibility(visibility);
        mSignalStrengthView.setVisibility(visibility);
    }

    /**
     * refresh passes the selected call, so state and hold status come from the same call. Local
     * hold takes precedence over remote hold; with neither held, the row shows the state's enum
     * name.
     */
    private void setCallState(CallEvent callEvent) {
        Call.State callState = Instance.Calls.getState(CallUtil.sSelectedCallEvent);
        Call.HoldStates hold = Instance.Calls.isHeld(callEvent);
        if (hold.local == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.on_hold));
        } else if (hold.remote == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.placed_on_hold));
        } else {
            mCallStateView.setInfoText(callState.toString());
        }
    }

    private void setCodec(CallEvent callEvent) {
        // Reads the outgoing audio payload type from transients at codecs, audio, out and matches
        // it against payloadNumber of each system audio codec; the first match supplies the
        // display name.
        Json codecs = callEvent.transients.get("codecs");

        boolean codecFound = false;

        if (codecs != null) {
            String pt = Types.getString(codecs.asDict().get("audio").asDict().get("out"));
            for (CodecInfo info : Instance.System.getAudioCodecs()) {
                if (info.payloadNumber.equals(pt)) {
                    mCodecView.setInfoText(info.displayName);
                    codecFound = true;
                    break;
                }
            }
        }

        // A missing codecs entry or no matching codec shows the not-available label.
        if (!codecFound) {
            mCodecView.setInfoText(getString(R.string.lbl_na));
        }
    }

    /**
     * Total loss gives 0 bars. Otherwise v adds one for each full 5 percent of loss and one for
     * each full 40 ms of jitter: v of 0 or 1 gives 5 bars, 2 or 3 gives 4, 4 gives 3, 5 gives 2,
     * and 6 or more gives 1. For 12 percent loss and 86 ms jitter, v = 2 + 2 = 4, so 3 bars.
     */
    private int signalBarsFromPacketLoss(int packetLoss /* in [0, 100] */, int jitter /* in [0, max int) ms */) {
        if (packetLoss == 100) return 0;
        int v = packetLoss / 5 + jitter / 40;
        if (v < 2) return 5;
        if (v < 4) return 4;
        if (v < 5) return 3;
        if (v < 6) return 2;
        return 1;
    }

    public void setBars(int count) {
        int drawable;
        // Counts 0 to 5 pick the matching signal drawable; any other count shows ico_excl.
        switch (count) {
            default:
                drawable = R.drawable.ico_excl;
                break;
            case 0:
                drawable = R.drawable.signal0;
                break;
            case 1:
                drawable = R.drawable.signal1;
                break;
            case 2:
                drawable = R.drawable.signal2;
                break;
            case 3:
                drawable = R.drawable.signal3;
                break;
            case 4:
                drawable = R.drawable.signal4;
                break;
            case 5:
                drawable = R.drawable.signal5;
                break;
        }
        mSignalStrengthView.setInfoDrawable(drawable);
    }
}
