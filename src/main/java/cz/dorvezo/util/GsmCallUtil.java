/*
 * Places ordinary telephone calls through the platform dialer and reports which app handles them,
 * choosing an implementation for the running API level once, when the class loads. Below API 21
 * calls target the phone package and from API 21 the telecom server package. When that package
 * cannot take a tel: call, a system app that can is searched for, and if none is found the intent
 * is left for the system to resolve. From API 23 calls go straight through
 * TelecomManager.placeCall, the default dialer comes from TelecomManager, and the app can ask the
 * user to make it the default dialer. The static methods only forward to the chosen
 * implementation.
 */
package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;

import java.util.List;

public class GsmCallUtil {

    /**
     * Chosen once at class load; each newer class overrides only what differs and inherits
     * everything else from Api16.
     */
    private static final Api16 API =
            Build.VERSION.SDK_INT >= 23 ? new Api23()
                                         :
            Build.VERSION.SDK_INT >= 21 ? new Api21()
                                         : new Api16();

    public static void dialGsm(String number) {
        API.dialGsm(number);
    }

    public static @CheckResult ApplicationInfo getDefaultSystemDialerApplicationInfo(String telephonyNumber) {
        return API.getDefaultSystemDialerApplicationInfo(telephonyNumber);
    }

    public static void requestDialerPackageChange() {
        API.requestDialerPackageChange();
    }

    public static boolean checkSystemFeature() {
        // Also returns true when Util.isEmulator() does, whatever the telephony feature says.
        return Util.checkSystemFeature(PackageManager.FEATURE_TELEPHONY) || Util.isEmulator();
    }

    private static class Api16 {
        @CheckResult
        public ApplicationInfo getDefaultSystemDialerApplicationInfo(String phoneNumber) {
            final Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.fromParts("tel", phoneNumber, null));
            // Restricting the intent to the expected package makes resolveActivityInfo report only
            // whether that package handles ACTION_CALL for this number.
            callIntent.setPackage(getExpectedDialerPackage());

            final ActivityInfo info = callIntent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                // tryFindSystemDialerApplicationInfo clears the package on callIntent, but the
                // intent is not used afterwards here.
                return tryFindSystemDialerApplicationInfo(callIntent);
            } else {
                return info.applicationInfo;
            }
        }

        protected String getExpectedDialerPackage() {
            return "com.android.phone";
        }

        public void dialGsm(String number) {
            final Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.fromParts("tel", number, null));
            callIntent.setPackage(getExpectedDialerPackage());

            final ActivityInfo info = callIntent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(),
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Fallback order: the expected package, then the first system app found that can take
            // the call, then no package at all, leaving resolution to the system.
            if (info == null) {
                final ApplicationInfo systemDialerApplication = tryFindSystemDialerApplicationInfo(callIntent);
                if (systemDialerApplication != null) {
                    callIntent.setPackage(systemDialerApplication.packageName);
                } else {
                    callIntent.setPackage(null);
                }
            }

            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-activity context such as
            // the application. A SecurityException, for example when the CALL_PHONE permission is
            // missing, is swallowed, so the call simply does not start.
            try {
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.instance().startActivity(callIntent);
            } catch (SecurityException e) {
            }
        }

        private ApplicationInfo tryFindSystemDialerApplicationInfo(Intent callIntent) {
            ApplicationInfo applicationInfo = null;

            // Clearing the package widens the query to every activity that handles the call, and
            // the first one with FLAG_SYSTEM wins, in the order the package manager returns them.
            // This changes the caller's intent, which dialGsm then overwrites with the package
            // found or with null.
            callIntent.setPackage(null);
            List<ResolveInfo> list = AndroidUtil.getContext().getPackageManager().queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : list) {
                if (resolveInfo.activityInfo.applicationInfo == null) {
                    continue;
                }
                if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    applicationInfo = resolveInfo.activityInfo.applicationInfo;
                    break;
                }
            }
            return applicationInfo;
        }

        /**
         * Does nothing here and on API 21; only Api23 asks to change the default dialer.
         */
        public void requestDialerPackageChange() {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Api21 extends Api16 {

        @Override
        protected String getExpectedDialerPackage() {
            return "com.android.server.telecom";
        }
    }

    @AndroidUtil.ReflectionApi(23)
    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23 extends Api16 {

        private TelecomManager getTelecomManager() {
            return (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
        }

        @Override
        public void dialGsm(String number) {
            final Uri uri = Uri.fromParts("tel", number, null);
            final Bundle extras = new Bundle();
            try {
                // No package lookup is needed because TelecomManager routes the call itself; the
                // empty Bundle passes no extra options, and a SecurityException is swallowed as in
                // Api16.
                getTelecomManager().placeCall(uri, extras);
            } catch (SecurityException e) {
            }
        }

        @Override
        public @CheckResult ApplicationInfo getDefaultSystemDialerApplicationInfo(String phoneNumber) {
            // Unlike Api16, this ignores the number and asks TelecomManager which package is the
            // default dialer; a package name the package manager does not know gives null.
            final TelecomManager telecomManager = getTelecomManager();
            ApplicationInfo info = null;
            try {
                info = AndroidUtil.getContext().getPackageManager().
                        getApplicationInfo(telecomManager.getDefaultDialerPackage(),
                                PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return info;
        }

        @Override
        public void requestDialerPackageChange() {
            final Context context = AndroidUtil.getContext();
            if (context != null) {
                // Opens the system prompt that asks the user to make this app the default dialer;
                // with no context, nothing happens.
                final Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());
                context.startActivity(intent);
            }
        }
    }
}
