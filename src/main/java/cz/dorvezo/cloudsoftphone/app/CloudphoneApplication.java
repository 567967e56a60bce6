/*
 * Loads and caches the start screen from the bundled initialScreen.xml asset, derives the theme
 * folder from a downloaded theme archive, and reports reprovisioning results to the user. Context
 * creation, reprovisioning and reset handling are native. Once the native library is loaded,
 * onLibraryLoaded runs any pending reset and registers a listener that checks again when the app
 * terminates.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class CloudphoneApplication extends SoftphoneApplication {
	/**
	 * Holds null until the first load. After that it holds either the InitialScreen or this
	 * reference object itself, which marks a load that produced null.
	 */
	private final AtomicReference<Object> mInitialScreen = new AtomicReference<>();

	/**
	 * Uses double-checked locking: the lock is taken only while nothing is cached, and the second
	 * read inside it stops two threads from both loading. If loadInitialScreen throws, nothing is
	 * stored, so the next call loads again.
	 */
	public InitialScreen getInitialScreen() {
		{
			Object value = mInitialScreen.get();

			if (value == null) {
				synchronized (mInitialScreen) {
					value = mInitialScreen.get();

					if (value == null) {
						InitialScreen actualValue = loadInitialScreen();

						if (actualValue == null) {
							value = mInitialScreen;
						}
						else {
							value = actualValue;
						}

						mInitialScreen.set(value);
					}
				}
			}

			if (value == mInitialScreen) {
				return null;
			}
			else {
				return (InitialScreen) value;
			}
		}
	}

	public static native void resetIfRequested();

	public static native void requestReset();

	@Override
	public native void createContext(@Nullable Xml appData);


	/**
	 * A reset requested before this point runs at once. A reset requested later runs through the
	 * registered listener when the app terminates.
	 */
	@Override
	protected void onLibraryLoaded() {
		super.onLibraryLoaded();

		resetIfRequested();

		onTerminated.add(mResetOnTerminated);
	}

	/** Held here, since onTerminated keeps its listeners only weakly. */
	private final OnTerminated mResetOnTerminated = new OnTerminated() {
			@Override
			public void onTerminated() {
				resetIfRequested();
			}
		};
	
	/**
	 * Works only while the application context is this class; any other type makes the cast throw.
	 */
	@NonNull
	public static CloudphoneApplication instance() {
		return (CloudphoneApplication) AndroidUtil.getApplicationContext();
	}

	public native void reprovision();

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Never returns null: an unreadable asset raises IllegalStateException, and a parse that
	 * yields null raises RuntimeException.
	 */
	@NonNull
	public InitialScreen loadInitialScreen() {
		try {
			Xml xml = Xml.parse(getAssets().open("initialScreen.xml"));
			if (xml == null) {
				throw new RuntimeException("Failed to parse initial screen XML");
			}

			return new InitialScreen(xml);
		}
		catch (IOException ex) {
			LOG.error("Failed to load initial screen XML: %s", ex);
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Strips the extension and keeps the same folder, so themes/brand.zip gives themes/brand. The
	 * archive name must contain a dot, because lastIndexOf returning -1 makes substring throw.
	 */
	@Override
	@Nullable
	public File getThemePath() {
		File zip = CloudphoneContext.getDownloadedThemeZip();
		final File file;

		if (zip == null) {
			file = null;
		}
		else {
			final String name = zip.getName();
			file = new File(zip.getParent(), name.substring(0, name.lastIndexOf('.')));
		}
		return file;
	}

	/**
	 * Reloads the theme before telling the user. A long snackbar is used only when the current
	 * activity's content view is a CoordinatorLayout or sits directly in one; every other case
	 * shows a toast.
	 */
	public void onReprovisioningResult(boolean success) {
		LOG.debug("reprovisioning done");
		Theme.instance().reload();

		Context ctx = AndroidUtil.getContext();

		if (ctx instanceof Activity) {
			View content = ((Activity) ctx).getContentView();
			if (content != null && (content instanceof CoordinatorLayout
					|| content.getParent() instanceof CoordinatorLayout)) {
				Snackbar.make(content, success
						? R.string.reprovisioning_success
						: R.string.reprovisioning_fail, Snackbar.LENGTH_LONG).show();
			}
			else {
				AndroidUtil.toast(true, success
						? R.string.reprovisioning_success
						: R.string.reprovisioning_fail);
			}
		}
		else {
			AndroidUtil.toast(true, success
					? R.string.reprovisioning_success
					: R.string.reprovisioning_fail);
		}
	}

	public static final String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";
}
