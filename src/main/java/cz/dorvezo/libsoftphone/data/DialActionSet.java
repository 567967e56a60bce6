package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The dial action for each kind of number: key "" for any number, "gsm" for a number that the
 * account dials out to the phone network.
 */
public class DialActionSet {

    private final Map<String, DialAction> mActions = new HashMap<>();

    public void put(@NonNull String key, @NonNull DialAction action) {
        mActions.put(key, action);
    }

    /**
     * @return The action of the key, else the one of "", else AutoCall.
     */
    @NonNull
    public DialAction get(@NonNull String key) {
        // A key that is present wins even over ""; an absent key falls back to "", and with
        // neither the result is AutoCall.
        final DialAction action = mActions.containsKey(key) ? mActions.get(key) : mActions.get("");
        return action == null ? DialAction.AutoCall : action;
    }

    /**
     * @return A set with the named action for every kind of number.
     */
    @NonNull
    public static DialActionSet dialActionSetForDialAction(@Nullable String action) {
        final DialActionSet set = new DialActionSet();
        final DialAction dialAction = DialAction.fromString(action);
        // An unknown or null name leaves the set empty, so every key then gives AutoCall.
        if (dialAction != null)
            set.put("", dialAction);
        return set;
    }

    /**
     * @return The set of the tap's setting (dialActionOnTap).
     */
    @NonNull
    public static DialActionSet dialActionSetForSingleTap() {
        // The setting is read on each call, so a changed setting applies from the next tap.
        return dialActionSetForDialAction(SoftphoneGuiContext.instance().dialActionOnTap.get());
    }

    @NonNull
    public static DialActionSet dialActionSetForDoubleTap() {
        return dialActionSetForDialAction(SoftphoneGuiContext.instance().dialActionOnDoubleTap.get());
    }

    @NonNull
    public static DialActionSet dialActionSetForLongPress() {
        return dialActionSetForDialAction(SoftphoneGuiContext.instance().dialActionOnLongPress.get());
    }
}
