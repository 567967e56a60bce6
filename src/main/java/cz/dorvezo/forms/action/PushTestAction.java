/*
 * Action that, when triggered on the main thread, schedules a test push notification after a delay
 * read from the delay attribute of its JSON configuration.
 */
package cz.dorvezo.forms.action;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.Types;

public class PushTestAction extends Action {

	private int mDelay;

	public PushTestAction(@Nullable Json.Dict object) {
		super(object);
		// A null configuration or a missing delay attribute gives a delay of 0.
		mDelay = Types.getInt(object == null ? null : object.get(Attributes.DELAY), 0);
	}

	@MainThread
	@Override public void trigger(@NonNull Widget widget) {
		// Passes null as the first argument and the stored delay as the second.
		Instance.Notifications.Push.scheduleTest(null, mDelay);
	}

	public static class Attributes extends Action.Attributes {
		/**
		 * Delay before the test push is fired.
		 */
		public static final String DELAY = "delay";
	}
}
