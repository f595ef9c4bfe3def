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

    /** The builder's text with the value and the suffix appended. */
    public static String concat(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /** An id made of the prefix and the value, e.g. "gap_" + start time. */
    public static String buildId(long value, String prefix) {
        return prefix + value;
    }

    /** Logs the message with the value appended. */
    public static void appendAndLog(StringBuilder message, long value, String tag) {
        Log.d(tag, message.append(value).toString());
    }
}
