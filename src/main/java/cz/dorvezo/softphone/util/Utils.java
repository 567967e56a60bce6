package cz.dorvezo.softphone.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.util.Units;

/**
 * Helpers of the softphone's screens.
 */
public class Utils {

    /**
     * @return The number without separators (spaces, dashes, dots, brackets), or def when the
     * text is not a phone number.
     */
    public static String stripNumber(@NonNull String number, String def) {
        // def is trimmed as well, so it must not be null.
        final String trimmed = number.trim();
        // The text must start with an optional + and then a digit, * or #. After that only digits,
        // *, #, spaces and ( ) . / - may follow. Example: " +12 (345) 678-90" gives "+123456789";
        // "abc" gives def.
        return trimmed.matches("\\+?[0-9*#][0-9*# ()./-]*") ? trimmed.replaceAll("[ ()./-]", "") : def.trim();
    }

    /**
     * Colours the field's text cursor.
     */
    public static void setEditTextCursorColor(@NonNull EditText editText, int color) {
        // setTextCursorDrawable exists only from API 29. Older systems keep the theme's cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            final GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(Units.dp(2), 0);
            editText.setTextCursorDrawable(cursor);
        }
    }

    /**
     * @return The address the web tab opens; "" for none.
     */
    @NonNull
    public static String getTabUrl() {
        return SoftphoneGuiContext.instance().tabUrl.get();
    }

    /**
     * @return The height of the status bar in pixels, 0 when the system has none.
     */
    public static int getStatusBarHeight(@NonNull Resources resources) {
        // The platform's dimension is looked up by name. An id of 0 means it was not found.
        final int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }

    /**
     * Reaches the number the way the set's dial action says.
     *
     * @param origin Where the action comes from, such as "History"
     * @param forcedAccountId The account to dial from, or null for the default one
     */
    public static void performCallAction(@NonNull String number, @NonNull DialActionSet dialActionSet,
                                         @NonNull String origin, @Nullable String forcedAccountId) {
        final StreamParty party = new StreamParty(number);
        // The party is matched against the forced account, or against null when there is none.
        party.match(forcedAccountId);
        performCallAction(party, dialActionSet, origin, forcedAccountId);
    }

    /**
     * Reaches the party the way the set's dial action says: a message opens the conversation,
     * everything else goes to the library.
     */
    public static void performCallAction(@NonNull StreamParty party, @NonNull DialActionSet dialActionSet,
                                         @NonNull String origin, @Nullable String forcedAccountId) {
        final DialAction action = dialActionSet.get("");
        if (action == DialAction.Text) {
            final Context context = AndroidUtil.getContext();
            // The start comes from the application context, not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            context.startActivity(new Intent(context, MessageDetailActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(SoftphoneActivity.EXTRA_STREAM_KEY, EventStream.getSingle(party, true).key)
                    .putExtra(SoftphoneActivity.EXTRA_SHOW_KEYBOARD, true));
        } else {
            // Every action but Text goes to the library, with the forced account or null.
            Instance.Calls.perform(party, action, forcedAccountId);
        }
    }

    /**
     * @return The text of the account's registration state.
     */
    @NonNull
    public static String getRegistrationStateLabel(@Nullable Xml account, @NonNull RegistrationState state) {
        // Any state not listed here shows the "none" text.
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
        // Registering and Unregistering share one icon. Any state not listed gets the "none" icon.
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
