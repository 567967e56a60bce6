/*
 * Holds the fixed details of the other side of an event (address, name, contact label and contact
 * id) and copies them into a StreamParty, the changeable form that streams use.
 */
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The other side of an event.
 */
public class RemoteUser {

    @NonNull
    private final String mTransportUri;
    @NonNull
    private final String mDisplayName;
    @Nullable
    private final String mContactLabel;
    @Nullable
    private final ContactId mContactId;

    public RemoteUser(@NonNull String transportUri, @Nullable String displayName,
                      @Nullable String contactLabel, @Nullable ContactId contactId) {
        mTransportUri = transportUri;
        // A null name becomes "", so getDisplayName never returns null; toStreamParty passes that
        // "" on, and StreamParty.match treats an empty name as missing and may fill in the
        // contact's name.
        mDisplayName = displayName == null ? "" : displayName;
        mContactLabel = contactLabel;
        mContactId = contactId;
    }

    /**
     * @return The address calls and messages go to.
     */
    @NonNull
    public String getTransportUri() {
        return mTransportUri;
    }

    /**
     * @return The name, or "" when none is known.
     */
    @NonNull
    public String getDisplayName() {
        return mDisplayName;
    }

    @Nullable
    public String getContactLabel() {
        return mContactLabel;
    }

    @Nullable
    public ContactId getContactId() {
        return mContactId;
    }

    @NonNull
    public StreamParty toStreamParty() {
        final StreamParty party = new StreamParty(mTransportUri);
        party.displayName = mDisplayName;
        party.contactLabel = mContactLabel;
        party.contactId = mContactId;
        return party;
    }
}
