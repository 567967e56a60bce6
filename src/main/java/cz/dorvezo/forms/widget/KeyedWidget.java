package cz.dorvezo.forms.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.validator.AbstractStringValidator;
import cz.dorvezo.util.Types;

/**
 * A widget with a value, stored under its "key"; an optional "validator" decides which values
 * are taken.
 */
public abstract class KeyedWidget extends Widget {

    @Nullable
    private final String mKey;
    @Nullable
    private final AbstractStringValidator mValidator;
    @Nullable
    private Storage mStorage;
    @Nullable
    private Object mValue;

    protected KeyedWidget(@NonNull Log log, @Nullable Json.Dict source) {
        super(log, source);
        mKey = source == null ? null : Types.getString(source.get(Attributes.KEY));
        final Json validator = source == null ? null : source.get(Attributes.VALIDATOR);
        mValidator = validator == null ? null : Activity.createValidator(validator.asDict());
    }

    /**
     * Loads the value stored under the key.
     */
    @CallSuper
    public void load(@NonNull Storage storage) {
        mStorage = storage;
        mValue = mKey == null ? null : storage.get(mKey);
    }

    @Nullable
    public Object getValue() {
        return mValue;
    }

    /**
     * Takes a new value, if the validator passes it, and stores it.
     *
     * @return false if the value was refused
     */
    protected boolean valueChanged(@Nullable Object value) {
        if (mValidator != null && !mValidator.doValidate(value)) {
            mLog.warning("Value %s refused for %s", value, mKey);
            return false;
        }
        mValue = value;
        if (mStorage != null && mKey != null)
            mStorage.put(mKey, value);
        return true;
    }

    /** The JSON keys of a keyed widget. */
    public static class Attributes extends Widget.Attributes {
        public static final String KEY = "key";
        public static final String VALIDATOR = "validator";
    }
}
