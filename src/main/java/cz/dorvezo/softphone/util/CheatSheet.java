package cz.dorvezo.softphone.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a view's content description as a toast on a long press, for buttons without a label.
 */
public class CheatSheet {

    public static void setup(@NonNull View view) {
        // This replaces any long-click listener the view already had.
        view.setOnLongClickListener(v -> {
            final CharSequence description = v.getContentDescription();
            // Returning false leaves the long press unconsumed, so views without a description get
            // no toast.
            if (TextUtils.isEmpty(description))
                return false;
            Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT).show();
            return true;
        });
    }
}
