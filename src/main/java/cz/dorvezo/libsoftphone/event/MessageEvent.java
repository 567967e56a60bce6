/*
 * Holds one text message of the history: the text, plus the stream, time, direction, account and
 * remote users that the base event keeps.
 */
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A text message of the history.
 */
public class MessageEvent extends Event {

    @NonNull
    private final String mText;

    public MessageEvent(long eventId, @NonNull EventStream stream, @NonNull Timestamp timestamp,
                        int direction, @Nullable String accountId, @NonNull String text,
                        @NonNull RemoteUser... remoteUsers) {
        // The remote users are passed on as given, so a message can name several parties.
        super(eventId, stream, timestamp, direction, accountId, remoteUsers);
        mText = text;
    }

    @NonNull
    public String getText() {
        return mText;
    }
}
