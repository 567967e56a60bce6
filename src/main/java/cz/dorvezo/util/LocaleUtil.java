package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;

import java.util.Locale;

/**
 * Applies the language chosen in the settings.
 */
public class LocaleUtil {

    /**
     * Sets the stored language, if one is chosen, as the locale of the application's resources.
     */
    public static void apply() {
        // Read from the file, since the GUI context does not exist yet when the application starts.
        final String code = AndroidUtil.getApplicationContext()
                .getSharedPreferences(GuiContext.PREFERENCES, Context.MODE_PRIVATE).getString("language", "");
        // Empty or missing keeps the system language.
        if (TextUtils.isEmpty(code))
            return;
        // A language tag such as "cs" or "pt-BR".
        final Locale locale = Locale.forLanguageTag(code);
        // Also the default, so code formatting with Locale.getDefault() uses the chosen language.
        Locale.setDefault(locale);
        final Resources resources = AndroidUtil.getResources();
        // A copy, so the live configuration changes only through updateConfiguration.
        final Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
