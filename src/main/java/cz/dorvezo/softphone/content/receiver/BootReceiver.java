package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

/**
 * A receiver used to start the softphone after the device has booted, if
 * starting on boot is enabled in the preferences.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Preference file and key are public so the settings screen writes the same flag this receiver
	 * reads.
	 */
	private static final Log LOG = new Log(BootReceiver.class);
	public static final String BOOT_RECEIVER_PREFERENCES = "BOOT_RECEIVER_PREFERENCES";
	public static final String REBOOT_START = "rebootStart";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent) {
		// Any action other than boot-completed is logged and dropped.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			LOG.error("Received wrong intent: %s", intent);
			return;
		}

		// Start on boot stays off until the preference is written; the missing key defaults to
		// false.
		boolean enabled = context.getSharedPreferences(BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(REBOOT_START, false);
		if (enabled) {
			Application.start();
		}
	}
}
