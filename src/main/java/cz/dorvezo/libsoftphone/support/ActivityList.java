/*
 * Tracks the app's activities in three lists by the state each one reports through Interface, and
 * derives one overall state that is pushed to Instance.State. update moves an activity between the
 * lists, points the global context at the most recent activity, and schedules run through post.
 * Screen on and off broadcasts refresh mScreenOn and reschedule the same way. Scheduling always
 * goes through AndroidUtil.handler, and the lists are meant to be touched on the UI thread only.
 */
package cz.dorvezo.libsoftphone.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.Display;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.support.ReverseListIterator;
import cz.dorvezo.libsoftphone.Instance;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@UiThread
public class ActivityList implements Runnable {

    private static final Log LOG = new Log(ActivityList.class);

    /**
     * API levels 20 and newer read the default display's state; older levels use the deprecated
     * PowerManager call.
     */
    public static final Api16 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? new Api20() : new Api16();

    // Activities grouped by state, the most recent one first in each list
    private final List<Activity> mBackground = new LinkedList<>();
    private final List<Activity> mInactive = new LinkedList<>();
    private final List<Activity> mActive = new LinkedList<>();

    /**
     * Cached screen state, read by getHighest and refreshed only when ScreenReceiver gets a
     * broadcast.
     */
    private boolean mScreenOn = API.isScreenOn();
    /**
     * Building the receiver registers it with the application context, so screen events are
     * followed from construction on.
     */
    private final ScreenReceiver mScreenReceiver = new ScreenReceiver();

    @Override
    public void run() {
        // Until the preferences exist nothing is reported; otherwise the computed state is logged
        // beside the current one and then applied.
        if (Instance.preferences != null) {
            final Instance.State activities = getHighest(),
                                     sdk = Instance.State.get();
            LOG.info("Activities:%s SDK:%s", activities, sdk);
            Instance.State.update(activities);
        }
    }

    public static interface Interface {
        @NonNull
        @UiThread
        public Instance.State getState();
    }

    /**
     * Each state removes the activity only from the list it normally comes from, and adding at
     * index 0 keeps the most recent first. None leaves Background, Background comes from Inactive,
     * Inactive from Background or Active, and Active from Inactive.
     */
    public <T extends Activity & Interface> void update(final @NonNull T activity) {
        switch (activity.getState()) {
            case None: {
                mBackground.remove(activity);
                break;
            }
            case Background: {
                mInactive.remove(activity); // Legal state after onPause(), illegal otherwise
                mBackground.add(0, activity);
                break;
            }
            case Inactive: {
                // The Active list is searched only when the activity was not found among the
                // background ones.
                if (!mBackground.remove(activity)) {
                    mActive.remove(activity);
                }
                mInactive.add(0, activity);
                break;
            }
            case Active: {
                mInactive.remove(activity);
                mActive.add(0, activity);
                break;
            }
        }
        // Keep the global context pointing at the most recent activity, or the application
        AndroidUtil.setContext(AndroidUtil.coalesce(getLast(), AndroidUtil.getApplicationContext()));
        if (Instance.preferences != null) // Ignore state changes until the preferences are available
            post();
    }

    public void post() {
        // Dropping the pending run first keeps at most one queued, so a burst of changes produces
        // a single report.
        AndroidUtil.handler.removeCallbacks(this);
        // Switching to the Inactive state is reported quickly, other changes are delayed
        AndroidUtil.handler.postDelayed(this, getHighest().is(Instance.State.Inactive) ? 50 : 4000);
    }

    @NonNull
    public Instance.State getHighest() {
        // With the screen off, list contents only decide between None and Background: one active
        // activity then yields Background, not Active.
        return
        // If the screen is off we ignore every activity state and focus solely on what's running in the background
        !mScreenOn ? (isEmpty() ? Instance.State.None : Instance.State.Background)
        // Active is the best
        : !mActive.isEmpty() ? Instance.State.Active
        : !mInactive.isEmpty() ? Instance.State.Inactive
        : !mBackground.isEmpty() ? Instance.State.Background
        : Instance.State.None;
    }

    public static interface Action {
        void run(@NonNull Activity activity);
    }

    public void forEach(final @NonNull Action action) {
        // Visits active, then inactive, then background activities, each list most recent first.
        for (Activity activity : mActive)     action.run(activity);
        for (Activity activity : mInactive)   action.run(activity);
        for (Activity activity : mBackground) action.run(activity);
    }

    @Nullable
    public Activity getLast() {
        // Same priority as forEach, so this is the first activity forEach would visit, or null
        // when all lists are empty.
        return !mActive.isEmpty() ? mActive.get(0) : !mInactive.isEmpty() ? mInactive.get(0) : !mBackground.isEmpty() ? mBackground.get(0) : null;
    }

    @Nullable
    public <T extends Activity> T getLast(final @NonNull Class<T> clazz) {
        // Returns the first instance of clazz in forEach order, or null if no tracked activity
        // matches.
        for (Activity activity : mActive)     if (clazz.isInstance(activity)) return clazz.cast(activity);
        for (Activity activity : mInactive)   if (clazz.isInstance(activity)) return clazz.cast(activity);
        for (Activity activity : mBackground) if (clazz.isInstance(activity)) return clazz.cast(activity);
        return null;
    }

    public boolean isAnyActive() {
        return !mActive.isEmpty();
    }

    public boolean isEmpty() {
        return mBackground.isEmpty() && mInactive.isEmpty() && mActive.isEmpty();
    }

    public void finishAll() {
        // Each list is walked backwards, from the earliest activity to the latest
        for (final Activity activity : new ReverseListIterator<Activity>(mBackground)) activity.finish();
        // Background activities are finished first and active ones last.
        for (final Activity activity : new ReverseListIterator<Activity>(mInactive))   activity.finish();
        for (final Activity activity : new ReverseListIterator<Activity>(mActive))     activity.finish();
    }

    private void illegalStateChange(final @NonNull Activity activity) {
        LOG.fail("Activity %s changed state in an illegal way", activity);
    }

    public class ScreenReceiver extends BroadcastReceiver {

        public ScreenReceiver() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            AndroidUtil.getApplicationContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The screen state is read again rather than taken from the intent action, and a
            // report is scheduled because getHighest depends on it.
            mScreenOn = API.isScreenOn();
            post();
        }
    }

    public static class Api16 {
        public boolean isScreenOn() {
            final PowerManager manager = (PowerManager)AndroidUtil.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            return manager.isScreenOn();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static class Api20 extends Api16 {
        @Override
        public boolean isScreenOn() {
            final Display display = AndroidUtil.getWindowManager().getDefaultDisplay();
            // Any display state other than STATE_ON counts as off.
            return display.getState() == Display.STATE_ON;
        }
    }
}
