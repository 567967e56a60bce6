/*
 * Shows the details of the selected call in one inflated layout: name and number, a call timer, a
 * recording timer, a hold label, per-stream security locks, an incoming-audio energy meter and a
 * rate label. Callers push state in through the public setters. The view itself reads the selected
 * call from CallUtil and Instance to work out conference hold labels, to poll audio energy every
 * 250 ms on the shared handler, and to fill the security dialog. handleSecurity must have stored a
 * non-null status before a lock is tapped, because the tap handler reads that stored status.
 * Conference mode hides the call timer and shrinks the text.
 */
package cz.dorvezo.softphone.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;

public class CallInfoView extends RelativeLayout {

    /**
     * Chooses which lock was tapped, and so which stream and title the security dialog shows.
     */
    public enum StreamType {
        AUDIO, VIDEO
    }

    private TextView mNameView, mNumberView;
    private Chronometer mCallElapsedTimeView, mCallRecordingView;
    private TextView mHoldTextView;
    private ImageView mInfoView;
    private ImageView mEnergyBars;
    private ImageView mSwapCallView;
    private TextView mRateTextView;
    private SecurityLockView mAudioStreamView;
    private SecurityLockView mVideoStreamView;

    /**
     * Set by setConferenceMode; while true, startEventElapsedTime hides the call timer instead of
     * starting it.
     */
    private boolean mIsConferenceMode;
    /**
     * Keeps startRecordingTime from resetting the base of a recording timer that is already
     * running; only stopRecordingTime clears it.
     */
    private boolean mIsRecordingTimeStarted;
    /**
     * The last status that passed the encryption check in handleSecurity, read later by the lock
     * click handlers.
     */
    private SecurityStatus mSecurityStatus;

    /**
     * Exposed so the caller can attach its own click handling to the swap icon.
     */
    public ImageView getSwapCallView() {
        return mSwapCallView;
    }

