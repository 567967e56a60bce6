package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import cz.dorvezo.app.Application;

/**
 * A tab of the home screen. While it lives it hears the library's events its class listens to.
 */
public abstract class HomeFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, so the tab hears events for as long as it lives,
        // not only while it is shown.
        Application.listeners.register(this);
    }

    @Override
    public void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }

    /**
     * @return true if the tab handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return How the soft keyboard resizes the screen while the tab shows.
     */
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    /** Called when the tab becomes the shown one. */
    protected void onSelected() {
        // The window is shared by all tabs, so each tab sets its own keyboard mode when shown;
        // skipped while detached.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(getSoftInputMode());
    }

    /** Called when another tab is shown. */
    protected void onDeselected() {
    }
}
