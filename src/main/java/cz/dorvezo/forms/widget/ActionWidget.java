package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;

/**
 * The plain row of a form: the title and the optional description; pressing it runs the row's
 * action. A row with no title shows nothing.
 */
public class ActionWidget extends Widget {
    private static final Log LOG = Widget.createLog(ActionWidget.class);

    public ActionWidget(@Nullable Json.Dict source) {
        super(LOG, source);
    }

    @Nullable
    @Override
    protected View createView(@NonNull Activity activity) {
        if (mTitle == null)
            return null;
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        final TextView title = (TextView) createTitleView(activity);
        title.setText(mTitle);
        row.addView(title);
        if (mDescription != null) {
            final TextView description = (TextView) createDescriptionView(activity);
            description.setText(mDescription);
            row.addView(description);
        }
        return row;
    }
}
