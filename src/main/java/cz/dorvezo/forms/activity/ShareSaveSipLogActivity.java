/*
 * Lets the user either upload or save to a file the full text of the last SipLogActivity; the
 * "action_state" extra picks which input dialog opens. Sending prepends the typed description and
 * hands the body to ShareLogTask, which shows a progress dialog, POSTs it on a worker thread and
 * then shows a success or failure dialog. Saving writes the text to the typed path on the main
 * thread and shows a done or error dialog. Each result dialog finishes the activity when
 * dismissed, and cancelling either input dialog finishes it too.
 */
package cz.dorvezo.forms.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareSaveSipLogActivity extends cz.dorvezo.app.Activity {
	private static final Log LOG = new Log(ShareSaveSipLogActivity.class);

	public static String SIP_LOG_URL = "https://siplog.example/SIPLog/upload.php";

	@NonNull
	private String getFullText() {
		return getLast(SipLogActivity.class).getFullText();
	}

	@Override
	@MainThread
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only ACTION_SEND and ACTION_SAVE open a dialog. Any other value, including a missing
		// extra, leaves an empty activity open.
		if (getIntent().getIntExtra("action_state", 0) == SipLogActivity.ACTION_SEND) {
			showDialog(SEND_DIALOG);
		} else if (getIntent().getIntExtra("action_state", 0) == SipLogActivity.ACTION_SAVE) {
			showDialog(SAVE_DIALOG);
		}
	}

	/**
	 * Created in onPreExecute; onStop dismisses it if it is still showing, so it is not left
	 * attached to a stopped activity.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onStop() {
		super.onStop();
		if ((mDialog != null) && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * The body is the description, a newline, a dashed separator line, a newline, then the log.
	 * For example, "no audio" gives "no audio\n---…---\n<log>". The upload is asynchronous, and
	 * its outcome is shown from onPostExecute.
	 */
	public void postSipLog(@NonNull String description) {
		final ShareLogTask cs = new ShareLogTask();
		cs.execute(description + "\n------------------------------------------------------------\n" + getFullText());
	}

	/**
	 * These ids are passed to showDialog and matched in onCreateDialog, so each must stay
	 * distinct.
	 */
	private static final int SEND_DIALOG = 1;
	private static final int SAVE_DIALOG = 2;
	private static final int POST_OK_DIALOG = 3;
	private static final int POST_ERROR_DIALOG = 4;
	private static final int SAVE_DONE_DIALOG = 7;
	private static final int SAVE_ERROR_DIALOG = 8;

	public class SendLogListener implements DialogInterface.OnClickListener {

		/**
		 * Used as the dialog's view, so onClick reads whatever the user typed into this same
		 * field.
		 */
		public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

		SendLogListener() {
		}

		@MainThread
		public void onClick(@NonNull DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			postSipLog(edit.getText().toString());
		}

	}

	/**
	 * SaveListener assigns this before showing the done or error dialog, and onCreateDialog
	 * formats it into the message.
	 */
	private String mFilename;

	public class SaveListener implements DialogInterface.OnClickListener {
		public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

		SaveListener() {
			// Pre-fills "sip.txt" in the external storage root; the user may edit the path.
			edit.setText(new File(Environment.getExternalStorageDirectory(), "sip.txt").getPath());
		}

		@MainThread
		public void onClick(@NonNull DialogInterface dialog, int whichButton) {
			// Stored before the write so the error dialog can also name the path that failed.
			mFilename = edit.getText().toString();
			try {
				File f = new File(mFilename);
				FileOutputStream output = new FileOutputStream(f);
				try {
					// The text is encoded as UTF-8, and the finally block closes the stream even
					// when write throws.
					output.write(getFullText().getBytes("UTF-8"));
				} finally {
					if (output != null)
						output.close();
				}
				showDialog(SAVE_DONE_DIALOG);
			} catch (Exception e) {
				e.printStackTrace();
				showDialog(SAVE_ERROR_DIALOG);
			}
		}

	}

	@Override
	@MainThread
	protected Dialog onCreateDialog(int id) {
		// Input dialogs are built with a fresh listener, so each one owns its EditText. Result
		// messages are formatted with mFilename at the moment the dialog is built.
		switch (id) {
			case SEND_DIALOG: {
				SendLogListener listener = new SendLogListener();
				return new AlertDialog.Builder(this)
						.setTitle(R.string.description)
						.setMessage(R.string.please_enter_description)
						.setPositiveButton(getResources().getString(R.string.send), listener)
						.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> finish())
						.setView(listener.edit)
						.setOnCancelListener(dialog -> finish())
						.create();
			}
			case SAVE_DIALOG: {
				SaveListener listener = new SaveListener();
				return new AlertDialog.Builder(this)
						.setTitle(R.string.save)
						.setMessage(R.string.please_enter_filename)
						.setPositiveButton(getResources().getString(R.string.save), listener)
						.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> finish())
						.setView(listener.edit)
						.setOnCancelListener(dialog -> finish())
						.create();
			}

			// finish runs on any dismissal, whether by OK or otherwise.
			case POST_OK_DIALOG:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.post_log_success_title)
						.setMessage(R.string.post_log_success)
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(dialog -> finish())
						.create();
			case POST_ERROR_DIALOG:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.post_log_failed_title)
						.setMessage(R.string.post_log_failed)
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(dialog -> finish())
						.create();

			case SAVE_DONE_DIALOG: {
				return new AlertDialog.Builder(this)
						.setTitle(R.string.saved)
						.setMessage(String.format(getString(R.string.save_log_done), mFilename))
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(dialog -> finish())
						.create();
			}
			case SAVE_ERROR_DIALOG: {
				return new AlertDialog.Builder(this)
						.setTitle(R.string.error)
						.setMessage(String.format(getString(R.string.save_log_error), mFilename))
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(dialog -> finish())
						.create();
			}
		}

		// Ids not handled above fall back to the framework.
		return super.onCreateDialog(id);
	}

	private class ShareLogTask extends AsyncTask<String, Void, Boolean> {
		private String userAgent;

		@Override
		@MainThread
		protected void onPreExecute() {
			// Read on the main thread and kept in a field for doInBackground to use.
			userAgent = GuiContext.instance().userAgent.get();
			mDialog = new ProgressDialog(ShareSaveSipLogActivity.this);
			mDialog.setMessage(getString(R.string.post_log_sending));
			mDialog.setIndeterminate(true);
			// Not cancelable, so only onPostExecute or onStop dismisses it.
			mDialog.setCancelable(false);
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		@MainThread
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onStop may already have dismissed it.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// result is true only when the server answered with status 200.
			showDialog(result ? POST_OK_DIALOG : POST_ERROR_DIALOG);
		}

		@WorkerThread
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				URL url = new URL(SIP_LOG_URL);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "text/plain");
					urlConnection.setRequestProperty("User-Agent", userAgent);
					urlConnection.setDoOutput(true);
					urlConnection.setInstanceFollowRedirects(true);

					// postSipLog always passes exactly one argument, the combined body.
					byte[] message = params[0].getBytes();
					// Fixes Content-Length to the byte count, so a 1200-byte body is sent with
					// Content-Length 1200 and without chunking.
					urlConnection.setFixedLengthStreamingMode(message.length);
					urlConnection.getOutputStream().write(message);
					// Waits for the server's reply. Any status other than 200, including other 2xx
					// codes, counts as failure.
					int responseCode = urlConnection.getResponseCode();

					LOG.info("Post result: %d", responseCode);

					return (responseCode == HttpURLConnection.HTTP_OK);
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			} catch (Exception e) {
				// Network and I/O exceptions end as false, which shows the failure dialog.
				e.printStackTrace();
				return false;
			}
		}

	}

}
