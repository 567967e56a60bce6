/*
 * Shows a one-button dialog whose title and content come from string resources set through the
 * chained setters before it is shown; the OK button only dismisses it.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class CallTransferDialog extends DialogFragment {

    /**
     * 0 means unset; onCreateView then keeps the layout's own content and the dialog's default
     * title.
     */
    private int mResTitle = 0;
    private int mResContent = 0;

    public CallTransferDialog setTitle(@StringRes int res) {
        mResTitle = res;
        return this;
    }

    public CallTransferDialog setContent(@StringRes int res) {
        mResContent = res;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transfer_call_dialog, container);

        TextView content = (TextView) v.findViewById(R.id.content);
        // Only ids above 0 are applied, so the default 0 leaves the content text from the layout.
        if (mResContent > 0) {
            content.setText(mResContent);
        }

        Button okBtn = (Button) v.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(view -> dismiss());

        // The title is set on the Dialog window from getDialog, not inside the inflated layout.
        if (mResTitle > 0) {
            getDialog().setTitle(mResTitle);
        }

        return v;
    }
}
