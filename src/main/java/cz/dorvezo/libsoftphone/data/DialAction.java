package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * How a number is dialled.
 */
public enum DialAction {
    AutoCall("Automatic"),
    VoiceCall("Voice call"),
    VideoCall("Video call"),
    GsmCall("Mobile call"),
    WebCallback("Web callback"),
    CallThrough("Call-through"),
    Text("Message"),
    ShowOptions("Show options");

    /**
     * The label is the text shown to the user, not the name fromString matches.
     */
    @NonNull
    private final String mLabel;

    DialAction(@NonNull String label) {
        mLabel = label;
    }

    @NonNull
    public String getLabel() {
        return mLabel;
    }

    /**
     * @return The action of the name, as toString() gives it, or null for an unknown name.
     */
    @Nullable
    public static DialAction fromString(@Nullable String name) {
        // Matches the constant's name, such as "VoiceCall", not its label; the match is
        // case-sensitive, and a null name matches nothing.
        for (DialAction action : values()) {
            if (action.name().equals(name))
                return action;
        }
        return null;
    }
}
