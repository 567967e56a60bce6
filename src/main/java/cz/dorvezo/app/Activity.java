package cz.dorvezo.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.ActivityList;

/**
 * The base of the application's activities: it starts the application, tracks its own state
 * in the activity list and hands permission answers on.
 */
public class Activity
	extends AppCompatActivity
	implements ActivityList.Interface
{
	/** The meta-data flag that tells whether creating the activity starts the application. */
	public static final String META_START = "cz.dorvezo.app.start";

	/** The application's activities; created with the first one. */
	private static ActivityList sList;

	@NonNull
	private Instance.State mState = Instance.State.None;

	/** This activity's meta-data from AndroidManifest.xml. */
	@Nullable
	private Bundle mMetaData;

	@NonNull
	private static ActivityList list() {
		// The list is created on first use. getLast and finishAll don't create it, so before any
		// activity they return null or do nothing.
		if(sList == null) sList = new ActivityList();
		return sList;
	}

	/**
	 * @return The most visible and most recent activity, or null.
	 */
	@Nullable
	public static Activity getLast() {
		// Only this class's instances enter the list.
		return sList == null ? null : (Activity) sList.getLast();
	}

	/**
	 * @return The most visible and most recent activity of the class, or null.
	 */
	@Nullable
	public static <T extends android.app.Activity> T getLast(@NonNull Class<T> cls) {
		return sList == null ? null : sList.getLast(cls);
	}

	/** Finishes every activity. */
	public static void finishAll() {
		if(sList != null) sList.finishAll();
	}

	/** Reports the activities' state to the library again. */
	public static void updateApplicationLifecycle() {
		// Unlike getLast, this creates the list if none exists yet.
		list().post();
	}

	@NonNull
	@Override
	public Instance.State getState() {
		return mState;
	}

	/**
	 * @return The activity's meta-data; may be changed before onCreate to change the start-up.
	 */
	@NonNull
	public Bundle getMetaData() {
		if(mMetaData == null) {
			Bundle data = null;
			try {
				data = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			} catch(PackageManager.NameNotFoundException x) {
				// not declared: no meta-data
			}
			// The bundle is copied so changes through getMetaData don't touch PackageManager's
			// object. It is cached, so changes made before onCreate are what onCreate reads.
			mMetaData = data == null ? new Bundle() : new Bundle(data);
		}
		return mMetaData;
	}

	/**
	 * @return The view set by setContentView, or null.
	 */
	@Nullable
	public View getContentView() {
		ViewGroup content = findViewById(android.R.id.content);
		return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Installed before AppCompat's own factory, which it asks first.
		LayoutInflaterFactory.create(this);
		super.onCreate(savedInstanceState);
		// A missing flag counts as true. Only an explicit false in the manifest skips
		// Application.start.
		if(getMetaData().getBoolean(META_START, true)) Application.start();
		// States run None → Background (created) → Inactive (resumed) → Active (focused). onPause
		// steps back through Inactive to Background, and onDestroy returns to None.
		setState(Instance.State.Background);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setState(Instance.State.Inactive);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus only moves between Inactive and Active. A focus event while paused or before
		// resume does not raise the state.
		if(mState == Instance.State.Inactive || mState == Instance.State.Active)
			setState(hasFocus ? Instance.State.Active : Instance.State.Inactive);
	}

	@Override
	protected void onPause() {
		// Active drops through Inactive, so the list sees every step and never a jump from Active
		// straight to Background.
		if(mState == Instance.State.Active) setState(Instance.State.Inactive);
		setState(Instance.State.Background);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		setState(Instance.State.None);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Permission gets the answer first. super is called only when Permission does not handle
		// it.
		if(!Permission.onRequestPermissionsResult(this, requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void setState(@NonNull Instance.State state) {
		mState = state;
		// Every call is reported, including one that keeps the same state.
		list().update(this);
	}
}
