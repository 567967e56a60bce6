/*
 * Bootstraps the softphone application on Android: onCreate records the context and tablet flag,
 * and start() loads the native library, runs onStart once per run, then drains any queued push
 * notifications. onStart finds provisioning XML and hands it to the subclass's createContext. It
 * then hooks the shared listeners into the library and marks the app running before subclass and
 * GUI initialization, push registration and account updates. Static weak-keyed listener sets are
 * notified on memory trim and on termination. The terminator clears the running flag so a later
 * start() begins again. The push handler and manifest meta-data are created lazily and cached.
 */
package cz.dorvezo.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The application build with Softphone library.
 */
public abstract class Application
	extends android.app.Application
	implements Listeners.OnNetworkChangeDetected, Listeners.OnCallThroughResult
{
	/** Application Log. */
	public final static Log LOG = new Log(Application.class);

	/**
	 * Native accessors for the data, cache and temporary directories; onStart reads
	 * provisioning.xml from the data one.
	 */
	public static class Path {
		@NonNull
		public static native File data();

		@NonNull
		public static native File cache();

		@NonNull
		public static native File temp();
	}

	/** A callback that is triggered when the system asks to trim memory. */
	public interface OnFlushCache {
		@MainThread void onFlushCache();
	}

	/**
	 * Weak-keyed set: a listener stays registered only while something else holds a strong
	 * reference to it; onTrimMemory iterates it.
	 */
	public final static Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<>());

	/** A callback that is triggered if application is terminated. */
	public interface OnTerminated {
		@MainThread void onTerminated();
	}

	/**
	 * Same weak-keyed registration as onFlushCache; the terminator iterates it just before the
	 * running flag is cleared.
	 */
	public final static Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<>());

	/** All events reported by the library come through this object. */
	public final static Listeners listeners = new Listeners() {
		@Override
		@Nullable
		public Object getRingtone(@NonNull CallEvent call) {
			// A "notification" attribute with any value other than "0" silences the call, e.g. "1"
			// returns null; an absent attribute or "0" lets a ringtone be chosen.
			String mute = call.getStream().getAttribute("notification");
			RingtoneItem ringtoneItem = RingtoneHandler.getInstance().getCurrentCallTone(call.getAccountId());
			if(mute != null && !mute.equals("0")){
				return null;
			}else if(ringtoneItem.getResource() instanceof Uri) {
				return RingtoneManager.getRingtone(AndroidUtil.getContext(), (Uri) ringtoneItem.getResource());
			}else{
				return RingtoneHandler.getInstance().getRingtone(String.valueOf(ringtoneItem.getResource()));
			}
		}
	};

	/** Finishes all activities and terminates the application. */
	public final static TerminateTask terminator = new TerminateTask() {
		@Override
		public void execute() {
			// Activities are finished in every case; if the application never finished starting,
			// super.execute() is skipped and the termination callbacks run directly.
			Activity.finishAll();
			if(Application.isRunning()) {
				super.execute();
			} else {
				onTerminated();
			}
		}

		@Override
		protected void onTerminated() {
			// Listeners are notified before super.onTerminated() runs.
			for(OnTerminated l : Application.onTerminated) l.onTerminated();
			super.onTerminated();
			// The library is gone: the next start() starts the application anew.
			instance().mRunning = false;
		}

		@Override
		public void cancel() {
			// Cancelling is passed on only while the application is running.
			if(Application.isRunning()) {
				super.cancel();
			}
		}
	};

	public boolean isTablet() {
		return mTablet;
	}

	/**
	 * Read from the R.bool.tablet resource in onCreate.
	 */
	private boolean mTablet;
	/**
	 * Set partway through onStart and cleared by the terminator; start() uses it so that onStart
	 * runs only once per run.
	 */
	private boolean mRunning = false;

	@MainThread
	protected abstract void onContextCreated();

	@MainThread
	@NonNull
	protected abstract PushHandler createPushHandler();

	@MainThread
	public abstract void checkAccounts();

	@MainThread
	public abstract void createContext(@Nullable Xml provisioning);

	public abstract void migrateQuickDial();

	public abstract boolean isRotationAllowed();

	@NonNull
	public PushHandler getPushHandler() {
		// Double-checked lazy init. The unlocked read is the fast path, and the second read inside
		// the lock stops two threads both calling createPushHandler. A null factory result is
		// stored as the AtomicReference itself as a sentinel, so it is cached and not retried. The
		// return maps the sentinel back to null.
		@Nullable Object value = mPushHandler.get();
		if(value == null) {
			synchronized(mPushHandler) {
				value = mPushHandler.get();
				if(value == null) {
					@Nullable PushHandler actualValue = createPushHandler();
					value = actualValue == null
							? mPushHandler
							: actualValue;
					mPushHandler.set(value);
				}
			}
		}
		return (PushHandler) (value == mPushHandler ? null : value);
	}

	@NonNull
	public Bundle getMetaData() {
		// Same sentinel-based lazy caching as getPushHandler, so loadMetaData runs at most once
		// per instance.
		@Nullable Object value = mMetaData.get();
		if(value == null) {
			synchronized(mMetaData) {
				value = mMetaData.get();
				if(value == null) {
					@Nullable Bundle actualValue = loadMetaData();
					value = actualValue == null
							? mMetaData
							: actualValue;
					mMetaData.set(value);
				}
			}
		}
		return (Bundle) (value == mMetaData ? null : value);
	}
	/**
	 * volatile, so a config set on one thread is visible to readers on other threads.
	 */
	private volatile CallActionSheetConfig mCurrentActionSheetConfig;

	public CallActionSheetConfig getCurrentActionSheetConfig() {
		return mCurrentActionSheetConfig;
	}

	public void setCurrentActionSheetConfig(CallActionSheetConfig currentActionSheetConfig) {
		mCurrentActionSheetConfig = currentActionSheetConfig;
	}

	@Nullable
	private CallEvent mCurrentCallEvent;

	public void setCurrentCallEvent(@Nullable CallEvent callEvent) {
		mCurrentCallEvent = callEvent;
	}

	@Nullable
	public CallEvent getCurrentCallEvent() {
		return mCurrentCallEvent;
	}

	/**
	 * Returns the theme resource file, if any.
	 */
	@Nullable
	public File getThemePath(){
		// The base implementation has no theme file; subclasses can override this.
		return null;
	}

	/**
	 * @return Instance of the application.
	 */
	@NonNull
	public static Application instance() {
		// Relies on onCreate having stored this object through AndroidUtil.setContext; the cast
		// requires the manifest's application class to extend this class.
		if(!AndroidUtil.hasContext())
			throw new IllegalStateException("Invalid application specified in Android Manifest");
		return (Application) AndroidUtil.getApplicationContext();
	}

	/**
	 * Implementation of Android onCreate
	 */
	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();

		LOG.info("Creating...");
		// Must run before anything calls instance() or AndroidUtil.getContext(), e.g. isRunning().
		AndroidUtil.setContext(this);
		mTablet = getResources().getBoolean(R.bool.tablet);
	}

	/**
	 * Starts the application: loads provisioning and creates the context.
	 */
	@MainThread
	public void onStart() {
		// start() checks isRunning() first, so only a direct second call reaches this throw.
		if(isRunning()) throw new IllegalStateException("The application has already started");

		Xml config = null;
		// Provisioning is looked up in the theme, then in the assets, then in the data directory
		InputStream stream = Theme.instance().open(null, "provisioning", new String[] {"xml"});
		if (null == stream) {
			try {
				stream = getAssets().open("provisioning.xml");
			} catch (FileNotFoundException e) {
				// Bundle without provisioning. That's fine
			} catch (IOException e) {
				LOG.fail("Failed to read provisioning.xml from assets: %s", e);
			}
		}

		// The data directory is tried only when neither the theme nor the assets supplied a
		// stream.
		if(null == stream) {
			try {
				stream = new FileInputStream(new File(Path.data(), "provisioning.xml"));
			} catch (FileNotFoundException e) {
				// That's fine
			}
		}

		// A stream that fails to parse leaves config null, so createContext receives null just as
		// when no provisioning exists; the failure is only logged.
		if(null != stream) {
			config = Xml.parse(stream);
			try {
				stream.close();
			} catch (IOException e) {
				// Already read; nothing is lost
			}
			if (null == config)
				LOG.fail("Failed to parse provisioning XML");
		}

		// The context is created before listeners are registered and the observer is installed, so
		// library events are delivered only after it exists.
		createContext(config);
		listeners.register(this);
		Instance.setObserver(listeners);

		// Set before onContextCreated and the later steps, so code they call sees isRunning() as
		// true.
		mRunning = true;

		onContextCreated();
		GuiContext.instance().onInitialized();

		// The first getPushHandler() call creates the handler here.
		getPushHandler().register();

		migrateQuickDial();
		Activity.updateApplicationLifecycle();
		Instance.Registration.updateAll();
	}

	/**
	 * A static method to be called by components expected by Android to exist.
	 */
	@MainThread
	public static void start() {
		// instance() throws if onCreate has not set the context. loadLibrary does nothing when the
		// library is already loaded. Pending pushes are drained on every call, including when the
		// app was already running.
		Application app = instance();
		loadLibrary();
		if(!isRunning()) {
			app.onStart();
		}
		app.handlePushes();
	}

	/**
	 * Called if memory is going low.
	 */
	@Override
	public void onTrimMemory(int level) {
		// Only these four levels flush caches; other levels, such as TRIM_MEMORY_UI_HIDDEN, go
		// only to the superclass.
		switch(level) {
		case TRIM_MEMORY_RUNNING_LOW:
		case TRIM_MEMORY_RUNNING_CRITICAL:
		case TRIM_MEMORY_MODERATE:
		case TRIM_MEMORY_COMPLETE:
			LOG.info("Flushing caches");
			for(OnFlushCache l : onFlushCache) l.onFlushCache();
			break;
		}
		super.onTrimMemory(level);
	}

	/**
	 * @return true if application was fully started
	 */
	public static boolean isRunning() {
		// Goes through instance(), so it throws if onCreate has not yet set the context.
		return instance().mRunning;
	}

	// -------------------------------------------------------------------------------------- //
	//                                       Push-related code
	// -------------------------------------------------------------------------------------- //

	/** Pending push notifications to be handled. */
	private static final List<Map> sPushes = new LinkedList<Map>();

	/** Instance of the PushHandler. */
	@NonNull
	private final AtomicReference<Object> mPushHandler = new AtomicReference<Object>();
	/** Application meta-data as defined in AndroidManifest.xml */
	@NonNull
	private final AtomicReference<Object> mMetaData = new AtomicReference<Object>();

	/**
	 * Handle a push notification asynchronously.
	 */
	public static void handlePush(@NonNull final Map push) {
		// The queue is guarded by its own monitor because pushes can be queued from any thread;
		// start(), passed to AndroidUtil.rendezvous, drains it through handlePushes.
		synchronized(sPushes) {
			LOG.info("Push notification %H queued for handling", push);
			sPushes.add(push);
		}
		AndroidUtil.rendezvous(() -> start());
	}

	/**
	 * Handle all pending push notifications.
	 */
	@MainThread
	protected void handlePushes() {
		synchronized(sPushes) {
			// Each push becomes an XML "pushMessage" for the library. A failure is logged and does
			// not stop the remaining pushes. The list is cleared afterwards, so failed pushes are
			// dropped rather than retried.
			for(Map push : sPushes) {
				try {
					LOG.info("Handling push notification %H", push);
					Xml pushMessage = AndroidUtil.toXml("pushMessage", push);
					Instance.Notifications.Push.handle(pushMessage);
				} catch(Throwable x) {
					LOG.warning("Push handling failed: %s", x);
				}
			}
			sPushes.clear();
		}
	}

	// -------------------------------------------------------------------------------------- //
	//                                       Library code
	// -------------------------------------------------------------------------------------- //

	/**
	 * Called after the library is loaded by {@link #loadLibrary()}
	 */
	@MainThread
	protected void onLibraryLoaded() {
	}

	/**
	 * Load the library if not loaded yet.
	 */
	@MainThread
	public static void loadLibrary() {
		// A null Instance.library means the library is not loaded; the onLibraryLoaded hook runs
		// only after a fresh load.
		if(Instance.library == null) {
            final Application app = instance();
			Instance.loadLibrary(app);
            app.onLibraryLoaded();
		}
	}

	/**
	 * Reads application meta-data as declared in AndroidManifest.xml.
	 *
	 * @return Application meta-data bundle */
	@NonNull
	protected Bundle loadMetaData() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
				getPackageName(),
				PackageManager.GET_META_DATA);
			// Missing meta-data and an unknown package both yield an empty Bundle rather than
			// null.
			if(ai.metaData != null) return ai.metaData;
		} catch(PackageManager.NameNotFoundException x) {
			LOG.fail(new Location().up(), x);
		}
		return new Bundle();
	}

	// -------------------------------------------------------------------------------------- //
	//                                       Widget code
	// -------------------------------------------------------------------------------------- //

	@MainThread
	protected void showSplash(@NonNull Activity activity) {
		if(mSplash != null) {
		}
	}

	@MainThread
	protected void hideSplash(@NonNull Activity activity) {
		// Removes the view from the activity's window and drops the reference, so a second call
		// does nothing.
		if(mSplash != null) {
			activity.getWindowManager().removeView(mSplash);
			mSplash = null;
		}
	}
	/** The splash screen. */
	private SplashImage mSplash;

	// -------------------------------------------------------------------------------------- //
	//                                       Helper code
	// -------------------------------------------------------------------------------------- //

	/**
	 * Enable/disable given component of the app.
	 */
	public static void setComponentEnabled(@NonNull Class<?> component, @Nullable Boolean enabled) {
		// null restores the manifest default, while true or false forces the component enabled or
		// disabled; DONT_KILL_APP keeps the process alive across the change.
		Context ctx = AndroidUtil.getContext();
		ComponentName cn = new ComponentName(ctx, component);
		ctx.getPackageManager().setComponentEnabledSetting(
				cn,
				enabled == null
					? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
					: enabled
						? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Network change active; reregister for push, etc.
	 */
	@MainThread
	@Override
	public void onNetworkChangeDetected(@NonNull Network network) {
		// Any change to an actual network re-registers push; Network.None does nothing.
		if (network != Network.None) {
			getPushHandler().register();
		}
	}

	// ------------------------ Call-Through implementation ----------------------------------// 

	@Override
	public boolean onCallThroughResult(@NonNull CallEvent event, @NonNull PeerAddress dst) {
		// Proceeds only when GsmCallUtil.checkSystemFeature() or Util.isEmulator() holds,
		// otherwise returns false. True is returned once the permission request is made, and
		// dialing happens in its callbacks.
		if (GsmCallUtil.checkSystemFeature() || Util.isEmulator()) {
			final CallEvent callEvent = event;
			final PeerAddress number = dst;
			Permission.fromStrings("android.permission.WRITE_CONTACTS")
			          .request(new Permission.OnResult(){
				@Override
				public void onPermissionGranted(@NonNull Permission group) {
					// The finally block dials on every granted path, even when the account or
					// title is missing or contact creation throws; denial dials too, just without
					// a contact.
					try {
						final Xml account = Instance.Registration.getAccount(callEvent.getAccountId());
						if (account == null) {
							LOG.error("Invalid account %s", callEvent.getAccountId());
							return;
						}
						String title = account.getChildValue("cth_contact_title");
						// The account's own title wins, and an empty one falls back to the theme
						// string.
						if(TextUtils.isEmpty(title)) title = Theme.getString("@call_through_contact");
						if(title == null) {
							LOG.error("No title for call-through");
							return;
						}
						// A contact is created only when the account flag is exactly "1".
						if("1".equals(account.getChildValue("createCallthroughContact"))) {
							Util.createCallThroughContact(title, number.get());
						}
					} finally {
						GsmCallUtil.dialGsm(number.get());
					}
				}
				@Override
				public void onPermissionDenied(@NonNull Permission group) {
					GsmCallUtil.dialGsm(number.get());
				}
			});
		} else {
			LOG.warning("Device can't call over GSM, call-through failed");
			return false;
		}
		return true;
	}
}
