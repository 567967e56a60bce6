/*
 * Renders one labelled row of the call info dialog from call_info_item. Its title, display mode
 * and separator visibility come from CallInfo styled attributes in the declaring XML. In text mode
 * the value is set through setInfoText, in graphic mode through setInfoDrawable.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class CallInfoItem extends RelativeLayout {

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_GRAPHIC = 2;
    private TextView mTitleView;
    private TextView mInfoView;
    private ImageView mInfoGraphicView;
    private int mType;

    public CallInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_info_item, this);
        mTitleView = (TextView) findViewById(R.id.info_title);
        mInfoView = (TextView) findViewById(R.id.info_view);
        mInfoGraphicView = (ImageView) findViewById(R.id.info_graphic);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CallInfo);
        // Defaults to TYPE_TEXT; any value other than TYPE_TEXT or TYPE_GRAPHIC hides both the
        // text and the image.
        mType = typedArray.getInt(R.styleable.CallInfo_infoType, TYPE_TEXT);
        boolean isLast = typedArray.getBoolean(R.styleable.CallInfo_hideSeparator, false);
        if(isLast){
            findViewById(R.id.separator).setVisibility(GONE);
        }

        mTitleView.setText(typedArray.getString(R.styleable.CallInfo_textTitle));
        mInfoGraphicView.setVisibility(mType == TYPE_GRAPHIC ? VISIBLE : GONE);
        mInfoView.setVisibility(mType == TYPE_TEXT ? VISIBLE : GONE);
        // Recycled only after every attribute is read, since the array must not be used
        // afterwards.
        typedArray.recycle();
    }

    /**
     * Also updates the text in graphic mode, where the text view stays hidden.
     */
    public void setInfoText(String text) {
        mInfoView.setText(text);
    }

    public void setInfoDrawable(int drawable){
        mInfoGraphicView.setImageResource(drawable);
    }
}
