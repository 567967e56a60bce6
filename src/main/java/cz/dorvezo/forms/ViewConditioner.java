package cz.dorvezo.forms;

import android.support.annotation.NonNull;
import android.view.View;

import cz.dorvezo.forms.condition.Condition;

/**
 * A view conditioner updates visibility of a {@link View} based on a {@link Condition}
 */
public class ViewConditioner implements Condition.Listener {

    @NonNull
    private View mView;

    public ViewConditioner(@NonNull View view) {
        mView = view;
    }

    @Override
    public void onConditionChanged(boolean condition) {
        // False uses GONE rather than INVISIBLE, so the hidden view also takes up no layout space.
        mView.setVisibility(condition ? View.VISIBLE : View.GONE);
    }
}
