package cz.dorvezo.theme.rule;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * A theme rule: changes a view.
 */
public interface Rule {
    /**
     * Changes the given view in place.
     */
    void apply(@NonNull View view);
}
