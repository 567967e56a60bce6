/*
 * Inflates the security_lock_info layout into itself and exposes setters for its text and image.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class SecurityLockView extends RelativeLayout {

    private TextView mSecureTextView;
    private ImageView mSecureImageView;

    public SecurityLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.security_lock_info, this);

        mSecureTextView = findViewById(R.id.call_item_secure_text);
        mSecureImageView = findViewById(R.id.call_item_secure_image);
    }

    /**
     * The text is set as given, with no resource lookup.
     */
    public void setSecurityText(String resTxt) {
        mSecureTextView.setText(resTxt);
    }

    /**
     * resId is a drawable resource, applied directly to the image view.
     */
    public void setSecureImage(int resId) {
        mSecureImageView.setImageResource(resId);
    }
}
