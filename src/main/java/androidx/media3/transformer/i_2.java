package androidx.media3.transformer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

/**
 * The app's shared one-line helpers (log lines, toasts, boolean preferences) that its screens call
 * under this name; not part of Media3.
 */
public final class i_2 {

    private i_2() {
    }

    /** Logs prefix + value + suffix as a warning. */
    public static void q(int value, String prefix, String suffix, String tag) {
        Log.w(tag, prefix + value + suffix);
    }

    /** Logs prefix + value + suffix as a warning. */
    public static void u(String prefix, Object value, String suffix, String tag) {
        Log.w(tag, prefix + value + suffix);
    }

    /** Stores one boolean preference. */
    public static void r(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Shows the string resource as a toast of the given length. */
    public static void s(Context context, int resId, Context owner, int duration) {
        Toast.makeText(owner, context.getString(resId), duration).show();
    }

    /** Shows the string resource as a toast of the given length. */
    public static void t(Context context, int resId, Context owner, int duration) {
        s(context, resId, owner, duration);
    }

    /** Logs the message with the value appended. */
    public static void v(StringBuilder message, long value, String tag) {
        Log.d(tag, message.append(value).toString());
    }

    /** Logs the message with the flag appended. */
    public static void w(StringBuilder message, boolean value, String tag) {
        Log.d(tag, message.append(value).toString());
    }

    /** Joins the parts into one message. */
    public static String m(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /** Joins the parts into one message. */
    public static String n(Object... parts) {
        return m(parts);
    }
}
