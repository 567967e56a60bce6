/*
 * Builds the in-call control strip from one inflated layout: a bottom-sheet row of call buttons, a
 * full-screen control set and a ZRTP message area, with each button tap sent to one callback on a
 * single listener. Callers use updateControls to show or hide each button from a CallStates
 * snapshot, and setFullScreenMode to swap the bottom sheet for the full-screen set. The security
 * area is reset with hideZrtpViews and then filled by showZrtpGui from the call's SecurityStatus.
 * showZrtpGui only ever makes views visible, so it relies on that reset having run first.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.widget.ActionButton;

/**
 * Has only a Context plus AttributeSet constructor, so it is created through XML layout inflation.
 */
public class BottomSheetControlsView extends LinearLayout {
    private LinearLayout mBottomSheetControls;
    private FullScreenBottomControls mFullScreenBottomControls;

    private ActionButton mAnswerVideoButton;
    private ActionButton mAnswerButton;
    private ActionButton mIgnoreButton;
    private ActionButton mRejectButton;
    private ActionButton mHangupButton;
    private ActionButton mSwitchButton;
    private ActionButton mRetryButton;
    private ActionButton mCloseButton;
    private ActionButton mForwardButton;
    private ActionButton mVerifiedButton;
    private ActionButton mTrustButton;
    private ActionButton mDistrustButton;
    private ActionButton mDismissButton;

    /**
     * Resolved once in the constructor and applied as the whole view's background whenever the
     * ZRTP texts are shown.
     */
    private int mSecurityBgColor;
    private TextView mMessageText;
    private TextView mMessageTitle;
    private TextView mMessageCallerId;
    /**
     * Set to true by showZrtpGui on the verified branch; nothing in this class sets it back to
     * false, so callers reset it through setPartyVerified.
     */
    private boolean mPartyVerified;
    /**
     * Null until setOnClickListener is called; every click lambda checks for null, so taps before
     * then do nothing.
     */
    private OnClickListener mOnClickListener;

    public boolean isPartyVerified( ) {
        return mPartyVerified;
    }

    /**
     * The parameter shadows the field of the same name, which is why the assignment goes through
     * this.
     */
    public void setPartyVerified( boolean mPartyVerified ) {
        this.mPartyVerified = mPartyVerified;
    }

    /**
     * Inside this class the name hides View.OnClickListener, so the click fields below spell that
     * type out in full. Extending the full-screen interface lets one object serve both control
     * sets; onHangupClicked comes from that parent.
     */
    public interface OnClickListener extends FullScreenBottomControls.OnClickListener {
        void onAnswerClicked( );
        void onAnswerVideoClicked();

        void onIgnoreClicked( );
        void onRejectClicked( );
        void onSwitchClicked( );
        void onRetryClicked( );
        void onCloseClicked( );
        void onForwardClicked( );
        void onVerifiedClicked( );
        void onToggleEnrollmentClicked( );
        void onDismissClicked( );
    }

