package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * The base of the rewriting editors: shows createContent() and a Save action that calls
 * saveAndClose(); leaving otherwise returns no result.
 */
public abstract class RewritingBase extends Activity {

    private static final int MENU_SAVE = 1;

    /** The height of a rule row, in pixels. */
    protected final int ROW_HEIGHT = Units.dp(56);
    /** The text size of a row's parameter, in pixels. */
    protected final float TEXT_SMALL_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
            AndroidUtil.getResources().getDisplayMetrics());

    /**
     * @return The editor's content.
     */
    @NonNull
    protected abstract View createContent();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            saveAndClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the editor; a subclass sets its result first.
     */
    protected void saveAndClose() {
        finish();
    }
}
