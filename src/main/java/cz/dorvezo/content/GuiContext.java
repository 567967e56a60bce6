package cz.dorvezo.content;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The GUI's settings; the one instance is created with the library context.
 */
public class GuiContext extends Preferences {

    /** Told when a key it registered for changes. */
    public interface OnKeyChanged {
        void onKeyChanged(@NonNull Preferences.Key<?> key);
    }

    /** The SharedPreferences file of the GUI settings. */
    public static final String PREFERENCES = "gui";

    private static GuiContext sInstance;

    /** "push" or "keepAwake": how incoming calls reach the app. */
    public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode", "push");
    public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed", false);
    public final Key<Boolean> eulaShown = new Key<>("eulaShown", false);
    public final Key<Boolean> swipeBetweenTabs = new Key<>("swipeBetweenTabs", true);

    private final Map<Key<?>, List<OnKeyChanged>> mListeners = new HashMap<>();
    private boolean mInitialized;

    public GuiContext() {
        super(PREFERENCES);
        // The latest instance created replaces the stored one. instance() returns null until one
        // exists.
        sInstance = this;
    }

    @NonNull
    public static GuiContext instance() {
        return sInstance;
    }

    /**
     * Called once the library context and the application are set up; from then on key changes
     * are reported to the registered listeners.
     */
    public void onInitialized() {
        // Changes before this call reach no one, even keys that already have listeners.
        mInitialized = true;
    }

    /**
     * Tells the listener when one of the keys changes.
     */
    public void register(@NonNull OnKeyChanged listener, @NonNull Key<?>... keys) {
        for (Key<?> key : keys) {
            List<OnKeyChanged> listeners = mListeners.get(key);
            if (listeners == null)
                mListeners.put(key, listeners = new ArrayList<>());
            // A listener registered twice for a key is told twice. No listener is ever removed
            // here.
            listeners.add(listener);
        }
    }

    @Override
    protected void onKeyChanged(@NonNull Key<?> key) {
        final List<OnKeyChanged> listeners = mListeners.get(key);
        if (mInitialized && listeners != null) {
            // The list is copied so a listener can register others during the call. Listeners
            // added this way are not told about the current change.
            for (OnKeyChanged listener : new ArrayList<>(listeners))
                listener.onKeyChanged(key);
        }
    }
}