    /**
     * Each lambda reads mOnClickListener at tap time, so replacing the listener later needs no
     * rebinding of the buttons.
     */
    View.OnClickListener mHangupClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onHangupClicked();
        }
    };

    View.OnClickListener mAnswerCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onAnswerClicked();
        }
    };

    View.OnClickListener mAnswerVideoCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onAnswerVideoClicked();
        }
    };

    View.OnClickListener mIgnoreCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onIgnoreClicked();
        }
    };

    View.OnClickListener mRejectCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onRejectClicked();
        }
    };

    View.OnClickListener mSwitchCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onSwitchClicked();
        }
    };

    View.OnClickListener mRetryCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onRetryClicked();
        }
    };

    View.OnClickListener mCloseCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onCloseClicked();
        }
    };

    View.OnClickListener mForwardCallClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onForwardClicked();
        }
    };

    View.OnClickListener mVerifiedClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onVerifiedClicked();
        }
    };

    View.OnClickListener mToggleClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onToggleEnrollmentClicked();
        }
    };

    View.OnClickListener mDismissClickListener = v -> {
        if ( mOnClickListener != null ) {
            mOnClickListener.onDismissClicked();
        }
    };

    public BottomSheetControlsView( Context context, AttributeSet attrs) {
        super( context, attrs );
        LayoutInflater layoutInflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflating with this as the root attaches the layout's children here, so every
        // findViewById below must run after it.
        layoutInflater.inflate(R.layout.bottom_sheet_controls, this);

        mFullScreenBottomControls = findViewById(R.id.full_screen_controls);
        mBottomSheetControls = findViewById(R.id.bottom_sheet_controls);

        mAnswerVideoButton = findViewById(R.id.answer_video_btn);
        mAnswerButton = findViewById(R.id.answer_btn);
        mIgnoreButton = findViewById(R.id.ignore_btn);
        mRejectButton = findViewById(R.id.reject_btn);
        mHangupButton = findViewById(R.id.hangup_btn);
        mSwitchButton = findViewById(R.id.switch_btn);
        mRetryButton = findViewById(R.id.retry_btn);
        mCloseButton = findViewById(R.id.close_btn);
        mForwardButton = findViewById(R.id.forward_btn);
        mVerifiedButton = findViewById(R.id.verified_btn);
        mTrustButton = findViewById(R.id.trust_btn);
        mDistrustButton = findViewById(R.id.distrust_btn);
        mDismissButton = findViewById(R.id.dismiss_btn);
        mMessageText = findViewById(R.id.message_text);
        mMessageTitle = findViewById(R.id.message_title);
        mMessageCallerId = findViewById(R.id.message_caller_id);

        mHangupButton.setOnClickListener( mHangupClickListener );
        mAnswerVideoButton.setOnClickListener( mAnswerVideoCallClickListener );
        mAnswerButton.setOnClickListener( mAnswerCallClickListener );
        mIgnoreButton.setOnClickListener( mIgnoreCallClickListener );
        mRejectButton.setOnClickListener( mRejectCallClickListener );
        mSwitchButton.setOnClickListener( mSwitchCallClickListener );
        mRetryButton.setOnClickListener( mRetryCallClickListener );
        mCloseButton.setOnClickListener(mCloseCallClickListener);
        mForwardButton.setOnClickListener( mForwardCallClickListener );
        mVerifiedButton.setOnClickListener( mVerifiedClickListener );
        // Trust and distrust share one handler because both report the same toggle; a single
        // showZrtpGui call makes at most one of them visible.
        mTrustButton.setOnClickListener( mToggleClickListener );
        mDistrustButton.setOnClickListener( mToggleClickListener );
        mDismissButton.setOnClickListener( mDismissClickListener );

        // Only these two buttons opt out of the refresh on attach; they are the two whose
        // alignment updateControls sets through adjustView.
        mSwitchButton.setRefreshOnAttachedToWindow(false);
        mHangupButton.setRefreshOnAttachedToWindow(false);

        mSecurityBgColor = AndroidUtil.getColor( R.color.security_bg_color );
    }

    /**
     * Overloads rather than overrides View.setOnClickListener, since the parameter is this class's
     * own interface; the same listener goes to the full-screen controls, so both sets report to
     * one object.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.mOnClickListener = listener;
        mFullScreenBottomControls.setOnClickListener(listener);
    }

    /**
     * Each button follows exactly one CallStates flag, true giving VISIBLE and false GONE, so a
     * state with every flag false leaves the row empty.
     */
    public void updateControls( CallStates callStates ) {
        mAnswerVideoButton.setVisibility( callStates.answer_video ? VISIBLE : GONE );
        mAnswerButton.setVisibility( callStates.answer ? VISIBLE : GONE );
        mHangupButton.setVisibility( callStates.hangup ? VISIBLE : GONE );
        mIgnoreButton.setVisibility( callStates.ignore ? VISIBLE : GONE );
        mRejectButton.setVisibility( callStates.reject ? VISIBLE : GONE );
        mForwardButton.setVisibility( callStates.forward ? VISIBLE : GONE );
        mRetryButton.setVisibility( callStates.retry ? VISIBLE : GONE );
        mCloseButton.setVisibility( callStates.close ? VISIBLE : GONE );
        mSwitchButton.setVisibility( callStates.switchButton ? VISIBLE : GONE );

        if(callStates.switchButton) {
            // adjust align of the call buttons (adjust align when both buttons are visible)
            mSwitchButton.adjustView(ActionButton.Align.START);
            mHangupButton.adjustView(ActionButton.Align.END);
        } else {
            // adjust align of the hangup button (adjust align when only hangup button is visible)
            mHangupButton.adjustView(ActionButton.Align.CENTER);
        }

        // The answer button gets its label, colour and icon only when video answering is not
        // offered; when answer_video is true its current look is left untouched.
        if ( !callStates.answer_video ) {
            mAnswerButton.decoreButton( getResources().getString(R.string.lbl_answer_call), AndroidUtil.getColor( R.color.answer_call_bg_color ), R.drawable.answer_call );
        }
    }

    public void setCameraDrawable( Drawable cameraDrawable ) {
        mFullScreenBottomControls.setCameraDrawable( cameraDrawable );
    }

    public void setMuteDrawable( Drawable muteDrawable ) {
        mFullScreenBottomControls.setMuteDrawable( muteDrawable );
    }


    /**
     * After any call exactly one of the two control sets is visible.
     */
    public void setFullScreenMode( boolean isFullscreenMode ) {
        mBottomSheetControls.setVisibility( isFullscreenMode ? GONE : VISIBLE );
        mFullScreenBottomControls.setVisibility( isFullscreenMode ? VISIBLE : GONE );
    }


    public void setMessageText( String text ) {
        mMessageText.setText( text );
    }

    /**
     * Shows only the title and text and tints the whole view; buttons and the caller id are set
     * separately by showZrtpGui.
     */
    public void setZrtpTextsVisible() {
        setBackgroundColor( mSecurityBgColor );
        mMessageText.setVisibility(View.VISIBLE);
        mMessageTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the security area in one of three ways: a key-exchange wait notice, a PBX enrollment
     * offer, or a SAS code with a verified, compare or mismatch text. With a null security, or a
     * key exchange other than ZRTP, only the title typeface is reset to DEFAULT.
     */
    public void showZrtpGui(CallEvent callEvent, SecurityStatus security) {
        final SecurityStatus.Stream audio = security != null ? security.audio : null;
        /* Do not try to highlight zrtp guis before zrtp has been established */
        mMessageTitle.setTypeface(Typeface.DEFAULT);
        if( security != null && audio.keyExchange == SecurityStatus.KeyExchange.ZRTP ) {
            // The wait notice is used only while keys are being exchanged and the user has not
            // dismissed it; once dismissed, control falls to the SAS branch even in that state.
            if( audio.state == SecurityStatus.State.KeyExchange && !Instance.Security.ZRTP.isSasDismissed(callEvent) ) {
                mMessageTitle.setText(R.string.key_exchange);
                mMessageText.setText(R.string.hold_on_keys);
                mDismissButton.setVisibility(View.VISIBLE);
                setZrtpTextsVisible();
            } else if ( audio.zrtp != null ) {
                // An invalid confirmation shows the MITM SAS in parentheses instead of the plain
                // SAS, two characters longer. For example an MITM SAS of ab12 becomes (ab12),
                // length 6, which still gets the monospace font.
                boolean mismatch = !audio.zrtp.confirmInfoValid;
                String zrtpMessage = mismatch ? "(" + audio.zrtp.confirmInfoFromMitmSas + ")" : audio.zrtp.confirmInfoSas;
                int size = zrtpMessage.length();
                mMessageTitle.setText(zrtpMessage);

                // 4 or 6 character sas codes are displayed with monospace font
                if ((size == 4) || (size == 6)) {
                    // Other lengths keep the DEFAULT typeface set at the top, so a repeated call
                    // never leaves a stale monospace title.
                    mMessageTitle.setTypeface(Typeface.MONOSPACE);
                }

                // make sure zrtp code is exchanged by this time
                boolean enrollment = (audio.zrtp.pbxEnrollment && size > 0 && !Instance.Security.ZRTP.isEnrollmentDismissed(callEvent));
                // Enrollment needs the PBX enrollment flag, a non-empty SAS and no earlier
                // enrollment dismissal, and it takes precedence over the normal SAS confirmation
                // below.
                if(enrollment) {
                    String label = Instance.Security.ZRTP.getCallerId(callEvent);
                    // An empty caller id leaves mMessageCallerId untouched.
                    if(label.length() > 0 ) {
                        mMessageCallerId.setText(label);
                        mMessageCallerId.setVisibility(View.VISIBLE);
                    }
                    // Both bits must be set: flags 0x18 gives true, while 0x08 or 0x10 alone gives
                    // false, as does a null cache.
                    final boolean pbxCached;
                    if(audio.zrtp.cache != null)
                        pbxCached = (audio.zrtp.cache.flags & 0x8) != 0 && (audio.zrtp.cache.flags & 0x10) != 0;
                    else
                        pbxCached = false;
                    if (pbxCached) {
                        // pbx trusted but new sas pair offered
                        mMessageText.setText(R.string.enrolled_offering_enrollment);
                        mDistrustButton.setVisibility(View.VISIBLE);
                    } else {
                        // pbx untrusted -> not enrolled, displaying SAS code for confirming
                        mMessageText.setText(R.string.offering_enrollment);
                        mTrustButton.setVisibility(View.VISIBLE);
                    }
                    setZrtpTextsVisible();
                } else if (size > 0 && !Instance.Security.ZRTP.isSasDismissed(callEvent)) {
                    // Reached only for a non-empty SAS the user has not dismissed; an empty SAS
                    // outside enrollment changes nothing but the title.
                    mDismissButton.setVisibility(View.VISIBLE);
                    // As in the enrollment branch above, a missing cache counts as neither
                    // verified nor mismatched.
                    if (audio.zrtp.cache != null && ((audio.zrtp.cache.flags & 0x20) != 0) && !audio.zrtp.cache.mismatch) {	// everything's ok
                        String label = Instance.Security.ZRTP.getCallerId(callEvent);
                        // The caller-id text is only written when the feature is on. Otherwise
                        // mMessageText is made visible below empty, as hideZrtpViews left it.
                        if(CallUtil.isZrtpCallerIdFeatureOn(callEvent)) {
                            if(label.length() == 0) {
                                mMessageText.setText(R.string.unknown_party);
                            } else {
                                mMessageText.setText(label);
                            }
                        }
                        // The only place the flag is raised; the verify button is not shown on
                        // this branch.
                        mPartyVerified = true;
                        mMessageText.setVisibility(View.VISIBLE);
                    } else {
                        // Starts from the cache's own mismatch flag, which the account setting
                        // below may clear for MITM calls.
                        boolean cacheMismatch = audio.zrtp.cache != null && audio.zrtp.cache.mismatch;
                        if (cacheMismatch && audio.zrtp.mitm) {
                            String accountId = callEvent.getAccountId();
                            if(accountId != null) {
                                Xml xmlAccount = Instance.Registration.getAccount(accountId);
                                if( xmlAccount != null ) {
                                    String displayCacheMismatch = xmlAccount.getChildValue("displayCacheMismatchInMitm");
                                    // Only a present value other than "1" suppresses the warning;
                                    // a missing account, missing setting or "1" keeps it. For
                                    // example "0" clears cacheMismatch, so the please-compare
                                    // prompt is shown instead.
                                    if((displayCacheMismatch != null) && !displayCacheMismatch.equals("1")) {
                                        cacheMismatch = false;    // the account setting suppresses the mismatch in MITM
                                    }
                                }
                            }
                        }
                        if (cacheMismatch) {
                            // hideZrtpViews restores the colour.
                            mMessageText.setTextColor(Color.RED);
                            mMessageText.setText(R.string.cache_mismatch);
                        } else {
                            mMessageText.setText(R.string.please_compare);
                        }
                        // Both the mismatch and compare texts come with the verify button, so the
                        // user can confirm after comparing codes.
                        mVerifiedButton.setVisibility(View.VISIBLE);
                    }
                    // Runs after both the verified and unverified sub-branches, so the tinted
                    // background and texts appear either way.
                    setZrtpTextsVisible();
                }
            }
        }
    }

    /**
     * Returns every ZRTP view to its hidden default so the next showZrtpGui starts clean; the
     * caller id text is only hidden, not cleared.
     */
    public void hideZrtpViews() {
        setBackgroundColor(Color.TRANSPARENT);
        mDismissButton.setVisibility(View.GONE);
        mTrustButton.setVisibility(View.GONE);
        mDistrustButton.setVisibility(View.GONE);
        mVerifiedButton.setVisibility(View.GONE);
        mMessageTitle.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);
        // Clearing matters because the verified branch may make mMessageText visible without
        // writing to it.
        mMessageText.setText(null);
        // The title is never recoloured, so it holds the default colour.
        mMessageText.setTextColor(mMessageTitle.getTextColors());
        mMessageCallerId.setVisibility(View.GONE);
    }
}
