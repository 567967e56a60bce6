/*
 * Static helpers that turn an input stream, a string or a bitmap into a bitmap, color, drawable or
 * text, returning null instead of throwing when the input is null or cannot be decoded. The stream
 * overloads chain together: toColor(stream) reads the text with toString and then parses it, and
 * toDrawable(stream) decodes a bitmap with toBitmap and then wraps it.
 */
package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Conversions {

    public static
    @Nullable
    Bitmap toBitmap(InputStream stream) {
        Bitmap bitmap = null;

        if (stream != null) {
            try {
                // decodeStream already returns null for data it cannot decode; catching
                // OutOfMemoryError turns an image too large for memory into the same null result.
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (OutOfMemoryError error) {
                // Memory exhausted
                bitmap = null;
            }
        }

        return bitmap;
    }

    public static
    @Nullable
    Integer toColor(InputStream stream) {
        return toColor(toString(stream));
    }

    public static
    @Nullable
    Integer toColor(String string) {
        Integer color = null;

        if (!TextUtils.isEmpty(string)) {
            try {
                // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and some color names,
                // and yields an ARGB int; for example "#FF0000" gives 0xFFFF0000.
                color = Color.parseColor(string);
            } catch (IllegalArgumentException exception) {
                // Invalid format
            }
        }

        return color;
    }

    public static
    @Nullable
    Drawable toDrawable(InputStream stream) {
        return toDrawable(toBitmap(stream));
    }

    public static
    @Nullable
    Drawable toDrawable(Bitmap bitmap) {
        Drawable drawable = null;

        if (bitmap != null) {
            // A bitmap decoded from a compiled nine-patch image carries a chunk that describes its
            // stretchable areas; with that chunk the result stretches as a nine-patch, otherwise
            // it scales as a plain bitmap.
            byte[] chunk = bitmap.getNinePatchChunk();

            if (chunk != null) {
                drawable = new NinePatchDrawable(AndroidUtil.getResources(), bitmap, chunk,
                                                 new Rect(), null);
            } else {
                drawable = new BitmapDrawable(AndroidUtil.getResources(), bitmap);
            }
        }

        return drawable;
    }

    public static
    @Nullable
    String toString(InputStream stream) {
        String string = null;
        if (stream != null) {
            StringBuilder str = new StringBuilder();

            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                String      inputLine;
                // An empty stream gives null rather than an empty string.
                if ((inputLine = in.readLine()) == null) {
                    return string;
                }
                str.append(inputLine);
                // Lines are rejoined with '\n' and no trailing newline, so "a\nb\n" reads back as
                // "a\nb", and "\r\n" line endings also become '\n'.
                while ((inputLine = in.readLine()) != null) {
                    str.append('\n');
                    str.append(inputLine);
                }
                in.close();
            } catch (IOException e) {
                // ignore
            }

            // After an IOException, whatever text was read before the failure is still returned.
            string = str.toString();
        }
        return string;
    }
}
