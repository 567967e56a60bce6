package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.ContactId;

/**
 * Drawing helpers of the softphone's screens.
 */
public class DrawableUtil {

    /**
     * @return The contact's photo, or null when the contact has none.
     */
    @Nullable
    public static Bitmap getContactPhoto(@Nullable ContactId contactId) {
        final Json.Dict contact = contactId == null ? null : Instance.Contacts.get(contactId);
        final Json avatar = contact == null ? null : contact.get("avatar");
        return avatar == null ? null
               : BitmapFactory.decodeFile(Instance.Contacts.getAvatarPath(avatar.asString()).getPath());
    }

    /**
     * @return The contact's photo, or the fallback when the contact has none.
     */
    @Nullable
    public static Bitmap getContactPhoto(@Nullable Bitmap fallback, @Nullable ContactId contactId) {
        final Bitmap photo = getContactPhoto(contactId);
        return photo != null ? photo : fallback;
    }
}
