/*
 * Declares one callback that takes an event and its call state, matching the dispatching
 * doNotification.
 */
package cz.dorvezo.softphone.app;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.Event;

public interface NotificationListener {
    public void doNotification(@NonNull Event event, @NonNull Call.State state);
}
