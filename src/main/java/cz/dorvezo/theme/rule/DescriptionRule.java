/*
 * Theme rule that sets any view's content description to the string the inherited get() returns,
 * whatever the view type.
 */
package cz.dorvezo.theme.rule;

import android.support.annotation.NonNull;
import android.view.View;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.loader.StringLoader;

public class DescriptionRule extends StringLoader implements Rule {
    public DescriptionRule(@NonNull Json value) {
        super(value);
    }

    @Override
    public void apply(@NonNull View view) {
        view.setContentDescription(get());
    }
}
