package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A truth value a form depends on, such as "the device has NFC", described by a JSON dictionary.
 */
public abstract class Condition {

    /** Told the condition's value. */
    public interface Listener {
        void onConditionChanged(boolean condition);
    }

    private final List<Listener> mListeners = new ArrayList<>();

    protected Condition(@Nullable Json.Dict source) {
    }

    /**
     * @return The condition's value now.
     */
    protected abstract boolean evaluate();

    /**
     * Hooks the condition to the form item it depends on.
     */
    public abstract void bind(@NonNull Item item);

    /**
     * Adds the listener and tells it the current value.
     */
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
        listener.onConditionChanged(evaluate());
    }

    /**
     * Evaluates the condition again and tells the listeners.
     */
    public void changed() {
        final boolean value = evaluate();
        for (Listener listener : mListeners)
            listener.onConditionChanged(value);
    }

    /** The JSON keys of a condition. */
    public static class Attributes {
        /** The kind of condition, such as "hasNfc". */
        public static final String TYPE = "type";
    }
}
