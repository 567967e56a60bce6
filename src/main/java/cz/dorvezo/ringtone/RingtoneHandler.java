package cz.dorvezo.ringtone;

import android.content.ContentResolver;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.reflect.Resourceflector;

/**
 * Chooses the ringtones of calls.
 */
public class RingtoneHandler {

    private static final RingtoneHandler sInstance = new RingtoneHandler();

    @NonNull
    public static RingtoneHandler getInstance() {
        return sInstance;
    }

    /**
     * @return The ringtone of calls to the account: the device's default ringtone.
     */
    @NonNull
    public RingtoneItem getCurrentCallTone(@Nullable String accountId) {
        // Every account, including a null id, gets the same tone: the device's default ringtone.
        return new RingtoneItem(Settings.System.DEFAULT_RINGTONE_URI);
    }

    /**
     * @return The ringtone of the raw resource with the name, or null if there is none.
     */
    @Nullable
    public Ringtone getRingtone(@NonNull String name) {
        final int id = Resourceflector.resolve(name, "raw");
        // Resource id 0 means no raw resource has this name, so no ringtone is built.
        if (id == 0)
            return null;
        // An android.resource URI naming the resource by its numeric id, with the application id
        // as authority.
        final Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(AndroidUtil.getApplicationId()).appendPath(String.valueOf(id)).build();
        return RingtoneManager.getRingtone(AndroidUtil.getContext(), uri);
    }
}
