package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.util.Types;

/**
 * A row of a form, described by a JSON dictionary: "title", "description" and an optional
 * "action" run when the row is pressed.
 */
public abstract class Widget extends Item {

    @Nullable
    protected final String mTitle;
    @Nullable
    protected final String mDescription;
    @Nullable
    private final Action mAction;
    @NonNull
    protected final Log mLog;
    @Nullable
    private View mView;

    protected Widget(@NonNull Log log, @Nullable Json.Dict source) {
        mLog = log;
        mTitle = source == null ? null : Types.getString(source.get(Attributes.TITLE));
        mDescription = source == null ? null : Types.getString(source.get(Attributes.DESCRIPTION));
        final Json action = source == null ? null : source.get(Attributes.ACTION);
        mAction = action == null ? null : Activity.createAction(action.asDict());
    }

    @NonNull
    protected static Log createLog(@NonNull Class<?> cls) {
        return new Log(cls);
    }

    /**
     * @return The row's view, or null for a widget that shows none.
     */
    @Nullable
    protected abstract View createView(@NonNull Activity activity);

    /**
     * @return The row's view, made on the first call; pressing it runs the widget's action,
     * unless the widget handles presses itself.
     */
    @Nullable
    public View getView(@NonNull Activity activity) {
        if (mView == null) {
            mView = createView(activity);
            if (mView != null && mAction != null && !mView.hasOnClickListeners())
                mView.setOnClickListener(view -> mAction.trigger(this));
        }
        return mView;
    }

    protected boolean viewCreated() {
        return mView != null;
    }

    @NonNull
    protected View createTitleView(@NonNull Activity activity) {
        final TextView title = new TextView(activity);
        title.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        title.setPadding(16, 16, 16, 16);
        return title;
    }

    @NonNull
    protected View createDescriptionView(@NonNull Activity activity) {
        final TextView description = new TextView(activity);
        description.setTextAppearance(activity, android.R.style.TextAppearance_Small);
        description.setPadding(16, 0, 16, 16);
        return description;
    }

    @NonNull
    public String getTitle() {
        return mTitle == null ? "" : mTitle;
    }

    /** The JSON keys of a widget. */
    public static class Attributes {
        /** The kind of widget, such as "file". */
        public static final String WIDGET = "widget";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String ACTION = "action";
        public static final String CONDITION = "condition";
    }
}
