package logging;

import android.util.Log;

/**
 * Outlined debug log helpers: the message is the builder's text with the value appended.
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static void appendAndLog(StringBuilder message, Object value, String tag) {
        Log.d(tag, message.append(value).toString());
    }

    public static void log(StringBuilder message, Object value, String tag) {
        appendAndLog(message, value, tag);
    }

    public static void logWithValue(int value, String message, String tag) {
        Log.d(tag, message + value);
    }
}
