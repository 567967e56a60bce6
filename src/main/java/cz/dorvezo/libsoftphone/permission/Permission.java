package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import cz.dorvezo.ali.AndroidUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A group of runtime permissions, requested through the current activity.
 */
public class Permission {

    /** The answer to a request. */
    public enum Status {
        /** Not requested yet. */
        Unknown,
        Granted,
        /** Denied this time; asking again shows the system dialog again. */
        Denied,
        /** Denied with "don't ask again": only the app's settings can grant it now. */
        DeniedPermanently
    }

    /** Receives the answer to a request, on the main thread. */
    public interface OnResult {
        void onPermissionGranted(@NonNull Permission group);

        void onPermissionDenied(@NonNull Permission group);
    }

    /** Requests waiting for the activity's answer, by request code. */
    private static final Map<Integer, Permission> sPending = new HashMap<>();
    /**
     * Codes start at 0x100 and are handed out in turn, one per request that needs the dialog.
     */
    private static int sNextCode = 0x100;

    @NonNull
    private final String[] mPermissions;
    @NonNull
    private Status mStatus = Status.Unknown;
    private OnResult mCallback;

    private Permission(@NonNull String[] permissions) {
        mPermissions = permissions;
    }

    @NonNull
    public static Permission fromStrings(@NonNull String... permissions) {
        return new Permission(permissions);
    }

    @NonNull
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Answers at once when every permission is granted; otherwise asks the user through the
     * current activity, and denies when there is no activity to ask through.
     */
    public void request(@NonNull OnResult callback) {
        // Each request replaces the callback, so the latest caller gets the answer.
        mCallback = callback;
        boolean granted = true;
        // Every permission of the group must be held; one missing one makes the group ask for all
        // of them.
        for (String permission : mPermissions)
            granted &= AndroidUtil.checkPermission(permission);
        // Only an Activity can show the system dialog; any other context gets an immediate denial.
        final Context context = AndroidUtil.getContext();
        if (granted) {
            answer(Status.Granted);
        } else if (context instanceof Activity) {
            // The mask keeps the code within the lower 16 bits the support library accepts:
            // 0x10000 becomes 0x0000.
            final int code = sNextCode++ & 0xffff;
            // The pending entry lets onRequestPermissionsResult find this object by its code.
            sPending.put(code, this);
            ActivityCompat.requestPermissions((Activity) context, mPermissions, code);
        } else {
            answer(Status.Denied);
        }
    }

    /**
     * Hands the activity's answer to the request it belongs to.
     *
     * @return false when the request code is not one of ours
     */
    public static boolean onRequestPermissionsResult(@NonNull Activity activity, int requestCode,
                                                     @NonNull String[] permissions, @NonNull int[] results) {
        // Removing the entry means each code is answered once; a code not in the map belongs to
        // another caller.
        final Permission request = sPending.remove(requestCode);
        if (request == null)
            return false;
        // An empty result, as when the dialog was interrupted, counts as denied.
        Status status = results.length == 0 ? Status.Denied : Status.Granted;
        for (int i = 0; i < results.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                // The first refused permission decides: no rationale to show after a refusal means
                // "don't ask again" was chosen.
                status = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])
                         ? Status.Denied : Status.DeniedPermanently;
                break;
            }
        }
        request.answer(status);
        return true;
    }

    private void answer(@NonNull Status status) {
        mStatus = status;
        // The callback is taken now, so a later request() that replaces mCallback doesn't redirect
        // this answer.
        final OnResult callback = mCallback;
        // Posted even when answering at once, so the callback never runs inside request().
        AndroidUtil.handler.post(() -> {
            if (status == Status.Granted)
                callback.onPermissionGranted(this);
            else
                callback.onPermissionDenied(this);
        });
    }
}
