package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;

import java.io.File;

/**
 * The file widget shows the title, the name of the selected file under it
 * and the optional description. Clicking the widget opens a content picker
 * for the configured type (<code>*&frasl;*</code> by default), started with
 * request code {@link #sRequestCode}.
 * For more information about this setting, please see {@link KeyedWidget}.
 * <p>
 * The value is a File type object. When it is null, a "no file" text is shown.
 * </p>
 */
public class FileWidget extends KeyedWidget {
    private static final Log LOG = Widget.createLog(FileWidget.class);
    private TextView        mFilename;
    @NonNull
    private String          mType;

    /**
     * This is shared by all file widgets. The click handler replaces it only while it holds -1,
     * using that widget's title hash, and it stays fixed afterwards.
     */
    public static int sRequestCode;
    public FileWidget(@Nullable Json.Dict source) {
        super(LOG, source);
        // Falls back to any MIME type when the source or its type attribute is missing.
        mType = AndroidUtil.coalesce(source == null ? null : Types.getString(source.get(Attributes.TYPE)), "*/*");
    }

    @Override
    public void load(@NonNull Storage storage) {
        super.load(storage);
        // mFilename exists only after the view is built; until then, createView shows the loaded
        // value itself.
        if (viewCreated())
            showFileName((File)getValue());
    }

    @Nullable
    @Override
    protected View createView(@NonNull Activity activity) {
        LinearLayout ret;
        // Without a title no view is built, so mFilename stays unset and showFileName must not
        // run.
        if (mTitle == null)
            ret = null;
        else {
            ret = new LinearLayout(activity);
            ret.setOrientation(LinearLayout.VERTICAL);
            TextView title = (TextView)createTitleView(activity);
            title.setText(mTitle);
            // Zero bottom padding keeps the file name directly under the title.
            title.setPadding(
                    title.getPaddingLeft(),
                    title.getPaddingTop(),
                    title.getPaddingRight(),
                    0
            );
            ret.addView(title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            mFilename = new TextView(activity, null, R.attr.settingsSelectStyle);
            showFileName((File)getValue());
            ret.addView(mFilename);
            if (mDescription != null) {
                TextView description = (TextView) createDescriptionView(activity);
                description.setText(mDescription);
                ret.addView(description);
                description.setEnabled(false);
            }
            ret.setOnClickListener(view -> {
                if (sRequestCode == -1) sRequestCode = getTitle().hashCode();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The picker offers only content that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mType);
                activity.startActivityForResult(intent, sRequestCode);
            });
        }
        return ret;
    }

    /**
     * Updates the label and reports the new value; showFileName alone changes only the label.
     */
    public void setFileName(File file) {
        showFileName(file);
        valueChanged(file);
    }

    public void showFileName(File file) {
        // Requires the view to exist, because it writes to mFilename.
        if (file == null)
            mFilename.setText(AndroidUtil.getString(R.string.no_file));
        else
            mFilename.setText(file.getName());
    }

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String      TYPE = "type";
    }
}
