/*
 * Builds a dialog that cannot be cancelled and shows an agreement with agree and disagree buttons,
 * which call onAgreed or onDisagreed. Subclasses supply those two methods and may replace the view
 * or the title.
 */
package cz.dorvezo.content;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * A licence agreement the user agrees to or declines.
 */
public abstract class EulaDialogBase extends DialogFragment {

    /**
     * @return The agreement's view: by default the text of the push service agreement.
     */
    @NonNull
    protected View getEulaView() {
        final TextView text = new TextView(getActivity());
        text.setText(R.string.eula_text);
        final int padding = Units.dp(16);
        text.setPadding(padding, padding, padding, padding);
        final ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(text);
        return scroll;
    }

    /**
     * @return The title's string resource, or 0 for none.
     */
    @StringRes
    protected int getTitle() {
        return R.string.eula_title;
    }

    protected abstract void onAgreed();

    protected abstract void onDisagreed();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(getEulaView())
                .setPositiveButton(R.string.agree, (dialog, which) -> onAgreed())
                .setNegativeButton(R.string.disagree, (dialog, which) -> onDisagreed());
        // getTitle is called twice, so an override should return the same value each time; 0
        // leaves the dialog without a title.
        if (getTitle() != 0)
            builder.setTitle(getTitle());
        // Set on the fragment, because a DialogFragment passes its cancelable flag on to its
        // dialog; with it, back presses and outside taps cannot dismiss the dialog, so only a
        // button closes it.
        setCancelable(false);
        return builder.create();
    }
}
