/*
 * Lays out the hangup, mute and camera-switch buttons shown over a full-screen call and sends each
 * tap to one OnClickListener set by the owner. The constructor inflates the layout, styles the
 * three buttons and wires each to its own lambda. Each lambda calls the matching listener method
 * only when a listener is set. The owner changes visibility and icons later through the setters.
 * The camera button starts visible only on devices that report more than one camera.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class FullScreenBottomControls extends RelativeLayout {
	private FloatActionButton mHangupButton;
	private FloatActionButton mMuteButton;
	private FloatActionButton mCameraButton;
	private boolean mCameraButtonDisabled;
	private OnClickListener mOnClickListener;
	/**
	 * Replaces any earlier listener; passing null makes all three buttons do nothing.
	 */
	public void setOnClickListener(OnClickListener _listener) { mOnClickListener = _listener; }

	public interface OnClickListener {
		void onHangupClicked();
		void onMuteClicked();
		void onCameraClicked();
	}

	public FullScreenBottomControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.full_screen_controls, this);

		mHangupButton = (FloatActionButton) findViewById(R.id.hangup_btn);
		mMuteButton = (FloatActionButton) findViewById(R.id.mute_btn);
		mCameraButton = (FloatActionButton) findViewById(R.id.camera_btn);

		// Hangup gets the end-call color with the last flag true. Mute and camera share the
		// control background with false and are dimmed to alpha 0x99 out of 0xFF.
		Drawable icon = AndroidUtil.getDrawable(R.drawable.ic_call_end_48dp);
		DrawableUtil.decoreButton(mHangupButton, icon,
				AndroidUtil.getColor(R.color.end_call_btn_bg_color), true);
		icon = AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp);
		DrawableUtil.decoreButton(mMuteButton, icon,
				AndroidUtil.getColor(R.color.call_control_item_bg), false);
		DrawableUtil.setButtonAlpha(mMuteButton, 0x99);
		icon = AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp);
		DrawableUtil.decoreButton(mCameraButton, icon,
				AndroidUtil.getColor(R.color.call_control_item_bg), false);
		DrawableUtil.setButtonAlpha(mCameraButton, 0x99);

		// The three listener fields are initialized before this body runs, right after super(), so
		// they are non-null here even though they are declared below.
		mHangupButton.setOnClickListener(mHangupClickListener);
		mMuteButton.setOnClickListener(mMuteClickListener);
		mCameraButton.setOnClickListener(mCameraClickListener);

		// camera switch button makes sense only with more than one camera
		setCameraVisible(Camera.getNumberOfCameras() > 1);
	}

	public void setCameraVisible(boolean _visible) {
		mCameraButton.setVisibility(_visible ? VISIBLE : GONE);
	}

	public void setMuteVisible(boolean _visible) {
		mMuteButton.setVisibility(_visible ? VISIBLE : GONE);
	}

	/**
	 * While mCameraButtonDisabled is true this does nothing, so the icon set earlier stays.
	 */
	public void setCameraDrawable(Drawable _icon) {
		if (!mCameraButtonDisabled) {
			mCameraButton.setIconDrawable(_icon);
		}
	}

	public void setMuteDrawable(Drawable _icon) {
		mMuteButton.setIconDrawable(_icon);
	}

	View.OnClickListener mHangupClickListener = view -> {
		if (mOnClickListener != null)
			mOnClickListener.onHangupClicked();
	};

	View.OnClickListener mMuteClickListener = view -> {
		if (mOnClickListener != null) {
			mOnClickListener.onMuteClicked();
		}
	};

	View.OnClickListener mCameraClickListener = view -> {
		if (mOnClickListener != null) {
			mOnClickListener.onCameraClicked();
		}
	};
}
