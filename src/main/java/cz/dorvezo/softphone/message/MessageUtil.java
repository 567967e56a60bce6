package cz.dorvezo.softphone.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * Texts of messages and their senders.
 */
public class MessageUtil {

    /**
     * @return The name of the event's remote side, or its number when no name is known.
     */
    @NonNull
    public static String getEventAddress(@NonNull Event event) {
        // Only the first remote user names the event.
        final StreamParty party = event.getRemoteUser(0).toStreamParty();
        party.match(event.getAccountId());
        // An empty display name counts as missing. With neither a name nor a URI the result is "",
        // never null.
        return !TextUtils.isEmpty(party.displayName) ? party.displayName
               : party.genericUri != null ? party.genericUri : "";
    }

    /**
     * @return The message's text, after "sender: " when withSender is true.
     */
    @NonNull
    public static CharSequence getMessage(@NonNull MessageEvent event, boolean withSender) {
        return withSender ? getEventAddress(event) + ": " + event.getText() : event.getText();
    }

    /**
     * @return true when there is an account to send messages through.
     */
    public static boolean isEnabled() {
        // A null default account id means no account is set, so messaging is off.
        return Instance.Registration.getDefaultAccountId() != null;
    }
}
