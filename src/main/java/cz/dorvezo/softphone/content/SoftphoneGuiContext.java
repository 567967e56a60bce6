package cz.dorvezo.softphone.content;

import android.support.annotation.NonNull;

import cz.dorvezo.content.GuiContext;

/**
 * The softphone's GUI settings.
 */
public class SoftphoneGuiContext extends GuiContext {

    public final Key<Boolean> pushNotificationsEnabled = new Key<>("pushNotificationsEnabled", true);
    /** Finished calls are written to the system call log too. */
    public final Key<Boolean> writeToNativeHistory = new Key<>("writeToNativeHistory", false);
    /** The registration notification stays up even when no account keeps the device awake. */
    public final Key<Boolean> usePersistentNotifcation = new Key<>("usePersistentNotifcation", true);
    /** 0: basic call control, 1: full call control, 2: full call control without transfer. */
    public final Key<Integer> isBusiness = new Key<>("isBusiness", 0);
    /** The dial actions (DialAction names) run on a contact number's gestures. */
    public final Key<String> dialActionOnTap = new Key<>("dialActionOnTap", "AutoCall");
    /**
     * Defaults: a tap runs AutoCall, a double tap VideoCall, and a long press ShowOptions.
     */
    public final Key<String> dialActionOnDoubleTap = new Key<>("dialActionOnDoubleTap", "VideoCall");
    public final Key<String> dialActionOnLongPress = new Key<>("dialActionOnLongPress", "ShowOptions");

    /** The address the web tab opens; "" for none. */
    public final Key<String> tabUrl = new Key<>("tabUrl", "");

    @NonNull
    public static SoftphoneGuiContext instance() {
        // This works only while the app's GuiContext instance is this subclass; any other instance
        // throws ClassCastException.
        return (SoftphoneGuiContext) GuiContext.instance();
    }
}