    /**
     * Inflates call_info with this view as root, so the findViewById lookups below resolve inside
     * it; each lock view opens the security dialog for its own stream.
     */
    public CallInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_info, this);
        mNameView = (TextView) findViewById(R.id.namefield);
        mNumberView = (TextView) findViewById(R.id.numberfield);
        mCallElapsedTimeView = (Chronometer) findViewById(R.id.calltime);
        mCallRecordingView = (Chronometer) findViewById(R.id.recording_time);
        mHoldTextView = (TextView) findViewById(R.id.hold_view);
        mInfoView = (ImageView) findViewById(R.id.call_info);
        CheatSheet.setup(mInfoView);
        mEnergyBars = (ImageView) findViewById(R.id.energy_bars);
        mSwapCallView = (ImageView) findViewById(R.id.swap_call);
        mRateTextView = (TextView) findViewById(R.id.call_rate);

        mAudioStreamView = (SecurityLockView) findViewById(R.id.audio_secure_layout);
        mVideoStreamView = (SecurityLockView) findViewById(R.id.video_secure_layout);

        mAudioStreamView.setOnClickListener(v -> showSecureInfo(StreamType.AUDIO));
        mVideoStreamView.setOnClickListener(v -> showSecureInfo(StreamType.VIDEO));
        // The recording timer shows its time inside this string's format, while the call timer
        // keeps Chronometer's plain elapsed text.
        mCallRecordingView.setFormat(context.getString(R.string.record_time));
    }

    /**
     * Text sizes are pixel values from getDimensionPixelSize, so COMPLEX_UNIT_PX keeps them from
     * being scaled a second time.
     */
    public void setConferenceMode(boolean yes) {
        mIsConferenceMode = yes;
        Resources res = getResources();
        if (yes) {
            mCallElapsedTimeView.setVisibility(GONE);
            mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_name_text_size_conference));
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
        } else {
            mCallElapsedTimeView.setVisibility(VISIBLE);
            mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_name_text_size_normal));
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
        }
    }

    /**
     * base is in the SystemClock.elapsedRealtime time base that Chronometer counts from; in
     * conference mode the timer is stopped and hidden instead of started.
     */
    public void startEventElapsedTime(long base) {
        if (!mIsConferenceMode) {
            setElapsedTimeVisibility(VISIBLE);
            mCallElapsedTimeView.setBase(base);
            mCallElapsedTimeView.start();
        } else {
            stopEventElapsedTime();
        }
    }

    public void stopEventElapsedTime() {
        mCallElapsedTimeView.stop();
        // Clearing the text keeps a stale time from showing when the timer is made visible again.
        mCallElapsedTimeView.setText("");
        setElapsedTimeVisibility(GONE);
    }

    private void setElapsedTimeVisibility(int visible) {
        mCallElapsedTimeView.setVisibility(visible);
    }

    public void setUsername(String username) {
        mNameView.setText(username);
    }

    public void setUserNumber(String number) {
        mNumberView.setText(number);
    }

    /**
     * Makes the recording timer visible but does not start it; startRecordingTime does that.
     */
    public void setRecordingBaseTime(long time) {
        mCallRecordingView.setVisibility(View.VISIBLE);
        mCallRecordingView.setBase(time);
    }

    /**
     * Only the first call after a stop sets the base, so repeated calls during one recording keep
     * the original start time.
     */
    public void startRecordingTime(long time) {
        if (!mIsRecordingTimeStarted) {
            setRecordingBaseTime(time);
            mCallRecordingView.start();
            mIsRecordingTimeStarted = true;
        }
    }

    /**
     * The caller picks whether the stopped timer is hidden, invisible or left showing its last
     * value.
     */
    public void stopRecordingTime(int visibility) {
        mCallRecordingView.stop();
        mCallRecordingView.setVisibility(visibility);
        mIsRecordingTimeStarted = false;
    }

    /**
     * Sets the hold label, and hides the call timer while a label is shown and shows it again when
     * the label is empty.
     */
    public void changeHoldState(Call.HoldStates holdStates) {
        String holdText;

        /*
         * Algorithm for obtaining hold states
         * ------------------------------------
         * 
         * Single call:
         *      on_hold: holdStates.local == Held
         *      holding: holdStates.remote == Held
         *      
         * Conference:
         *      on_hold: all are on hold
         *      mixing: some are on hold
         *      holding: all are holding all other calls
         * 
         */

        String confId = Instance.Calls.Conferences.get(CallUtil.sSelectedCallEvent);
        // The mixing check runs only when the selected call's conference holds more than one call
        // and the conference, not a single call, is selected.
        if (Instance.Calls.Conferences.getSize(confId) > 1 && CallUtil.sConferenceSelected) {
            boolean mixing = false;
            for (CallEvent call : Instance.Calls.Conferences.getCalls(confId)) {
                Call.HoldStates otherCallStates = Instance.Calls.isHeld(call);
                // Any member whose local or remote state differs from the passed states makes the
                // conference mixed; one differing call is enough, so the loop stops there.
                if (otherCallStates.local != holdStates.local || otherCallStates.remote != holdStates.remote) {
                    mixing = true;
                    break;
                }
            }
            if (mixing)
                holdText = getResources().getString(R.string.lbl_mixing);
            else
                holdText = getHoldStateLabel(holdStates);
        } else
            holdText = getHoldStateLabel(holdStates);

        mHoldTextView.setText(holdText);
        // An empty label, as for a call held by neither side, hides the label view.
        mHoldTextView.setVisibility(holdText.length() > 0 ? View.VISIBLE : View.GONE);

        mCallElapsedTimeView.setVisibility(holdText.length() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Local hold is checked first, so when both sides hold, the label is on_hold.
     */
    public String getHoldStateLabel(Call.HoldStates holdStates) {
        if (holdStates.local == Call.HoldState.Held) {
            return getResources().getString(R.string.on_hold);
        } else if (holdStates.remote == Call.HoldState.Held) {
            return getResources().getString(R.string.placed_on_hold);
        } else {
            return "";
        }
    }

    /**
     * A null or unencrypted status leaves both locks and the stored status as they were; otherwise
     * only active streams update their lock, so an inactive stream's lock keeps its last state.
     */
    public void handleSecurity(SecurityStatus secureAudio, boolean zrtpMitm) {
        boolean hideLockedLabel = secureAudio == null ||
                secureAudio.audio.state == SecurityStatus.State.Unencrypted;
        if (!hideLockedLabel) {
            mSecurityStatus = secureAudio;
            if (secureAudio.audio != null && secureAudio.audio.active) {
                handleSecurity(secureAudio.audio, mAudioStreamView, zrtpMitm);
            }

            if (secureAudio.video != null && secureAudio.video.active) {
                handleSecurity(secureAudio.video, mVideoStreamView, zrtpMitm);
            }
        }
    }

    /**
     * Example: a ZRTP stream with mitm set and cache flags 0x10 shows the green lock when zrtpMitm
     * is true, and the plain lock when zrtpMitm is false or cache is null; a stream without ZRTP
     * MITM shows locked only in the Encrypted state.
     */
    public void handleSecurity(SecurityStatus.Stream stream, SecurityLockView streamView, boolean zrtpMitm) {
        boolean isZRTP = stream.keyExchange == SecurityStatus.KeyExchange.ZRTP;
        int securityImage;
        if (isZRTP && stream.zrtp != null && stream.zrtp.mitm) {
            if (zrtpMitm && stream.zrtp.cache != null) {
                // Green or red lock depending on whether the PBX is trusted.
                if ((stream.zrtp.cache.flags & (1 << 4)) != 0) {
                    securityImage = R.drawable.locked_green_m;
                } else {
                    securityImage = R.drawable.locked_red_m;
                }
            } else {
                securityImage = R.drawable.locked;
            }
        } else {
            securityImage = stream.state == SecurityStatus.State.Encrypted ? R.drawable.locked
                    : R.drawable.unlocked;
        }

        streamView.setSecurityText(getText(stream.keyExchange));
        streamView.setSecureImage(securityImage);
        streamView.setVisibility(View.VISIBLE);
    }

    /**
     * A null key exchange is treated as None, so every case yields the toString of a constant,
     * None included.
     */
    private String getText(SecurityStatus.KeyExchange type) {
        SecurityStatus.KeyExchange keyExchange = type == null ? SecurityStatus.KeyExchange.None
                : type;
        String audioSecurityLabel;
        switch (keyExchange) {
            case ZRTP:
                audioSecurityLabel = SecurityStatus.KeyExchange.ZRTP.toString();
                break;
            case SDES:
                audioSecurityLabel = SecurityStatus.KeyExchange.SDES.toString();
                break;
            case DTLS:
                audioSecurityLabel = SecurityStatus.KeyExchange.DTLS.toString();
                break;
            case None:
            default:
                audioSecurityLabel = SecurityStatus.KeyExchange.None.toString();
                break;
        }

        return audioSecurityLabel;
    }

    public void setOnCallInfoClickListener(View.OnClickListener listener) {
        mInfoView.setOnClickListener(listener);
    }

    /**
     * Indexed by bar count, 0 to 4, as setEnergyBars expects.
     */
    private int[] mBarsIndicator = {
            R.drawable.bar_0,
            R.drawable.bar_1,
            R.drawable.bar_2,
            R.drawable.bar_3,
            R.drawable.bar_4
    };

    private void setEnergyBars(int energy) {
        // Values outside 0 to 4 leave the previous image in place.
        if (energy < 0 || energy > 4) {
            return;
        }
        mEnergyBars.setImageDrawable(DrawableUtil.getRtlDrawable(AndroidUtil.getDrawable(mBarsIndicator[energy])));
    }

    /**
     * One fixed Runnable instance, so removeCallbacks in stopEnergyRunnable cancels the same
     * object that setEnergy posts.
     */
    Runnable mEnergyRunnable = this::setEnergy;

    /**
     * Polls the selected call's incoming energy and reposts itself every 250 ms; once there is no
     * non-terminal call or no selected call, it hides the meter and stops.
     */
    private void setEnergy() {
        if (Instance.Calls.getNonTerminalCount() > 0 && CallUtil.sSelectedCallEvent != null) {
            float energy = Instance.Calls.getIncomingAudioEnergy(CallUtil.sSelectedCallEvent);
            setEnergyBars(getScaledEnergy(energy));
            AndroidUtil.handler.postDelayed(mEnergyRunnable, 250L);
        } else {
            stopEnergyRunnable();
        }
    }

    /**
     * Draws the first reading at once; later ones come from the repost in setEnergy.
     */
    public void startEnergyRunnable() {
        mEnergyBars.setVisibility(View.VISIBLE);
        setEnergy();
    }

    public void stopEnergyRunnable() {
        mEnergyBars.setVisibility(View.GONE);
        AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
    }

    /**
     * Worked values: 1.0 gives log10 of 0, so 4 bars; 0.01 gives -2/4+4 = 3.5, truncated to 3;
     * 1e-5 gives 2.75, so 2; anything below 1e-6 gives 0. Inputs of 10^4 and above give 5 or more,
     * which setEnergyBars ignores.
     */
    private int getScaledEnergy(float input) {
        // Logarithmic scale, one bar per four decades of energy; near-silence shows no bars.
        return (int) (input < 0.000001f ? 0.0 : Math.log10(input) / 4.0 + 4.0);
    }

    /**
     * Needs mSecurityStatus set by handleSecurity, since both the SAS text and the chosen stream
     * are read from it.
     */
    private void showSecureInfo(StreamType type) {
        // Display a dialog about the identity of the remote user.

        SecurityStatus.Stream audioStream = mSecurityStatus.audio;
        // The SAS text always comes from the audio stream, even when the video lock was tapped. A
        // MITM SAS is wrapped in parentheses. SDES and DTLS streams carry no ZRTP data and no SAS.
        boolean mitm = audioStream.zrtp != null && !audioStream.zrtp.confirmInfoValid;

        String infoText;

        if (mitm) {
            infoText = "(" + audioStream.zrtp.confirmInfoFromMitmSas + ")";
        } else {
            infoText = audioStream.zrtp != null ? audioStream.zrtp.confirmInfoSas : null;
        }

        SecurityStatus.Stream stream = (type == StreamType.AUDIO) ? mSecurityStatus.audio
                : mSecurityStatus.video;
        int titleRes = (type == StreamType.AUDIO) ? R.string.audio_stream : R.string.video_stream;
        showSecureInfo(stream, infoText, titleRes);
    }

    /**
     * Builds the message line by line: SAS, then the ZRTP caller id, then PBX trust, then the
     * cipher suite description, which is always the last line; the OK button has no listener, so
     * it only closes the dialog.
     */
    private void showSecureInfo(final SecurityStatus.Stream stream, String sasText, int resTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(resTitle);

        // mitm is worked out again for this stream, which for the video dialog can differ from the
        // audio stream that supplied sasText.
        boolean mitm = stream.zrtp != null && !stream.zrtp.confirmInfoValid;

        StringBuffer messageBuffer = new StringBuffer();

        // A MITM SAS carries two added parentheses, so a length above 2 means something lies
        // between them: "()" from an empty SAS is dropped, while "(ab)" is shown.
        if ((mitm && sasText.length() > 2) || (!mitm && !TextUtils.isEmpty(sasText))) {
            messageBuffer.append(sasText)
                    .append("\n");
        }

        // The caller id line needs a ZRTP stream, a selected call and the caller id feature turned
        // on for that call; an empty id shows the unknown-party text instead.
        if (stream.keyExchange == SecurityStatus.KeyExchange.ZRTP
                && CallUtil.sSelectedCallEvent != null
                && CallUtil.isZrtpCallerIdFeatureOn(CallUtil.sSelectedCallEvent)) {

            String id = Instance.Security.ZRTP.getCallerId(CallUtil.sSelectedCallEvent);

            if (TextUtils.isEmpty(id)) {
                id = AndroidUtil.getString(R.string.unknown_party);
            }

            messageBuffer.append(id);

            messageBuffer.append("\n");
        }

        // Trust is read from bit 4 of the cache flags, the same bit handleSecurity uses for the
        // green or red lock; as there, without cache data neither is told.
        if (stream.zrtp != null && stream.zrtp.mitm && CallUtil.isZrtpMitmInAccount() && stream.zrtp.cache != null) {
            if ((stream.zrtp.cache.flags & (1 << 4)) != 0) {
                messageBuffer.append(AndroidUtil.getString(R.string.pbx_trusted));
            } else {
                messageBuffer.append(AndroidUtil.getString(R.string.pbx_untrusted));
            }
            messageBuffer.append("\n");
        }

        messageBuffer.append(stream.cipherSuite.description);
        builder.setMessage(messageBuffer.toString());
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null text hides the label with INVISIBLE, so it keeps its space in the layout rather than
     * collapsing as GONE would.
     */
    public void setRateText(String rateText) {
        if (rateText != null) {
            mRateTextView.setText(rateText);
            mRateTextView.setVisibility(VISIBLE);
        } else {
            mRateTextView.setVisibility(INVISIBLE);
        }

    }

}
