package cz.dorvezo.softphone.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.RegistrationState;

/**
 * Helpers of the softphone's screens.
 */
public class Utils {

    /**
     * @return The text of the account's registration state.
     */
    @NonNull
    public static String getRegistrationStateLabel(@Nullable Xml account, @NonNull RegistrationState state) {
        switch (state) {
            case Registering:
                return AndroidUtil.getString(R.string.reg_state_registering);
            case Registered:
                return AndroidUtil.getString(R.string.reg_state_registered);
            case Unregistering:
                return AndroidUtil.getString(R.string.reg_state_unregistering);
            case Error:
                return AndroidUtil.getString(R.string.reg_state_error);
            default:
                return AndroidUtil.getString(R.string.reg_state_none);
        }
    }

    /**
     * @return The notification icon of the registration state.
     */
    @DrawableRes
    public static int getRegistrationStateIcon(@NonNull RegistrationState state) {
        switch (state) {
            case Registered:
                return R.drawable.ic_status_registered;
            case Error:
                return R.drawable.ic_status_error;
            case Registering:
            case Unregistering:
                return R.drawable.ic_status_registering;
            default:
                return R.drawable.ic_status_none;
        }
    }
}
