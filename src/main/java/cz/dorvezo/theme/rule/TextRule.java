/*
 * Theme rule that shows the string from the inherited get() as the text of a view.
 */
package cz.dorvezo.theme.rule;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.loader.StringLoader;

public final class TextRule extends StringLoader implements Rule {
    public TextRule(@NonNull Json value) {
        super(value);
    }

    @Override
    public void apply(@NonNull View view) {
        // Views that are not a TextView or a subclass of one are left unchanged, so this rule can
        // be applied to any view without a cast failure.
        if (view instanceof TextView) {
            ((TextView) view).setText(get());
        }
    }
}
