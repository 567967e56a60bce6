/*
 * Hosts three tabs in a view pager and keeps track of the one tab that counts as selected. Every
 * route to a shown tab goes through selectTab: the pager's setPrimaryItem, the missed-call intent
 * and external callers. selectTab gives the old tab onDeselected and the new one onSelected, and
 * waits with a post until the new tab's fragment is added. onStop deselects the current tab and
 * onStart selects it again, so a tab gets balanced calls while the screen is hidden. handleIntent
 * handles both the launching intent and later ones: it dials a call, shows the history, or opens a
 * conversation. Locale changes are passed on to the registered listeners.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;
import cz.dorvezo.softphone.util.UriCallUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the launcher activity that hosts the tabs.
 */
public class HomeActivity extends SoftphoneActivity {

    /**
     * Custom actions handled by handleIntent alongside Intent.ACTION_CALL, whether they arrive at
     * launch or through onNewIntent.
     */
    public static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
    public static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";

    /** Told when the device's language changes. */
    public interface OnLocaleChangeListener {
        void onLocaleChanged();
    }

    /** The tabs, in order. */
    public static final int TAB_HISTORY = 0;
    public static final int TAB_BROWSER = 1;
    public static final int TAB_QUICK_DIAL = 2;

    /**
     * Kept in order of addition; the same listener added twice is told twice, and one removal
     * drops only one copy.
     */
    private final List<OnLocaleChangeListener> mHomeListeners = new ArrayList<>();
    private ViewPager mPager;
    /**
     * Built once per activity and indexed by the TAB_ constants; TITLES must stay parallel to this
     * array, and getItem hands the pager these same instances.
     */
    private final HomeFragment[] mTabs = {new HistoryFragment(), new BrowserFragment(), new QuickDialFragment()};
    private static final int[] TITLES = {R.string.tab_history, R.string.tab_browser, R.string.tab_quick_dial};
    /**
     * Index of the tab that last got onSelected, or -1 before any; selectTab compares against it
     * so a tab is not told twice.
     */
    private int mSelectedTab = -1;

    /**
     * @return The home activity the context belongs to, or the most recent one.
     */
    @Nullable
    public static HomeActivity getHomeActivity(@NonNull Context context) {
        // Falls back to getLast when the context is not itself a home activity, so the result can
        // be null.
        return context instanceof HomeActivity ? (HomeActivity) context : getLast(HomeActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        mPager = findViewById(R.id.pager);
        // The pager calls setPrimaryItem whenever it settles on a page, and the adapter turns that
        // into selectTab, so swipes and tab clicks both keep mSelectedTab current.
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mTabs[position];
            }

            @Override
            public int getCount() {
                return mTabs.length;
            }

            @Override
            public void setPrimaryItem(android.view.ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // The pager repeats this call for the same page; selectTab returns early once
                // mSelectedTab already equals the position.
                selectTab(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mPager);
        // Runs after the pager is set up, because a missed-call intent calls selectTab, which uses
        // mPager.
        handleIntent(getIntent());
    }

    /**
     * Coming back shows the tab that was shown again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the deselect in onStop, which leaves mSelectedTab unchanged, so the same tab
        // is selected again.
        if (mSelectedTab >= 0)
            mTabs[mSelectedTab].onSelected();
    }

    /**
     * Leaving the home screen leaves its shown tab.
     */
    @Override
    protected void onStop() {
        // Deselects before super.onStop while the fragment is still in its started state.
        if (mSelectedTab >= 0)
            mTabs[mSelectedTab].onDeselected();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The tab on screen handles the press first; the default back behaviour runs only when it
        // returns false.
        if (!mTabs[mPager.getCurrentItem()].onBackPressed())
            super.onBackPressed();
    }

    /**
     * Shows the tab; the tab shown before is told that it is hidden.
     */
    public void selectTab(int tab) {
        // Moving the pager leads to a later setPrimaryItem for the same index, which returns at
        // the next check.
        if (mPager.getCurrentItem() != tab)
            mPager.setCurrentItem(tab);
        if (mSelectedTab == tab)
            return;
        // For example, a missed-call intent in onCreate arrives before the pager has added its
        // fragments. mSelectedTab is left untouched, so the posted retry runs the full selection
        // once the tab is added.
        if (!mTabs[tab].isAdded()) {
            // The pager adds its tabs after it picks the shown one.
            mPager.post(() -> selectTab(tab));
            return;
        }
        // The old tab is told it is hidden before the new one is told it is shown.
        if (mSelectedTab >= 0)
            mTabs[mSelectedTab].onDeselected();
        mSelectedTab = tab;
        mTabs[tab].onSelected();
    }

    /**
     * Dials a tel: number (ACTION_CALL), shows the history for a missed call, or opens the
     * conversation of a message notification.
     */
    private void handleIntent(@Nullable Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        switch (intent.getAction()) {
            case Intent.ACTION_CALL: {
                final Uri data = intent.getData();
                // For tel:123 the scheme-specific part is "123", which is dialled with a null
                // account. Missing or empty data dials nothing.
                final CallEvent call = data == null || android.text.TextUtils.isEmpty(data.getSchemeSpecificPart()) ? null
                        : Instance.Calls.dial(null, data.getSchemeSpecificPart(), false);
                // Started from another app: once the call ends, that app comes back.
                if (call != null) {
                    call.putTransient(UriCallUtil.URI_CALL_TAG, true);
                    UriCallUtil.instance().onUriCallAdded();
                }
                break;
            }
            case ACTION_MISSED_CALL:
                // Resetting to -1 makes selectTab call onSelected on the history tab even when it
                // is already the selected one.
                mSelectedTab = -1;
                selectTab(TAB_HISTORY);
                break;
            case ACTION_MESSAGE:
                // EXTRA_SHOW_KEYBOARD is forwarded as true whenever the incoming intent has the
                // extra at all, whatever its value.
                startActivity(new Intent(this, MessageDetailActivity.class)
                        .putExtra(EXTRA_STREAM_KEY, intent.getStringExtra(EXTRA_STREAM_KEY))
                        .putExtra(EXTRA_SHOW_KEYBOARD, intent.hasExtra(EXTRA_SHOW_KEYBOARD)));
                break;
        }
    }

    @NonNull
    public QuickDialFragment getQuickDialFragment() {
        // The cast holds because index TAB_QUICK_DIAL of mTabs is built as a QuickDialFragment.
        return (QuickDialFragment) mTabs[TAB_QUICK_DIAL];
    }

    public void addHomeListener(@NonNull OnLocaleChangeListener listener) {
        mHomeListeners.add(listener);
    }

    public void removeHomeListener(@NonNull OnLocaleChangeListener listener) {
        mHomeListeners.remove(listener);
    }

    @Override
    protected void onLocaleChanged() {
        // Loops over a copy, so a listener can remove itself during the callback without a
        // ConcurrentModificationException.
        for (OnLocaleChangeListener listener : new ArrayList<>(mHomeListeners))
            listener.onLocaleChanged();
    }
}
