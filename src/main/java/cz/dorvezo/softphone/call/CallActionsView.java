/*
 * A call-screen toolbar of floating buttons (home, mute, speaker, video, full screen) that is
 * inflated from a layout, styled and wired to click handlers in the constructor. Mute and
 * full-screen clicks go to a host-supplied CallActionsListener. Speaker clicks act directly on
 * Instance.Audio, or open a route dialog through the FragmentManager given by setFragmentManager.
 * The host pushes state back through updateControls, changeMuteState and setAudioRouteIcon, which
 * fill the mute and speaker buttons with the shared mColor highlight.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.MenuPopup;

public class CallActionsView extends FrameLayout {

    public enum DrawableType {
        Home, Mute, Speaker, Video
    }

    /**
     * May stay null, so the mute and full-screen handlers check it before calling.
     */
    public CallActionsListener mCallActionsListener;
    private FragmentManager mFragmentManager;
    private FloatActionButton mHomeButton;
    private FloatActionButton mMuteButton;
    private FloatActionButton mSpeakerButton;
    private FloatActionButton mVideoButton;
    private FloatActionButton mFullScreenButton;

    private MenuPopup mMenuPopup;
    /**
     * Fill used to mark mute or speaker as active; 0 clears the fill.
     */
    private int mColor;
    private boolean mVideoButtonEnabled = true;

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public CallActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_actions, this);
        mHomeButton = (FloatActionButton) findViewById(R.id.home_btn);
        mMuteButton = (FloatActionButton) findViewById(R.id.mute_btn);
        mSpeakerButton = (FloatActionButton) findViewById(R.id.speaker_btn);
        mVideoButton = (FloatActionButton) findViewById(R.id.video_btn);
        mFullScreenButton = (FloatActionButton) findViewById(R.id.full_screen_btn);
        CheatSheet.setup(mHomeButton);
        CheatSheet.setup(mMuteButton);
        CheatSheet.setup(mVideoButton);
        CheatSheet.setup(mFullScreenButton);
        CheatSheet.setup(mSpeakerButton);

        mMenuPopup = new MenuPopup(context, R.layout.menu_popup);

        this.mColor = AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg);
        int rippleColor = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);
        // Mute and speaker get a second argument of 1, the same value changeMuteState and
        // setAudioRouteIcon pass when they recolor these two buttons; the other buttons use 0.
        this.mHomeButton.setButtonBackground(0, 0);
        this.mMuteButton.setButtonBackground(0, 1);
        this.mSpeakerButton.setButtonBackground(0, 1);
        this.mVideoButton.setButtonBackground(0, 0);
        this.mFullScreenButton.setButtonBackground(0, 0);
        this.mHomeButton.setBackgroundRippleColor(rippleColor);
        this.mMuteButton.setBackgroundRippleColor(rippleColor, 1);
        this.mSpeakerButton.setBackgroundRippleColor(rippleColor, 1);
        this.mVideoButton.setBackgroundRippleColor(rippleColor);
        this.mFullScreenButton.setBackgroundRippleColor(rippleColor);

        // Each button is sized from its icon's intrinsic dimensions before the icon is set.
        setActionDrawable(mHomeButton, AndroidUtil.getDrawable(R.drawable.ic_home_24dp));
        setActionDrawable(mMuteButton, AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp));
        setActionDrawable(mSpeakerButton, AndroidUtil.getDrawable(R.drawable.ic_volume_up_24dp));
        setActionDrawable(mVideoButton, AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        setActionDrawable(mFullScreenButton, AndroidUtil.getDrawable(R.drawable.ic_fullscreen_48dp));

        this.mMuteButton.setOnClickListener(mMuteClickListener);
        this.mSpeakerButton.setOnClickListener(mSpeakerClickListener);
        this.mVideoButton.setOnClickListener(mVideoClickListener);
        this.mHomeButton.setOnClickListener(mHomeClickListener);
        this.mFullScreenButton.setOnClickListener(mFullScreenClickListener);

        // Two-color top-to-bottom background; a corner radius of 0 keeps the corners square.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{AndroidUtil.getColor(R.color.ca_linear_gradient_top),
                        AndroidUtil.getColor(R.color.ca_linear_gradient_bottom)});
        float radius = 0;
        drawable.setCornerRadius(radius);

        this.setBackground(drawable);
    }

    public void setCallActionsListener(CallActionsListener callActionsListener) {
        this.mCallActionsListener = callActionsListener;
    }

    /**
     * A null state changes nothing. The mute and speaker highlights are refreshed from the library
     * only when those controls are enabled, so a disabled button keeps its last highlight. The
     * video button is hidden (GONE) rather than disabled.
     */
    public void updateControls(CallStates callEnableDisableControls) {
        if (callEnableDisableControls != null) {
            if (callEnableDisableControls.mute) {
                changeMuteState(Instance.Audio.isMuted());
            }
            if (callEnableDisableControls.speaker) {
                setAudioRouteIcon(Instance.Audio.getCallAudioRoute());
            }
            this.mHomeButton.setEnabled(callEnableDisableControls.main);
            this.mMuteButton.setEnabled(callEnableDisableControls.mute);
            this.mSpeakerButton.setEnabled(callEnableDisableControls.speaker);
            this.mVideoButton.setVisibility(callEnableDisableControls.video ? VISIBLE : GONE);
        }
    }

    /**
     * Entries feed the popup shown by the video button; clearMenu empties it so the host can
     * rebuild the list.
     */
    public void addMenuItem(int id, String label, Drawable image) {
        mMenuPopup.addMenu(id, label, image);
    }

    public void clearMenu() {
        mMenuPopup.clearMenu();
    }

    public void setOnMenuItemClickListener(final MenuPopup.OnMenuItemClickListener onMenuItemClickListener) {
        mMenuPopup.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * Speaker gets the mColor highlight; Receiver and any other route leave color at its initial
     * 0, which clears the fill.
     */
    public void setAudioRouteIcon(AudioRoute audioRoute) {
        int color = 0;
        switch (audioRoute) {
            case Speaker:
                color = this.mColor;
                break;
            case Receiver:
                color = 0;
        }
        this.mSpeakerButton.setButtonBackground(color, 1);
    }

    public void setActionDrawable(FloatActionButton actionButton, Drawable drawable) {
        actionButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        actionButton.setIconDrawable(drawable);
    }

    /**
     * Lets the host swap the video icon, resized the same way as in the constructor.
     */
    public void setVideoActionDrawable(Drawable drawable) {
        this.setActionDrawable(mVideoButton, drawable);
    }

    /**
     * The full-screen button is visible only while the flag is true.
     */
    public void incomingVideoStarted(boolean b) {
        this.mFullScreenButton.setVisibility(b ? VISIBLE : GONE);
    }

    public interface CallActionsListener {
        void onMuteClicked();

        void onFullScreenClicked();
    }

    /**
     * Muted fills the button with mColor, unmuted clears it to 0; clicking mute does not call
     * this, the host must.
     */
    public void changeMuteState(boolean isMuted) {
        final int color = isMuted ? this.mColor : 0;
        this.mMuteButton.setButtonBackground(color, 1);
    }

    //region ClickListeners
    // BUTTON CLICK LISTENERS

    View.OnClickListener mSpeakerClickListener = v -> {
        // With three or more routes a dialog lets the user pick one. With exactly two, a click
        // toggles: if the current route is Speaker it becomes Receiver, and any other route
        // becomes Speaker. With one route or none, nothing happens. The icon is not updated here;
        // it changes when the host calls setAudioRouteIcon or updateControls.
        final AudioRoute[] availableCallAudioRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        if (availableCallAudioRoutes.length > 2) {
            new AudioRouteSelectionDialog().show(mFragmentManager, AudioRouteSelectionDialog.class.getSimpleName());
        } else if (availableCallAudioRoutes.length == 2) {
            AudioRoute nextAudioRoute = Instance.Audio.getCallAudioRoute() == AudioRoute.Speaker ? AudioRoute.Receiver : AudioRoute.Speaker;
            Instance.Audio.setCallAudioRoute(nextAudioRoute);
        }
    };

    /**
     * Only reports the click; the listener is expected to change the mute state and call
     * changeMuteState back.
     */
    View.OnClickListener mMuteClickListener = v -> {
        if (mCallActionsListener != null) {
            mCallActionsListener.onMuteClicked();
        }
    };

    View.OnClickListener mVideoClickListener = v -> {
        // The popup is anchored to the video button and lists the items added through addMenuItem.
        mMenuPopup.show(mVideoButton);
    };

    View.OnClickListener mHomeClickListener = v -> {
        Context context = getContext();
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing HomeActivity in the
        // task and brings it to the front instead of stacking a new copy.
        context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    };

    View.OnClickListener mFullScreenClickListener = v -> {
        if (mCallActionsListener != null) {
            mCallActionsListener.onFullScreenClicked();
        }
    };

    //endregion
}
