package cz.dorvezo.forms.action;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.widget.Widget;

/**
 * What a widget does when it is pressed, described by a JSON dictionary.
 */
public abstract class Action {

    protected Action(@Nullable Json.Dict object) {
    }

    /**
     * Runs the action for the widget that fired it.
     */
    @MainThread
    public abstract void trigger(@NonNull Widget widget);

    /** The JSON keys of an action. */
    public static class Attributes {
        /** The kind of action, such as "pushTest". */
        public static final String TYPE = "type";
    }
}
