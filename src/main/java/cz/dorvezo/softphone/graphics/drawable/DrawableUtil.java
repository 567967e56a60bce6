package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.ContactId;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.Units;

/**
 * Drawing helpers of the softphone's screens.
 */
public class DrawableUtil {

    /**
     * @return The contact's photo, or null when the contact has none.
     */
    @Nullable
    public static Bitmap getContactPhoto(@Nullable ContactId contactId) {
        // A null id, an unknown contact and a contact without "avatar" all give null.
        final Json.Dict contact = contactId == null ? null : Instance.Contacts.get(contactId);
        final Json avatar = contact == null ? null : contact.get("avatar");
        // decodeFile also gives null when the file can't be read or decoded.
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

    @Nullable
    public static Bitmap decodeBitmapFromResource(@NonNull Resources resources, @DrawableRes int id) {
        // Null when the resource can't be decoded as a bitmap, such as a vector drawable.
        return BitmapFactory.decodeResource(resources, id);
    }

    /**
     * Sets how opaque the view's background is, from 0 to 255.
     */
    public static void setButtonAlpha(@NonNull View view, int alpha) {
        final Drawable background = view.getBackground();
        // mutate() keeps the alpha off other views that share the same drawable state.
        if (background != null)
            background.mutate().setAlpha(alpha);
    }

    /**
     * Tints the drawable with the colour.
     */
    public static void setDrawableColor(@Nullable Drawable drawable, int color) {
        if (drawable != null)
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Gives the button its icon and background colour.
     *
     * @param large true for the large hang-up button, false for the smaller ones
     */
    public static void decoreButton(@NonNull FloatActionButton button, @Nullable Drawable icon, int color, boolean large) {
        button.setIconDrawable(icon);
        button.setButtonBackground(color);
        // The button is a square of 72 dp or 56 dp, converted to pixels.
        final int size = Units.dp(large ? 72 : 56);
        button.setLayoutDimensions(size, size);
    }

    /**
     * @return The drawable, mirrored while the layout runs right to left.
     */
    @Nullable
    public static Drawable getRtlDrawable(@Nullable Drawable drawable) {
        // setAutoMirrored exists from API 19. The flag is only set while the layout is right to
        // left and is never cleared here.
        if (drawable != null && Build.VERSION.SDK_INT >= 19
            && AndroidUtil.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            drawable.setAutoMirrored(true);
        return drawable;
    }

    /**
     * @return A rounded rectangle of the colour.
     */
    @NonNull
    public static Drawable getRoundRect(int color, float radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
