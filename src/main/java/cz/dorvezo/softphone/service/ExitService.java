package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.softphone.app.SoftphoneApplication;

/**
 * This service is purely "sacrificial" - its purpose is to enable operations that are spawned when the user
 * removes the app from the recents stack.
 *<p>
 * In {@link #onTaskRemoved(Intent)} it runs the application terminator, cancels running notifications
 * and then stops itself.
 */
public class ExitService extends Service
{
	public ExitService() {}

	@Nullable
	@Override
	public IBinder onBind(@NonNull Intent intent)
	{
		return null;
	}

	@Override
	public void onTaskRemoved(@NonNull Intent intent)
	{
		// Runs before the notifications are cancelled, so anything the terminator posts is also
		// cleared by the next call.
		Application.terminator.execute();
		SoftphoneApplication.instance().cancelRunningNotifications();
		// Nothing keeps this service alive after cleanup, so it stops itself once the task is
		// gone.
		stopSelf();
	}
}
