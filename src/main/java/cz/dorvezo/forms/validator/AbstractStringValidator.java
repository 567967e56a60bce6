package cz.dorvezo.forms.validator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

/**
 * A validator that compares the value with a string: "value" is the string (empty when absent),
 * "caseSensitive" whether case matters (false when absent).
 */
public abstract class AbstractStringValidator {

    @NonNull
    protected final String mValue;
    protected final boolean mCaseSensitive;

    protected AbstractStringValidator(@Nullable Json.Dict source) {
        mValue = Types.getString(source == null ? null : source.get(Attributes.VALUE), "");
        mCaseSensitive = Types.toBool(Types.getString(source == null ? null : source.get(Attributes.CASE_SENSITIVE)), false);
    }

    /**
     * @return true if the value passes.
     */
    public abstract boolean doValidate(@Nullable Object val);

    /** The JSON keys of a string validator. */
    public static class Attributes {
        public static final String TYPE = "type";
        public static final String VALUE = "value";
        public static final String CASE_SENSITIVE = "caseSensitive";
    }
}
