package cz.dorvezo.theme.loader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.Theme;

/**
 * Loads a string given by a theme value: a literal, or an "@name" theme resource.
 */
public class StringLoader {

    @NonNull
    private final String mValue;

    public StringLoader(@NonNull Json value) {
        // Read once; a "@name" value is looked up on each get.
        mValue = value.asString();
    }

    /**
     * @return The literal, or the theme string a "@name" value refers to (null if there is none).
     */
    @Nullable
    public String get() {
        // "@title" is read from the theme file "title.txt", else the resource "title".
        return mValue.startsWith("@") ? Theme.getString(mValue) : mValue;
    }
}
