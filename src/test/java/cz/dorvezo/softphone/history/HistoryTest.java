/*
 * Tests the history tab and the web tab of HomeActivity. Calls are created straight in the engine,
 * before or after the home screen is built. They are then checked through the history list's
 * expandable adapter, the filter menu items, the missed-call notification read by the Phone rule,
 * and the shadowed WebView's loaded URLs, dialogs and toasts. The main looper is idled after
 * engine changes so that the list and the notifications catch up before the assertions run.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;

import cz.dorvezo.Phone;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.broswer.BrowserClient;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Rule
    public Phone mPhone = new Phone(true);

    private HistoryListView list(HomeActivity home) {
        return home.findViewById(R.id.list);
    }

    /**
     * Registers an incoming call, answers it if asked, and ends it with a remote hang-up, so each
     * call lands in history as a finished call.
     */
    private void call(String uri, boolean answer) {
        CallEvent call = Instance.Calls.incoming(null, uri, null, false);
        if (answer)
            Instance.Calls.answer(call);
        Instance.Calls.remoteHungUp(call);
    }

    @Test
    public void historyGroupsCallsByCallerFiltersAndDeletes() {
        // Three calls from two callers form two groups: group 0 holds a single call and group 1
        // holds the two calls from one caller.
        call("sip:100@sip.example.com", true);
        call("sip:100@sip.example.com", false);
        call("sip:200@sip.example.com", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ExpandableListAdapter adapter = list(home).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(2, adapter.getChildrenCount(1));

        HistoryListView list = list(home);
        // With group 1 expanded, clicking the first visible row, the header of group 0, collapses
        // group 1 and expands group 0, so only one group is open.
        list.expandGroupWithAnimation(1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(!list.isGroupExpanded(1) && list.isGroupExpanded(0));

        HistoryFragment history = (HistoryFragment) home.getSupportFragmentManager().getFragments().get(0);
        // Both callers had an unanswered call, so the missed filter still shows two groups. The
        // recorded filter shows none and reveals the empty view, and the all filter restores both
        // groups.
        assertTrue(Shadows.shadowOf(home).clickMenuItem(R.id.menu_history_missed));
        assertEquals(2, adapter.getGroupCount());
        assertTrue(Shadows.shadowOf(home).clickMenuItem(R.id.menu_history_recorded));
        assertEquals(0, adapter.getGroupCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
        assertTrue(Shadows.shadowOf(home).clickMenuItem(R.id.menu_history_all));
        assertEquals(2, adapter.getGroupCount());

        ((HistoryAdapter) adapter).handleCheckStateChanged((HistoryAdapter.HistoryGroupViewHolder)
                adapter.getGroupView(0, false, null, list).getTag());
        // Checking group 0 through its view holder enters edit mode. Menu item 1 then removes the
        // checked group from the list. Three calls minus the one in that group leaves two events
        // in the engine's query.
        assertTrue(history.isEditMode());
        history.onOptionsItemSelected(new RoboMenuItem(1));
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, Instance.Events.fetch(new cz.dorvezo.libsoftphone.event.history.CallEventQuery(),
                new cz.dorvezo.libsoftphone.event.history.EventPaging()).events.length);
    }

    @Test
    public void recordedCallIsMarkedAndPlays() {
        // An outgoing call that is answered remotely while recording is on shows up under the
        // recorded filter with a visible play button. Pressing play is followed by a check that
        // the stored recording is longer than 44.
        CallEvent call = Instance.Calls.dial(null, "sip:400@sip.example.com", false);
        Instance.Calls.remoteAnswered(call);
        Instance.Calls.setRecording(call, true);
        Instance.Calls.remoteHungUp(call);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        HistoryFragment history = (HistoryFragment) home.getSupportFragmentManager().getFragments().get(0);
        history.setFilter(HistoryFragment.Filter.RECORDED_CALLS);
        ExpandableListAdapter adapter = list(home).getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        View row = adapter.getChildView(0, 0, true, null, list(home));
        assertEquals(View.VISIBLE, row.findViewById(R.id.history_play).getVisibility());
        row.findViewById(R.id.history_play).performClick();
        assertTrue(Instance.Calls.getRecording(call).length() > 44);
    }

    @Test
    public void showingTheHistoryClearsTheMissedCallNotification() {
        // A home screen exists while the call is missed, so the notification is raised. Opening
        // home with ACTION_MISSED_CALL removes it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        call("sip:300@sip.example.com", false);
        ShadowLooper.idleMainLooper();
        assertNotNull(mPhone.notification(NotificationHandler.ID_MISSED_CALL));
        Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.ACTION_MISSED_CALL)).setup();
        assertNull(mPhone.notification(NotificationHandler.ID_MISSED_CALL));
    }

    @Test
    public void leavingTheHomeScreenMarksTheCallsSeen() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        call("sip:300@sip.example.com", false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Pausing and stopping a home screen opened for missed calls marks the earlier call as
        // seen. The next missed call's notification therefore counts one call, not two.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(HomeActivity.ACTION_MISSED_CALL)).setup();
        home.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        call("sip:301@sip.example.com", false);
        ShadowLooper.idleMainLooper();
        assertEquals(mPhone.app().getResources().getQuantityString(R.plurals.lbl_missed_calls, 1, 1),
                mPhone.notification(NotificationHandler.ID_MISSED_CALL).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapOnACallRunsTheDialActionOfTheSettings() {
        call("sip:100@sip.example.com", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With the tap action set to Text, tapping the first child row, at position 1 after group
        // 0 is expanded, opens a conversation instead of dialling.
        SoftphoneGuiContext.instance().dialActionOnTap.set("Text");
        list(home).expandGroup(0);
        list(home).performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        assertEquals(MessageDetailActivity.class.getName(),
                Shadows.shadowOf(mPhone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webTabLoadsTheProviderPageOrTheOfflinePage() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The tab URL is set once a home screen exists, and a second home screen loads it when the
        // browser tab is selected.
        SoftphoneGuiContext.instance().tabUrl.set("https://provider.example/app");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectTab(HomeActivity.TAB_BROWSER);
        ShadowLooper.idleMainLooper();
        WebView web = home.findViewById(R.id.webView);
        assertEquals("https://provider.example/app", Shadows.shadowOf(web).getLastLoadedUrl());
        // The shown tab's page shows the loading dialog until it is finished.
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, "https://provider.example/app", null);
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof android.app.ProgressDialog && loading.isShowing());
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://provider.example/app");
        assertTrue(!loading.isShowing());

        // With no network, navigating loads BrowserClient's local error page. Switching back to
        // Wi-Fi reloads the provider page.
        Instance.Network.set(Network.None);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://provider.example/next");
        assertEquals(BrowserClient.URL_ERROR_LOCAL, Shadows.shadowOf(web).getLastLoadedUrl());
        Instance.Network.set(Network.Wifi);
        ShadowLooper.idleMainLooper();
        assertEquals("https://provider.example/app", Shadows.shadowOf(web).getLastLoadedUrl());

        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123");
        // No app here handles tel: links.
        assertEquals("The app could not be loaded", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A PDF download with an empty content disposition is announced in a toast as
        // downloadfile.pdf.
        Shadows.shadowOf(web).getDownloadListener().onDownloadStart("https://provider.example/", "agent", "", "application/pdf", 10);
        assertEquals("Downloading downloadfile.pdf", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // An image of the page that fails keeps the page.
        web.loadUrl("https://provider.example/app");
        Shadows.shadowOf(web).getWebViewClient().onReceivedError(web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://provider.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        }, null);
        assertEquals("https://provider.example/app", Shadows.shadowOf(web).getLastLoadedUrl());
        // Back steps through the WebView's history once instead of finishing the activity.
        Shadows.shadowOf(web).setCanGoBack(true);
        home.onBackPressed();
        assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());
        assertTrue(!home.isFinishing());
    }
}
