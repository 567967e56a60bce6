package cz.dorvezo.data;

import android.support.annotation.NonNull;

/**
 * A ringtone: a Uri, or the name of a raw resource.
 */
public class RingtoneItem {

    @NonNull
    private final Object mResource;

    public RingtoneItem(@NonNull Object resource) {
        // Any object is kept as given; its type is not checked.
        mResource = resource;
    }

    @NonNull
    public Object getResource() {
        return mResource;
    }
}
