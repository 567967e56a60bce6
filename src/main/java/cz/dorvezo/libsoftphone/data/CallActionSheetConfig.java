package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * What the dial action sheet offers: the ways to reach one party.
 */
public class CallActionSheetConfig {

    /** The party to reach. */
    @NonNull
    public final StreamParty party;
    /** The account to dial from, or null for the default one. */
    @Nullable
    public final String accountId;
    /** The actions offered, in order. */
    @NonNull
    public final DialAction[] actions;

    public CallActionSheetConfig(@NonNull StreamParty party, @Nullable String accountId, @NonNull DialAction... actions) {
        this.party = party;
        this.accountId = accountId;
        this.actions = actions;
    }
}
