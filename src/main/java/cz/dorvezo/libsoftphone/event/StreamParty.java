package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

/**
 * A party of a stream: the address and what is known of the contact behind it.
 */
public class StreamParty {

    /** The address messages and calls go to. */
    @Nullable
    public String currentTransportUri;
    /** The address without scheme and host, as contacts hold it. */
    @Nullable
    public String genericUri;
    @Nullable
    public String displayName;
    @Nullable
    public String contactLabel;
    @Nullable
    public ContactId contactId;

    public StreamParty() {
    }

    public StreamParty(@Nullable String transportUri) {
        currentTransportUri = transportUri;
    }

    /**
     * Resolves the party against the contacts: fills the generic address and, for a known
     * number, the contact's id and name.
     *
     * @param accountId The account the party is reached through, or null for the default one
     */
    public void match(@Nullable String accountId) {
        // Without an address there is nothing to look up, and the party stays as it is.
        if (currentTransportUri == null)
            return;
        genericUri = toGenericUri(currentTransportUri);
        final ContactId found = Instance.Contacts.find(genericUri);
        if (found != null) {
            // A contact found replaces any earlier id; when none is found, the earlier id is kept.
            contactId = found;
            final Json.Dict contact = Instance.Contacts.get(found);
            final Json name = contact == null ? null : contact.get("displayName");
            // A name already set is kept; the contact's name fills only a null or empty one.
            if (name != null && (displayName == null || displayName.isEmpty()))
                displayName = name.asString();
        }
    }

    @NonNull
    public RemoteUser toRemoteUser() {
        // A null address becomes "", since RemoteUser needs a non-null one.
        return new RemoteUser(currentTransportUri == null ? "" : currentTransportUri, displayName,
                              contactLabel, contactId);
    }

    /**
     * @return The user part of a SIP address ("sip:123@host" gives "123"), or the address.
     */
    @NonNull
    public static String toGenericUri(@NonNull String uri) {
        // Only the first scheme is removed: "tel:+123" gives "+123", "sips:100@host" gives "100".
        String generic = uri.replaceFirst("^(sips?|tel):", "");
        final int at = generic.indexOf('@');
        return at < 0 ? generic : generic.substring(0, at);
    }
}
