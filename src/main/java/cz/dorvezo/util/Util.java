package cz.dorvezo.util;

import android.content.ContentProviderOperation;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;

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
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
               || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
               || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * Creates a contact named title holding the number.
     */
    public static void createCallThroughContact(@NonNull String title, @NonNull String number) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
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
        try {
            AndroidUtil.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception x) {
            LOG.error("Failed to create the call-through contact: %s", x);
        }
    }
}
