/*
 * Shows a dialog in which the user types a transaction number and restores add-ons through
 * RestoreAddon. onCreateDialog builds the dialog around getRestoreView, which keeps references to
 * the progress bar, text field and input container. Once the dialog is shown, the positive button
 * gets its own click listener that runs restoreAddon. restoreAddon checks the input length, sends
 * the number and reads the XML reply, while showProgress swaps the input area for the progress bar
 * during the request. A successful reply enables the listed add-on ids and closes the dialog.
 */
package cz.dorvezo.forms.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.R;
import cz.dorvezo.restore.RestoreAddon;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RestorePayPalDialog extends DialogFragment {

    private EditText mTransactionNumberView;
    private View mRestoreContainerView;
    private ProgressBar mProgressBar;
    private RestoreAddon mRestoreAddon;
    private Button mPositiveButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lbl_restore_addon);
        builder.setView(getRestoreView());

        // Back presses and outside taps do not close the dialog, so it closes only through Cancel
        // or the cancel call after a successful restore.
        setCancelable(false);
        // A null listener is passed here and the real one is attached once the dialog is shown,
        // because a builder listener lets the dialog dismiss itself on every click, even when the
        // input is rejected.
        builder.setPositiveButton(R.string.lbl_restore, null);
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();

        // The button can be fetched only after the dialog is shown, and mPositiveButton must be
        // set here before showProgress uses it.
        dialog.setOnShowListener( di -> handlePositveButton(di) );

        return dialog;
    }

    protected View getRestoreView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.paypal_transaction_id, null);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mTransactionNumberView = (EditText) view.findViewById(R.id.transaction_number);
        mRestoreContainerView = view.findViewById(R.id.restore_container);

        return view;
    }

    private void handlePositveButton(DialogInterface dialogInterface) {
        mPositiveButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        mPositiveButton.setOnClickListener(view -> restoreAddon(dialogInterface));
    }

    private void restoreAddon(DialogInterface dialogInterface) {
        Context context = getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTransactionNumberView.getWindowToken(), 0);
        int num_chars = mTransactionNumberView.getText().length();
        // An empty field and a wrong length get separate messages, and neither sends a request;
        // for example, 16 characters shows the second toast.
        if (num_chars == 0) {
            Toast.makeText(context, R.string.enter_paypal_id, Toast.LENGTH_LONG).show();
        }
        else if (num_chars != 17) {
            Toast.makeText(context, R.string.paypal_id_17, Toast.LENGTH_LONG).show();
        }
        else {
            mRestoreAddon = new RestoreAddon();
            showProgress(true);
            mRestoreAddon.restore(mTransactionNumberView.getText().toString(), response -> {
                if(response == null) {
                    Toast.makeText(context, R.string.network_communication_error, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
                else {
                    // parse response
                    Xml reply = Xml.parse(response);
                    // The -1 stays if the error element is missing or not a number, because the
                    // exception is swallowed. Any negative value counts as an unparseable reply, 0
                    // means success and a positive code shows the server message.
                    int error = -1;
                    try {
                        String val = reply.getChildValue("error");
                        error = Integer.valueOf(val);
                    }
                    catch(Exception ex) {}
                    if(error < 0) {
                        Toast.makeText(context, R.string.cannot_parse_reply, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                    else if(error != 0) {
                        String message = reply.getChildValue("message");
                        if(message == null) {
                            // If the message is missing, the unknown-error text is used instead.
                            // The result is the R.string.error label, a colon and the message.
                            message = getResources().getString(R.string.unknown_error);
                        }
                        message = getResources().getString(R.string.error) + ": " + message;
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                    else {
                        // do the addons
                        Xml addons = reply.getChild("addons");
                        if(addons == null) {
                            Toast.makeText(context, R.string.cannot_parse_reply, Toast.LENGTH_LONG).show();
                            showProgress(false);
                        }
                        else {
                            Xml[] items = addons.getChildren();
                            List<String> idlist = new ArrayList<>();
                            // Only children named addon that have an id attribute are collected.
                            // An empty list still reaches enableAddonsInList and is reported as
                            // restored.
                            for (Xml item : items) {
                                if(item != null) {
                                    String name = item.getName();
                                    if(name != null && name.equals("addon")) {
                                        String id = item.getAttribute("id");
                                        if(id != null) {
                                            idlist.add(id);
                                        }
                                    }
                                }
                            }
                            Util.enableAddonsInList(idlist);
                            Toast.makeText(context, R.string.addons_restored, Toast.LENGTH_LONG).show();

                            // The field is cleared and the input views are restored before cancel
                            // closes the dialog.
                            mTransactionNumberView.getText().clear();
                            showProgress(false);
                            dialogInterface.cancel();
                        }
                    }
                }
            });
        }
    }

    private void showProgress(boolean showProgress) {
        // While true, the container and Restore button are hidden, so no second request can start
        // until the current one reports back.
        mRestoreContainerView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        mPositiveButton.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }
}
