package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stream of the history: the events with one set of parties.
 */
public class EventStream {

    /** The stream's identity. */
    @NonNull
    public final String key;

    @NonNull
    private final List<StreamParty> mParties = new ArrayList<>();
    @NonNull
    private final Map<String, String> mAttributes = new HashMap<>();
    /**
     * Starts at time 0, so every event counts as unread until setLastSeenNow().
     */
    @NonNull
    private Timestamp mLastSeen = new Timestamp(0);

    public EventStream(@NonNull String key, @NonNull StreamParty... parties) {
        this.key = key;
        // The parties are copied into this stream's own list, so later changes to the caller's
        // array don't reach it.
        for (StreamParty party : parties)
            mParties.add(party);
    }

    /**
     * @return The stream with the key; an empty one when the history has none yet.
     */
    @NonNull
    public static EventStream load(@NonNull String key) {
        return Instance.Events.getStream(key);
    }

    /**
     * @return The stream with this one party, or null when there is none and create is false.
     */
    @Nullable
    public static EventStream getSingle(@NonNull StreamParty party, boolean create) {
        return Instance.Events.getSingle(party, create);
    }

    /**
     * @return The attribute ("notification", "notify", "vibrate", ...), or null when not set.
     */
    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public int getStreamPartyCount() {
        return mParties.size();
    }

    @NonNull
    public StreamParty getStreamParty(int index) {
        return mParties.get(index);
    }

    /**
     * @return When the user last looked at the stream; newer events are unread.
     */
    @NonNull
    public Timestamp getLastSeenTimestamp() {
        return mLastSeen;
    }

    public void setLastSeenNow() {
        // Changes only this object; save() must follow to keep it in the history.
        mLastSeen = Timestamp.now();
    }

    /**
     * Stores the stream's changes in the history.
     */
    public void save() {
        // Without this call, changes such as the last seen time stay in memory only.
        Instance.Events.save(this);
    }
}
