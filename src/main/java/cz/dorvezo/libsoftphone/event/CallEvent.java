package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

import org.json.JSONObject;

/**
 * A call of the history.
 */
public class CallEvent extends Event {

    /** Result of a call that was not answered, or is not over. */
    public static final int RESULT_NONE = 0;
    /** Result of a call that was answered; results are bits of a result mask. */
    public static final int RESULT_ANSWERED = 1;
    /** Result of an incoming call nobody answered. */
    public static final int RESULT_MISSED = 2;
    /** Result of a call that was declined. */
    public static final int RESULT_REJECTED = 4;

    /** Values the engine keeps for the call while it runs, such as "codecs". */
    @NonNull
    public final Json.Dict transients;

    /**
     * putTransient writes here, and the public transients field is built from this object.
     */
    @NonNull
    private final JSONObject mTransients = new JSONObject();
    @Nullable
    private final String mAccountName;
    private final int mType;
    /**
     * A new call starts with RESULT_NONE, no established time, zero duration and not recorded.
     */
    private int mResult = RESULT_NONE;
    @Nullable
    private Timestamp mTimeEstablished;
    private long mDuration;
    private boolean mRecorded;

    /**
     * @param type 0 for a call that is not a SIP call, 1 for a SIP call
     */
    public CallEvent(long eventId, @NonNull EventStream stream, @NonNull Timestamp timestamp,
                     int direction, @Nullable String accountId, @Nullable String accountName,
                     int type, @NonNull RemoteUser remoteUser) {
        // A call always has exactly one remote user, so getRemoteUser() never fails for it.
        super(eventId, stream, timestamp, direction, accountId, remoteUser);
        mAccountName = accountName;
        mType = type;
        transients = new Json.Dict(mTransients);
    }

    @Nullable
    public String getAccountName() {
        return mAccountName;
    }

    public int getType() {
        return mType;
    }

    /**
     * @return {@link #RESULT_NONE}, {@link #RESULT_ANSWERED}, {@link #RESULT_MISSED} or {@link #RESULT_REJECTED}
     */
    public int getResult() {
        return mResult;
    }

    /**
     * Stored as given; nothing checks it against the RESULT_ constants.
     */
    public void setResult(int result) {
        mResult = result;
    }

    /**
     * @return When the call was answered, or null if it was not.
     */
    @Nullable
    public Timestamp getTimeEstablished() {
        return mTimeEstablished;
    }

    public void setTimeEstablished(@Nullable Timestamp timeEstablished) {
        mTimeEstablished = timeEstablished;
    }

    /**
     * @return The length of the answered call in seconds.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Stored as given, in seconds; nothing rejects a negative value.
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }

    public boolean isRecorded() {
        return mRecorded;
    }

    public void setRecorded(boolean recorded) {
        mRecorded = recorded;
    }

    /**
     * Sets a transient value of the call.
     */
    public void putTransient(@NonNull String key, @Nullable Object value) {
        // A null value removes the key; a NaN or infinite number makes JSONObject throw, which is
        // rethrown unchecked so callers need no catch.
        try {
            mTransients.put(key, value);
        } catch (org.json.JSONException x) {
            throw new IllegalArgumentException(x);
        }
    }
}
