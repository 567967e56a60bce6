/*
 * Groups static helpers that work through the application context from AndroidUtil. They cover
 * system feature and emulator checks, and incoming-call mode checks against GuiContext and the
 * engine's accounts. They also build a dialog title view, set add-on flags in SharedPreferences,
 * open the app's settings page, and write a contact in one batched provider call. No state is kept
 * besides the logger.
 */
package cz.dorvezo.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Device and system helpers.
 */
public class Util {

    private static final Log LOG = new Log(Util.class);

    public static boolean checkSystemFeature(@NonNull String feature) {
        return AndroidUtil.getContext().getPackageManager().hasSystemFeature(feature);
    }

    /**
     * @return true when running on an emulator.
     */
    public static boolean isEmulator() {
        // Matches known build strings; any one of them makes the result true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
               || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
               || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * @return false when incoming calls are turned off ("off" incoming calls mode).
     */
    public static boolean isIncomingCallsAllowed() {
        // Any mode other than "off", including null, counts as allowed.
        return !"off".equals(GuiContext.instance().incomingCallsMode.get());
    }

    /**
     * @return true when an enabled account keeps the device awake for incoming calls: its own
     * "incomingCallsMode" is "keepAwake", or, without one, the global mode is.
     */
    public static boolean isAnyAccountKeepAwake() {
        final String global = GuiContext.instance().incomingCallsMode.get();
        // The loop below walks this array alongside the account indexes, so it needs them
        // ascending; for example, with accounts 0 to 3 and disabled {1, 3}, only 0 and 2 are
        // checked.
        final int[] disabled = Instance.Registration.getDisabledAccountIndexes();
        for (int i = 0, d = 0; i < Instance.Registration.getAccountCount(); i++) {
            // d moves on only when it matches, so each disabled index is used once.
            if (d < disabled.length && disabled[d] == i) {
                d++;
                continue;
            }
            final String mode = Instance.Registration.getAccount(Instance.Registration.getAccountId(i)).getChildValue("incomingCallsMode");
            // An account's own mode wins: null with global "keepAwake" gives true, while "off"
            // with global "keepAwake" does not count that account.
            if ("keepAwake".equals(mode != null ? mode : global))
                return true;
        }
        return false;
    }

    /**
     * @return A dialog title view showing the text.
     */
    @NonNull
    public static TextView createDialogTitle(@NonNull Context context, @NonNull String title) {
        final TextView view = new TextView(context);
        view.setText(title);
        view.setTextAppearance(context, android.R.style.TextAppearance_Large);
        // 16 dp in pixels; the bottom gets half, so at density 3 that is 48 px on three sides and
        // 24 px at the bottom.
        final int padding = Units.dp(16);
        view.setPadding(padding, padding, padding, padding / 2);
        return view;
    }

    /** The SharedPreferences file of the enabled add-ons. */
    public static final String ADDONS = "addons";

    /**
     * Enables the add-ons with the ids, as a restored purchase does.
     */
    public static void enableAddonsInList(@NonNull Collection<String> ids) {
        final SharedPreferences.Editor editor = AndroidUtil.getContext().getSharedPreferences(ADDONS, Context.MODE_PRIVATE).edit();
        for (String id : ids)
            editor.putBoolean(id, true);
        // apply writes in the background; flags of other ids in the file stay as they are.
        editor.apply();
    }

    /**
     * Opens the app's page of the system settings.
     */
    public static void showAppSettings() {
        final Context context = AndroidUtil.getContext();
        // NEW_TASK is needed because the application context is not an Activity.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Creates a contact named title holding the number.
     */
    public static void createCallThroughContact(@NonNull String title, @NonNull String number) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name make a local raw contact that is not tied to any sync
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                .build());
        // All three inserts go in one batch; a failure is only logged, and the caller is not told.
        try {
            AndroidUtil.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception x) {
            LOG.error("Failed to create the call-through contact: %s", x);
        }
    }
}
