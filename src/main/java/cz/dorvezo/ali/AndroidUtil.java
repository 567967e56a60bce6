package cz.dorvezo.ali;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Map;

/**
 * Access to the Android context and resources from anywhere in the application.
 */
public class AndroidUtil {

    /**
     * Marks a class that uses members of the given API level.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.TYPE)
    public @interface ReflectionApi {
        /**
         * The API level of the members the marked class uses. Source retention means the compiler
         * drops the mark, so nothing can read it at run time.
         */
        int value();
    }

    /** Posts to the main thread. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** The most recent activity, or the application. */
    @Nullable
    private static Context sContext;

    /**
     * @return The current context: the most recent activity, or the application.
     */
    @Nullable
    public static Context getContext() {
        return sContext;
    }

    public static void setContext(@Nullable Context context) {
        // The context is held statically until it is replaced. Passing null clears it, and the
        // helpers below that dereference it then throw NullPointerException.
        sContext = context;
    }

    public static boolean hasContext() {
        return sContext != null;
    }

    /**
     * @return The Android application object, null before any context is set.
     */
    @Nullable
    public static Context getApplicationContext() {
        return sContext == null ? null : sContext.getApplicationContext();
    }

    @NonNull
    public static Resources getResources() {
        // Precondition: a context must be set, or this throws NullPointerException. Every
        // resource, service and permission helper here shares that rule.
        return sContext.getResources();
    }

    /**
     * Formats a string resource; for a plurals resource the first argument is the quantity.
     */
    @NonNull
    public static String getString(int id, Object... args) {
        final Resources res = getResources();
        // Plurals need getQuantityString, so the resource type picks the call. args[0] must be a
        // Number, and with no args this throws ArrayIndexOutOfBoundsException. The whole array,
        // quantity included, is passed as format arguments: with "%d calls" and args {3} the
        // result is "3 calls".
        if ("plurals".equals(res.getResourceTypeName(id))) {
            return res.getQuantityString(id, ((Number) args[0]).intValue(), args);
        }
        // With no args the text is returned unformatted, so a literal % in the resource is kept as
        // is.
        return args.length == 0 ? res.getString(id) : res.getString(id, args);
    }

    @NonNull
    public static String[] getStringArray(int id) {
        return getResources().getStringArray(id);
    }

    @Nullable
    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(sContext, id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(sContext, id);
    }

    @Nullable
    public static Bitmap getBitmap(int id) {
        return BitmapFactory.decodeResource(getResources(), id);
    }

    /**
     * @return The dimension in whole pixels.
     */
    public static int getDimension(int id) {
        // getDimensionPixelSize rounds to whole pixels, and a non-zero size comes out as at least
        // one pixel.
        return getResources().getDimensionPixelSize(id);
    }

    public static int getInteger(int id) {
        return getResources().getInteger(id);
    }

    public static boolean getBoolean(int id) {
        return getResources().getBoolean(id);
    }

    public static Object getSystemService(@NonNull String name) {
        return sContext.getSystemService(name);
    }

    @NonNull
    public static WindowManager getWindowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    public static int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    @NonNull
    public static String getApplicationId() {
        return sContext.getPackageName();
    }

    public static boolean checkPermission(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(sContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a toast with a formatted string resource.
     *
     * @param longDuration true for a long toast, false for a short one
     */
    public static void toast(boolean longDuration, int resId, Object... args) {
        Toast.makeText(sContext, getString(resId, args),
                       longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the task on the main thread later.
     */
    public static void rendezvous(@NonNull Runnable task) {
        // This always queues, even on the main thread, so the task runs only after the current
        // code returns.
        handler.post(task);
    }

    /**
     * Builds an element named rootName with a child element for each entry of the map.
     */
    @NonNull
    public static Xml toXml(@NonNull String rootName, @NonNull Map<?, ?> map) {
        final Xml xml = Xml.create(rootName);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys and values become text through String.valueOf, so a null value gives "null". A
            // key that is not a valid element name makes create or createElement throw. Children
            // follow the map's iteration order.
            xml.addChild(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return xml;
    }

    /**
     * @return a unless it is null, else b.
     */
    public static <T> T coalesce(T a, T b) {
        return a != null ? a : b;
    }

    public static <T> boolean contains(T[] array, T value) {
        // The match uses equals, so a null value matches a null element.
        return Arrays.asList(array).contains(value);
    }

    /** Null-safe equality. */
    public static boolean equals(Object a, Object b) {
        return Util.equals(a, b);
    }

    /**
     * @return true if this app is the device's default call app.
     */
    public static boolean isCallApp() {
        // TelecomManager.getDefaultDialerPackage needs API 23. Below that the app is never
        // reported as the call app.
        if (Build.VERSION.SDK_INT < 23)
            return false;
        final TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        return telecom != null && getApplicationId().equals(telecom.getDefaultDialerPackage());
    }

    /**
     * @return true if a cellular call is ringing or in progress.
     */
    public static boolean hasActiveGsmCall() {
        // Without READ_PHONE_STATE no call is reported, and the telephony service is not asked.
        if (!checkPermission(Manifest.permission.READ_PHONE_STATE))
            return false;
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
