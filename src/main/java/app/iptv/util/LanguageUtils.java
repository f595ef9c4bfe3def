/*
 * Chooses the UI language code. A non-empty selected_language saved in the private wave_iptv_prefs
 * file wins, and it is not checked against the supported set. Otherwise the system language is
 * used if supported, else "en". Example: with nothing saved, a German system gives "de" and a
 * Japanese one ("ja") gives "en".
 */
package app.iptv.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class LanguageUtils {

    public static final HashSet<String> SUPPORTED_LANGUAGES = new HashSet<>(
            Arrays.asList("fr", "en", "es", "it", "pt", "de", "pl", "tr", "nl", "ar", "hr")
    );

    public static String getPreferredLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE);
        String saved = prefs.getString("selected_language", "");

        if (saved != null && !saved.isEmpty()) {
            return saved;
        }

        String systemLang = Locale.getDefault().getLanguage();
        return SUPPORTED_LANGUAGES.contains(systemLang) ? systemLang : "en";
    }
}
