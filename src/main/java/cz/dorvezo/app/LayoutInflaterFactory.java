package cz.dorvezo.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Provides an Android LayoutInflater.Factory2
 *
 * @warning Use with caution
 */
public class LayoutInflaterFactory {
	/** My log. */
	private static final Log LOG = new Log(LayoutInflaterFactory.class);

	/**
	 * The factory.
	 */
	protected static class Factory implements LayoutInflater.Factory2 {
		/**
		 * @see LayoutInflater.Factory#onCreateView(String, Context, AttributeSet)
		 */
		@Nullable
		@Override
		public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
			return LayoutInflaterFactory.createView(null, name, context, attrs);
		}

		/**
		 * @see LayoutInflater.Factory2#onCreateView(View, String, Context, AttributeSet)
		 */
		@Nullable
		@Override
		public View onCreateView(@Nullable View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
			return LayoutInflaterFactory.createView(parent, name, context, attrs);
		}
	}

	/**
	 * The signature of view's constructor.
	 */
	private static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class<?>[] {Context.class, AttributeSet.class};

	/**
	 * Builtin prefixes.
	 */
	private static final String[] PREFIXES = new String[] {
			"android.view.", "android.widget.", "android.webkit.", "android.app.",
	};

	/**
	 * Information about the view.
	 */
	private static class Info {
		/** The view class. */
		@NonNull Class<? extends View> cls;
		/** The view's constructor. */
		@Nullable Constructor<? extends View> constructor;

		/**
		 * Constructor.
		 */
		Info(@NonNull Class<? extends View> cls) throws NoSuchMethodException {
			this.cls = cls;
			Constructor<? extends View> ctor;
			try {
				// A missing (Context, AttributeSet) constructor is kept as null so the class stays
				// cached and createView() can report it.
				ctor = cls.getConstructor(CONSTRUCTOR_SIGNATURE);
			} catch(NoSuchMethodException x) {
				ctor = null;
			}
			this.constructor = ctor;
		}
	}

	/**
	 * A map of view information dictionary indexed by the view name.
	 */
	private static HashMap<String, Info> sInfoMap = new HashMap<String, Info>();

	/**
	 * Create the inflater and attach the factory
	 * 
	 * @param activity Activity to inflate views for 
	 */
	@NonNull
	public static LayoutInflater create(@NonNull Activity activity) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.setFactory2(new Factory());
		return inflater;
	}

	/**
	 * Get view information for an ALREADY a QUALIFIED class name.
	 */
	@Nullable
	private static Info getInfoExact(@NonNull String name) {
		Info info;
		// Null values are cached too, so a failed lookup is not retried.
		if(sInfoMap.containsKey(name)) {
			// Use the cached data, It can be null to indicate it's unknown
			info = sInfoMap.get(name);
		} else {
			try {
				Class<?> c = AndroidUtil.getContext().getClassLoader().loadClass(name);
				info = new Info(c.asSubclass(View.class));
				sInfoMap.put(name, info);
			} catch (Exception e) {
				// Failures are not cached here; getInfo() caches the combined result for short
				// names.
				info = null;
			}
		}
		return info;
	}

	/**
	 * Get view information for a potentially unqualified class name.
	 */
	@Nullable
	private static Info getInfo(@NonNull String name) {
		Info result;
		if(sInfoMap.containsKey(name)) {
			result = sInfoMap.get(name);
		} else if(name.indexOf('.') < 0) {
			Info info = null;
			for(String prefix: PREFIXES) {
				String fqn = prefix + name;
				if((info = getInfoExact(fqn)) != null)
					break;
			}
			sInfoMap.put(name, info);
			result = info;
		} else {
			result = getInfoExact(name);
		}
		return result;
	}

	/**
	 * Creates a view instance.
	 */
	@Nullable
	private static View createView(
		@Nullable View parent,
		@NonNull String name,
		@NonNull Context context,
		@NonNull AttributeSet attrs)
	{
		// The AppCompat delegate gets first try so compat widgets replace platform ones;
		// reflection is only the fallback.
		AppCompatDelegate delegate = (context instanceof Activity)
				? ((Activity)context).getDelegate()
				: null;
		View result = (delegate == null)
				? null
				: delegate.createView(parent, name, context, attrs);
		if(result == null) {
			Info info = getInfo(name);
			if(info == null) {
				LOG.error("Unknown view %s", name);
			} else if(info.constructor == null) {
				LOG.error("No default constructor for %s", name);
			} else {
				try {
					result = info.constructor.newInstance(context, attrs);
				} catch(Exception e) {
					LOG.error("Failed to inflate %s: %s", name, e);
				}
			}
		}
		// Null when nothing could create the view, letting LayoutInflater fall back to its own
		// handling.
		return result;
	}

	/**
	 * Return the class for the given view tag.
	 */
	@Nullable
	public static Class<? extends View> findViewClass(@NonNull String name) {
		Info info = getInfo(name);
		return info == null
				? null
				: info.cls;
	}
}
