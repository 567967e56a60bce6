package cz.dorvezo.softphone.graphics.drawable;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.ContactId;

/**
 * Contact pictures: the photo, or the initial of the name on a colour of the caller.
 */
public class ContactDrawable {

    /**
     * @return A stable colour of the palette for the address.
     */
    public static int pickColor(@Nullable String genericUri, @NonNull TypedArray palette) {
        // Masking the sign bit keeps the index non-negative for any hash, including
        // Integer.MIN_VALUE. For example, hash -7 becomes 2147483641, which modulo a 20-colour
        // palette gives 1. A null address takes the first colour.
        final int index = genericUri == null ? 0 : (genericUri.hashCode() & 0x7fffffff) % palette.length();
        // Gray when the palette entry holds no colour.
        return palette.getColor(index, Color.GRAY);
    }

    /**
     * @return The large icon of a notification, size by size pixels: the given icon scaled,
     * else the initial of the name (or the address) on the caller's colour.
     */
    @NonNull
    public static Bitmap getNotificationBitmap(@Nullable Bitmap largeIcon, @NonNull Resources resources,
                                               @Nullable ContactId contactId, @Nullable String uriOrName,
                                               @Nullable String genericUri, int size) {
        // A given icon is scaled to size by size, so a non-square icon is stretched.
        if (largeIcon != null)
            return Bitmap.createScaledBitmap(largeIcon, size, size, true);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TypedArray palette = resources.obtainTypedArray(R.array.color_list_500);
        paint.setColor(pickColor(genericUri, palette));
        // The colour has been read, so the TypedArray is released right away.
        palette.recycle();
        // The circle fills the square, and the new bitmap's corners stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!TextUtils.isEmpty(uriOrName)) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Moving the baseline by half of descent plus ascent (ascent is negative) centres the
            // glyph. For example, size 80, ascent -30 and descent 8 put the baseline at 40 + 11 =
            // 51.
            canvas.drawText(uriOrName.substring(0, 1).toUpperCase(), size / 2f,
                            size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }

    /**
     * @return The contact's photo, or the initial of the name on the caller's colour.
     */
    @NonNull
    public static Drawable getContactDrawable(@Nullable Bitmap photo, @NonNull Resources resources, @Nullable ContactId contactId,
                                              @Nullable String displayName, @Nullable String uri) {
        // 40 dp in pixels; for example, density 2.0 gives 80.
        final int size = Math.round(40 * resources.getDisplayMetrics().density);
        return new BitmapDrawable(resources, getNotificationBitmap(photo, resources, contactId, displayName, uri, size));
    }

    /**
     * @return The placeholder picture of a contact: the initial of the name on the caller's
     * colour.
     */
    @NonNull
    public static Drawable getDefaultImageForContact(@NonNull Resources resources, @Nullable ContactId contactId,
                                                     @Nullable String name, @Nullable String genericUri) {
        return getContactDrawable(null, resources, contactId, name, genericUri);
    }

    /**
     * @return The contact's photo as a drawable.
     */
    @NonNull
    public static Drawable getImageForContact(@NonNull Resources resources, @NonNull Bitmap photo) {
        return new BitmapDrawable(resources, photo);
    }

    /**
     * @return The drawable drawn on a bitmap of the size.
     */
    @NonNull
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into its old bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
