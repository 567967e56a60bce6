/*
 * Shows a line of DTMF text over a translucent black strip with a close icon, and stays hidden
 * until text arrives. setText makes the view visible and replaces the text. Tapping the icon
 * notifies the registered listener, then empties the text and hides the view, so the next setText
 * starts from a blank line.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public class DtmfView extends RelativeLayout {
	private TextView mDtmfView;
	private ImageView mDeleteView;
	private OnCrossClickedListener mOnCrossClickedListener;

	public void setOnCrossClickedListener(OnCrossClickedListener _listener) {
		mOnCrossClickedListener = _listener;
	}

	public DtmfView(Context context, AttributeSet attrs) {
		super(context, attrs);

		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.dtmf_view, this);

		mDtmfView = (TextView) findViewById(R.id.calldmtf);
		mDeleteView = (ImageView) findViewById(R.id.dtmf_cross);
		// A null listener is allowed; the tap then only clears the text and hides the view.
		mDeleteView.setOnClickListener(view -> {
			if (mOnCrossClickedListener != null) {
				mOnCrossClickedListener.onCrossClicked();
			}
			mDtmfView.setText("");
			setVisibility(GONE);
		});

		// The icon comes from the src attribute of the ImageButton styleable and falls back to the
		// close drawable. It is tinted white either way, and the TypedArray is recycled once read.
		TypedArray style = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);
		int icon = style.getResourceId(R.styleable.ImageButton_src, R.drawable.ic_close_24dp);
		mDeleteView.setImageDrawable(AndroidUtil.getDrawable(icon));
		DrawableUtil.setDrawableColor(mDeleteView.getDrawable(), AndroidUtil.getColor(R.color.white_color));
		setBackgroundColor(Color.BLACK);
		DrawableUtil.setButtonAlpha(this, 0x40);
		style.recycle();
		setVisibility(GONE);
	}

	public void setText(String _text) {
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
		}

		mDtmfView.setText(_text);
	}

	public interface OnCrossClickedListener {
		void onCrossClicked();
	}
}
