package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import cz.dorvezo.gui.softphone.R;

/**
 * A tab whose items can be selected and deleted: checking an item starts the edit mode, whose
 * Delete action deletes the checked items.
 */
public abstract class EditModeFragment extends HomeFragment {

    private static final int MENU_DELETE = 1;

    /** The items of a tab that has an edit mode. */
    public interface EditModeAdapter {
        /** Shows or hides the check boxes; leaving the edit mode unchecks every item. */
        void setEditMode(boolean editMode);
    }

    /** Told how many items are checked. */
    public interface OnCheckedChangedListener {
        void onCheckedChanged(int checked);
    }

    private boolean mEditMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the Delete action never appears.
        setHasOptionsMenu(true);
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void exitEditMode() {
        setEditMode(false);
    }

    private void setEditMode(boolean editMode) {
        // Setting the mode it already has does nothing, so the adapter and menu are only touched
        // on a real change.
        if (mEditMode == editMode)
            return;
        mEditMode = editMode;
        if (getAdapter() != null)
            getAdapter().setEditMode(editMode);
        // Rebuilds the menu so the Delete action follows the mode; skipped while detached from an
        // activity.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * @return The listener that starts the edit mode with the first checked item and leaves it
     * with the last unchecked one.
     */
    protected OnCheckedChangedListener getOnCheckedChangedListener() {
        // Any count above zero keeps the edit mode on; a count of zero leaves it.
        return checked -> setEditMode(checked > 0);
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves the edit mode and goes no further.
        if (mEditMode) {
            exitEditMode();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mEditMode)
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            // Delete runs before leaving the edit mode, because leaving it unchecks every item.
            deleteSelectedItems();
            exitEditMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        // A tab that is no longer shown drops its checks, so it comes back out of the edit mode.
        exitEditMode();
    }

    /** Deletes the checked items. */
    public abstract void deleteSelectedItems();

    /**
     * @return The kind of items the edit mode selects.
     */
    protected int getEditModeType() {
        return 0;
    }

    protected abstract EditModeAdapter getAdapter();
}
