package stringutil;

import android.util.Log;

/**
 * Outlined log message helpers.
 */
public final class KeyBuilder {
    private KeyBuilder() {
    }

    /** prefix + value + suffix, to be completed by the caller. */
    public static StringBuilder builderWithLong(long value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /** Logs the message with the count appended. */
    public static void logWithCount(StringBuilder message, int count, String tag) {
        Log.d(tag, message.append(count).toString());
    }
}
