/*
 * Top area of the call screen, holding the user photo, call info and the call-action bar. Most
 * methods forward to CallInfoView or CallActionsView. Two heights are computed once in the
 * constructor: a compact one built from dimensions and a large one based on screen height.
 * adjustViewHeight either applies a size at once or animates from large to compact. The shared
 * mAnimationListener behaves according to mListenerType: when the photo resize starts, the actions
 * bar starts fading in, and when that fade starts, the bar becomes visible.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.util.Units;

import java.util.Set;

public class TopView extends FrameLayout {

    /**
     * OutgoingNoTransition sets the compact size and IncomingNoTransition the large one.
     * PerformTransition animates from large to compact.
     */
    public enum TransitionType{
        OutgoingNoTransition, IncomingNoTransition, PerformTransition
    }
    public enum AnimationListenerType {
        CallActions, CallInfo, PhotoView
    }

    /**
     * Item ids passed to addMenuItem, so a menu click listener can tell which camera choice was
     * made.
     */
    public static final int MENU_NO_VIDEO = 0;
    public static final int MENU_FRONT_CAMERA = 1;
    public static final int MENU_REAR_CAMERA = 2;
    public static final int MENU_STOP_VIDEO = 3;
    /**
     * Applied to mTopControlLayout each time its background color is changed.
     */
    public static final int CALL_ACTION_ALPHA = 204;

    private CallInfoView mCallInfoView;
    private CallActionsView mCallActionsView;
    private RelativeLayout mTopControlLayout;

    private ImageView mUserPhotoView;
    /**
     * Compact and large heights in pixels, fixed once the constructor has run.
     */
    private int mViewHeight, mViewHeightLarge;
    private int mCallInfoHeight;
    private Resources mRes;


    /**
     * Starts as CallInfo; animateCallActionsView switches it to CallActions.
     */
    AnimationListenerType mListenerType = AnimationListenerType.CallInfo;

    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // CallInfo: the photo resize started, so the actions bar fade begins. CallActions: the
            // fade itself started, so the bar is made visible.
            if(mListenerType == AnimationListenerType.CallInfo)
                animateCallActionsView();
            else if( mListenerType == AnimationListenerType.CallActions)
                mCallActionsView.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public CallInfoView getCallInfoView() {
        return mCallInfoView;
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.top_view, this);

        mUserPhotoView = (ImageView) findViewById(R.id.user_photo);
        mCallActionsView = (CallActionsView) findViewById(R.id.call_actions);
        mCallInfoView = (CallInfoView) findViewById(R.id.callInfo);
        mTopControlLayout = (RelativeLayout) findViewById(R.id.topControlLayout);
        mRes = getResources();
        // Compact height is two margins plus one action row plus the info block; margins of 8, a
        // row of 48 and info of 80 give 144 px.
        mViewHeight = mRes.getDimensionPixelOffset(R.dimen.call_action_margin) * 2 + mRes.getDimensionPixelOffset(R.dimen.call_action_item_height) + mRes.getDimensionPixelSize(R.dimen.call_info_height);
        mCallInfoHeight = mRes.getDimensionPixelSize(R.dimen.call_info_height);

        final int statusBarHeight = Utils.getStatusBarHeight(getResources());

        // Large height is the screen height less 290 dp (through Units.dp) and the status bar. If
        // dp(290) returns 870, then 1920 − 870 − 72 gives 978 px.
        mViewHeightLarge = mRes.getDisplayMetrics().heightPixels - Units.dp(290.0f) - statusBarHeight;
    }


    public void adjustViewHeight(TransitionType transitionType) {
        switch (transitionType) {
            case OutgoingNoTransition:
                // The photo and info block take the compact sizes and the actions bar is shown
                // right away.
                mUserPhotoView.getLayoutParams().height = mViewHeight;
                mCallInfoView.getLayoutParams().height = mCallInfoHeight;
                mCallActionsView.setVisibility(VISIBLE);
                break;
            case IncomingNoTransition:
                mCallActionsView.setVisibility(GONE);
                mCallInfoView.getLayoutParams().height = mViewHeightLarge;
                mUserPhotoView.getLayoutParams().height = mViewHeightLarge;
                break;
            case PerformTransition:
                // Only the photo animation carries the listener; its start triggers the actions
                // fade. The info block shrinks to mCallInfoHeight without one.
                ResizeViewAnimation resizeViewAnimation = new ResizeViewAnimation(mUserPhotoView, mViewHeightLarge, mViewHeight);
                resizeViewAnimation.setAnimationListener(mAnimationListener);
                mUserPhotoView.startAnimation(resizeViewAnimation);
                ResizeViewAnimation callInfoResizeAnimation = new ResizeViewAnimation(mCallInfoView, mViewHeightLarge, mCallInfoHeight);
                mCallInfoView.startAnimation(callInfoResizeAnimation);
                break;
        }

    }


    /**
     * Rebuilds the menu from scratch: the no-video item is always present, then front and rear
     * only for cameras in the set. An empty set leaves only no-video.
     */
    public void adjustMenu(@NonNull Set<CameraInfo.Position> cameras)
    {
        mCallActionsView.clearMenu();
        mCallActionsView.addMenuItem(MENU_NO_VIDEO, mRes.getString(R.string.lbl_no_camera),
                AndroidUtil.getDrawable(R.drawable.ic_videocam_off_black_24dp));
        if(cameras.contains(CameraInfo.Position.Front))
        {
            mCallActionsView.addMenuItem(MENU_FRONT_CAMERA, mRes.getString(R.string.lbl_front_camera),
                    AndroidUtil.getDrawable(R.drawable.ic_camera_front_black_24dp));
        }
        if(cameras.contains(CameraInfo.Position.Back))
        {
            mCallActionsView.addMenuItem(MENU_REAR_CAMERA, mRes.getString(R.string.lbl_rear_camera),
                    AndroidUtil.getDrawable(R.drawable.ic_camera_rear_black_24dp));
        }
    }

    public void setViewVisibility(boolean fullScreenToggle) {
        // INVISIBLE keeps each view's space, so the layout does not shift when toggling full
        // screen; the photo stays visible.
        mCallActionsView.setVisibility(fullScreenToggle ? INVISIBLE : VISIBLE);
        mCallInfoView.setVisibility(fullScreenToggle ? INVISIBLE : VISIBLE);
        mTopControlLayout.setVisibility(fullScreenToggle ? INVISIBLE : VISIBLE);
    }

    public void changeMuteState(boolean isActive) {
        mCallActionsView.changeMuteState(isActive);
    }

    public void setCallAudioRouteIcon(AudioRoute route) {
        mCallActionsView.setAudioRouteIcon(route);
    }

    public void updateCallActions(CallStates CallStates){
        mCallActionsView.updateControls(CallStates);
    }

    public void startCallElapsedTime(long baseTime) {
        mCallInfoView.startEventElapsedTime(baseTime);
    }

    public void stopCallElapsedTime() {
        mCallInfoView.stopEventElapsedTime();
    }

    public void setCallUsername(String username) {
        mCallInfoView.setUsername(username);
    }

    public void setCallNumber(String number) {
        mCallInfoView.setUserNumber(number);
    }

    public void setUserImageBitmap(Bitmap bitmap) {
        mUserPhotoView.setImageBitmap(bitmap);
    }

    public void setTopViewBackgroundColor(int color) {
        mTopControlLayout.setBackgroundColor(color);
        DrawableUtil.setButtonAlpha(mTopControlLayout, CALL_ACTION_ALPHA);
    }

    public void setVideoActionDrawable(Drawable drawable) {
        mCallActionsView.setVideoActionDrawable(drawable);
    }

    public void incomingVideoStarted(boolean isStarted) {
        mCallActionsView.incomingVideoStarted(isStarted);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mCallActionsView.setFragmentManager(fragmentManager);
    }

    public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener onMenuItemClickListener) {
        mCallActionsView.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    public void setOnFullScreenClickListener(CallActionsView.CallActionsListener callActionsListener) {
        mCallActionsView.setCallActionsListener(callActionsListener);
    }

    private void animateCallActionsView() {
        // Switched before the fade starts, so this fade's start makes the bar visible rather than
        // starting another fade.
        mListenerType = AnimationListenerType.CallActions;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(mAnimationListener);
        mCallActionsView.startAnimation(alphaAnimation);
    }

    /**
     * Reads the photo's layout height, so during a resize it returns the in-between value.
     */
    public int getViewHeight() {
        return mUserPhotoView.getLayoutParams().height;
    }

    public void setRecordingBaseTime(long baseTime) {
        mCallInfoView.setRecordingBaseTime(baseTime);
    }

    public void startRecordingTime(long baseTime) {
        mCallInfoView.startRecordingTime(baseTime);
    }

    public void stopRecordingTime(int visibility) {
        mCallInfoView.stopRecordingTime(visibility);
    }

    public void changeHoldState(Call.HoldStates heldState) {
        mCallInfoView.changeHoldState(heldState);
    }

    public void setOnCallInfoClickListener(OnClickListener callHoldListener) {
        mCallInfoView.setOnCallInfoClickListener(callHoldListener);
    }

    public void setConferenceMode(boolean conferenceMode) {
        mCallInfoView.setConferenceMode(conferenceMode);
    }


    /**
     * Animates a view's layout height from fromHeight to toHeight over 500 ms by rewriting its
     * layout params on every frame.
     */
    public class ResizeViewAnimation extends Animation {

        View mView;
        int mToHeight;
        int mFromHeight;

        public ResizeViewAnimation(View v, int fromHeight, int toHeight) {

            setDuration(500);
            mView = v;
            mFromHeight = fromHeight;
            mToHeight = toHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Linear between the two heights: from 978 to 144 at time 0.5 gives 561, which is
            // truncated to an int below.
            float height =
                    (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            ViewGroup.LayoutParams p = mView.getLayoutParams();
            p.height = (int) height;
            // Changing layout params alone does not trigger a new layout pass; this does.
            mView.requestLayout();
        }
    }
}
