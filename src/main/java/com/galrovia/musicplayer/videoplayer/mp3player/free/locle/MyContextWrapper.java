/*
 * Builds a context whose resources use the language code stored under the "deflan" preference,
 * wrapped in a MyContextWrapper. When the preference is missing, empty or already matches the
 * current configuration's language, the wrapper holds a context that was not re-localized. Version
 * checks choose the API 24 locale list or the older single locale field for both reading and
 * writing. API 17 and later get a separate configuration context, while older versions update the
 * given context's resources in place.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.locle;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {
    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        String language;
        Context localizedContext = context;
        // "nul" is the fallback when the key is absent, and a stored "nul" is treated the same
        // way.
        String localeToSwitchTo = PreferenceManager.getDefaultSharedPreferences(context).getString("deflan", "nul");
        MyContextWrapper wrapper;
        if (localeToSwitchTo.equals("nul")) {
            wrapper = new MyContextWrapper(context);
        } else {
            Configuration config = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = getSystemLocale(config).getLanguage();
            } else {
                language = getSystemLocaleLegacy(config).getLanguage();
            }
            Locale locale;
            // Only language codes are compared: with a preference of "fr" and a system language of
            // "en" the locale is switched, while "en" against an "en_US" system locale is left
            // unchanged.
            if (!(localeToSwitchTo.equals("") || language.equals(localeToSwitchTo))) {
                locale = new Locale(localeToSwitchTo);
                // This changes the process-wide default locale, not just the returned context.
                Locale.setDefault(locale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(config, locale);
                } else {
                    setSystemLocaleLegacy(config, locale);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    localizedContext = context.createConfigurationContext(config);
                } else {
                    // Before API 17 the base context's own resources are changed, so the wrapper
                    // wraps that same context.
                    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                    localizedContext = context;
                }
            }
            wrapper = new MyContextWrapper(localizedContext);
        }
        return wrapper;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        // Only the first, highest-priority entry of the locale list is used.
        return config.getLocales().get(0);
    }

    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale) {
        try {
            config.setLocale(locale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        try {
            config.locale = locale;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
