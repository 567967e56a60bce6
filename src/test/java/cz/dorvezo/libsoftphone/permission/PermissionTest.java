/*
 * Checks how a permission request reports back to its OnResult callback. A permission already
 * granted answers granted, and one requested while the context is only the application answers
 * denied and ends as Denied. One asked through an activity is settled by the static request-result
 * entry point. mCallback appends "granted" or "denied" to mAnswers, so both the answers and their
 * order are checked through the list.
 */
package cz.dorvezo.libsoftphone.permission;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import cz.dorvezo.ali.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final List<String> mAnswers = new ArrayList<>();
    private final Permission.OnResult mCallback = new Permission.OnResult() {
        @Override
        public void onPermissionGranted(Permission group) {
            mAnswers.add("granted");
        }

        @Override
        public void onPermissionDenied(Permission group) {
            mAnswers.add("denied");
        }
    };

    @Test
    public void grantedAtOnceDeniedWithoutAnActivityAndAskedThroughTheActivity() {
        // With the application as context no permission prompt can be shown; only CALL_PHONE is
        // granted beforehand.
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Permission.fromStrings(Manifest.permission.CALL_PHONE).request(mCallback);
        Permission noActivity = Permission.fromStrings(Manifest.permission.READ_CONTACTS);
        noActivity.request(mCallback);
        // Callbacks arrive through the main looper, so it is drained before the answers are read.
        ShadowLooper.idleMainLooper();
        assertEquals("[granted, denied]", mAnswers.toString());
        assertEquals(Permission.Status.Denied, noActivity.getStatus());

        // Switching the context to a real activity lets the request go through it, where the
        // shadow records the requested permissions and request code.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AndroidUtil.setContext(activity);
        Permission contacts = Permission.fromStrings(Manifest.permission.READ_CONTACTS);
        contacts.request(mCallback);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // Feeds the recorded request back as denied; the test expects a permanent denial and a
        // third answer of "denied".
        Permission.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(Permission.Status.DeniedPermanently, contacts.getStatus());
        assertEquals("denied", mAnswers.get(2));
    }
}
