package cz.dorvezo.forms.validator;

import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

import java.util.Locale;

/**
 * The validator returns <code>true</code> if the given value contains the target string.
 * Unless the validation is case sensitive, upper case and lower case are not differentiated.
 * <p>
 * Also see {@link AbstractStringValidator} that handle the common validation.
 * </p>
 */
public class ContainValidator extends AbstractStringValidator {

    public ContainValidator(@Nullable Json.Dict source) {
        super(source);
    }

    @Override
    public boolean doValidate(@Nullable  Object val) {
        String target = Types.toString(val);
        // A value that converts to null never matches.
        if (target == null) return false;
        if (mCaseSensitive) {
            return target.contains(mValue);
        } else {
            // Both upper- and lower-case forms are compared, using the device's default locale, so
            // results can differ between locales.
            if (target.toUpperCase(Locale.getDefault())
                      .contains(mValue.toUpperCase(Locale.getDefault())) ||
                target.toLowerCase(Locale.getDefault())
                      .contains(mValue.toLowerCase(Locale.getDefault())))
                return true;
            else
                return false;
        }
    }
}
