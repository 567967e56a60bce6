package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * An event of the history: a call or a message, in a stream.
 */
public abstract class Event {

    /** Direction of an event that came to us; directions are bits of a direction mask. */
    public static final int DIRECTION_INCOMING = 1;
    /** Direction of an event that we made. */
    public static final int DIRECTION_OUTGOING = 2;

    private final long mEventId;
    @NonNull
    private final EventStream mStream;
    @NonNull
    private final Timestamp mTimestamp;
    /**
     * Stored as given; nothing checks it against the DIRECTION_ constants.
     */
    private final int mDirection;
    @Nullable
    private final String mAccountId;
    @NonNull
    private final List<RemoteUser> mRemoteUsers;

    protected Event(long eventId, @NonNull EventStream stream, @NonNull Timestamp timestamp,
                    int direction, @Nullable String accountId, @NonNull RemoteUser... remoteUsers) {
        mEventId = eventId;
        mStream = stream;
        mTimestamp = timestamp;
        mDirection = direction;
        mAccountId = accountId;
        // The list is fixed size and backed by the given array, so later writes to that array show
        // here; no users give an empty list.
        mRemoteUsers = Arrays.asList(remoteUsers);
    }

    public long getEventId() {
        return mEventId;
    }

    @NonNull
    public EventStream getStream() {
        return mStream;
    }

    @NonNull
    public String getStreamKey() {
        return mStream.key;
    }

    @NonNull
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    /**
     * @return {@link #DIRECTION_INCOMING} or {@link #DIRECTION_OUTGOING}
     */
    public int getDirection() {
        return mDirection;
    }

    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    public int getRemoteUserCount() {
        return mRemoteUsers.size();
    }

    @NonNull
    public RemoteUser getRemoteUser(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getRemoteUserCount() - 1.
        return mRemoteUsers.get(index);
    }

    /**
     * @return The first remote user.
     */
    @NonNull
    public RemoteUser getRemoteUser() {
        // Throws IndexOutOfBoundsException when the event has no remote users.
        return mRemoteUsers.get(0);
    }
}
