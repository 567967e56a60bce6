package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.ViewConditioner;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.action.PushTestAction;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.condition.HasCellularNetworkCondition;
import cz.dorvezo.forms.condition.HasFacebookInitializedCondition;
import cz.dorvezo.forms.condition.HasNfcCondition;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.validator.AbstractStringValidator;
import cz.dorvezo.forms.validator.ContainValidator;
import cz.dorvezo.forms.widget.ActionWidget;
import cz.dorvezo.forms.widget.FileWidget;
import cz.dorvezo.forms.widget.KeyedWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.util.Types;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen that shows the form given as JSON in the "form" extra: {"items": [widget, ...]}.
 * Each widget dictionary names its kind in "widget" ("file"), and may carry a "condition"
 * ({"type": "hasNfc" | "hasCellularNetwork" | "hasFacebookInitialized"}) that shows or hides it,
 * a "validator" ({"type": "contain", "value", "caseSensitive"}) and an "action"
 * ({"type": "pushTest", "delay"}). Values are stored under their keys.
 */
public class Activity extends cz.dorvezo.app.Activity {

    private static final Log LOG = new Log(Activity.class);

    /** The extra with the form's JSON. */
    public static final String EXTRA_FORM = "form";

    private final List<Widget> mWidgets = new ArrayList<>();

    @Nullable
    public static Widget createWidget(@Nullable Json.Dict source) {
        final String type = source == null ? null : Types.getString(source.get(Widget.Attributes.WIDGET));
        if ("file".equals(type))
            return new FileWidget(source);
        // A row that names no kind is the plain one.
        return type == null ? new ActionWidget(source) : null;
    }

    @Nullable
    public static Action createAction(@Nullable Json.Dict source) {
        final String type = source == null ? null : Types.getString(source.get(Action.Attributes.TYPE));
        return "pushTest".equals(type) ? new PushTestAction(source) : null;
    }

    @Nullable
    public static Condition createCondition(@Nullable Json.Dict source) {
        final String type = source == null ? null : Types.getString(source.get(Condition.Attributes.TYPE));
        if ("hasNfc".equals(type))
            return new HasNfcCondition(source);
        if ("hasCellularNetwork".equals(type))
            return new HasCellularNetworkCondition(source);
        if ("hasFacebookInitialized".equals(type))
            return new HasFacebookInitializedCondition(source);
        return null;
    }

    @Nullable
    public static AbstractStringValidator createValidator(@Nullable Json.Dict source) {
        final String type = source == null ? null : Types.getString(source.get(AbstractStringValidator.Attributes.TYPE));
        return "contain".equals(type) ? new ContainValidator(source) : null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String form = getIntent().getStringExtra(EXTRA_FORM);
        final Json json = form == null ? null : Json.parse(form);
        final Json items = json == null || json.asDict() == null ? null : json.asDict().get("items");
        if (items == null)
            return;
        final Storage storage = new Storage(this, "forms");
        final LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (Json item : items.asArray()) {
            final Widget widget = createWidget(item.asDict());
            if (widget == null) {
                LOG.warning("Unknown widget %s", item);
                continue;
            }
            mWidgets.add(widget);
            if (widget instanceof KeyedWidget)
                ((KeyedWidget) widget).load(storage);
            final View view = widget.getView(this);
            if (view == null)
                continue;
            rows.addView(view);
            final Json condition = item.asDict().get(Widget.Attributes.CONDITION);
            final Condition created = condition == null ? null : createCondition(condition.asDict());
            if (created != null) {
                created.bind(widget);
                created.addListener(new ViewConditioner(view));
            }
        }
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        setContentView(scroll);
    }

    /**
     * A picked file is copied into the app's data and given to the form's file widget.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FileWidget.sRequestCode || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        for (Widget widget : mWidgets) {
            if (widget instanceof FileWidget) {
                ((FileWidget) widget).setFileName(copy(data.getData()));
                return;
            }
        }
    }

    @Nullable
    private File copy(@NonNull Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        } catch (RuntimeException x) {
            // keep the name from the address
        }
        final File dir = new File(getFilesDir(), "forms");
        dir.mkdirs();
        final File file = new File(dir, new File(String.valueOf(name)).getName());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return file;
        } catch (Exception x) {
            LOG.error("Failed to read %s: %s", uri, x);
            return null;
        }
    }
}
