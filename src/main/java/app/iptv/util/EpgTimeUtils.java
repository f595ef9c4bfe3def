package app.iptv.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EpgTimeUtils {

    private static final String TAG = "EpgTimeUtils";

    // XMLTV timestamps: yyyyMMddHHmmss + optional timezone (+HHmm, -HH:mm, Z, etc.)
    public static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("^(\\d{14})(?:\\s*([+-]\\d{2}:?\\d{2}|Z))?$");

    /**
     * Normalises an XMLTV {@code start} timestamp into {@code "yyyyMMddHHmmss +0000"}.
     *
     * <p>If an offset is present it is subtracted to produce a UTC time. If no offset is
     * present, or the format is not recognised, the trimmed string is returned unchanged.
     */
    public static String normalizeTimestamp(String timestamp) {
        // Null in, null out. Blank input comes back as the empty string.
        if (timestamp == null) return null;
        String trimmed = timestamp.trim();
        if (trimmed.isEmpty()) return trimmed;

        Matcher matcher = TIMESTAMP_PATTERN.matcher(trimmed);
        if (!matcher.matches()) return trimmed; // unknown format — leave unchanged

        // Group 1 is always the 14 digits. Group 2 is null when no offset follows them.
        String base = matcher.group(1);
        String zone = matcher.group(2);

        if (zone == null) {
            // No time zone info found: leave unchanged
            return trimmed;
        }

        // Case: offset already present and equal to UTC. Just append +0000 and return
        if ("Z".equalsIgnoreCase(zone) || "+0000".equals(zone) || "+00:00".equals(zone)) {
            // The offset is already zero, so only the suffix changes. "-0000" and "-00:00" are not
            // matched here; they take the arithmetic path and end with the same digits.
            return appendUtcOffset(base);
        }

        // Case. Non-UTC offset — compute UTC epoch manually, then reformat as +0000
        // Extract offset minutes from zone string
        int offsetMinutes = Integer.MIN_VALUE;
        try {
            // Dropping the colon makes "+05:30" and "+0530" parse the same. The pattern guarantees
            // a sign plus four digits here.
            String clean = zone.replace(":", "");
            if (clean.length() >= 5) {
                int sign = clean.charAt(0) == '-' ? -1 : 1;
                int hours = Integer.parseInt(clean.substring(1, 3));
                int mins = Integer.parseInt(clean.substring(3, 5));
                // Example: "-0330" gives -1 * (3*60 + 30) = -210 minutes.
                offsetMinutes = sign * (hours * 60 + mins);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to extract offset minutes from: " + zone, e);
        }

        // MIN_VALUE marks an offset that could not be read. The input is then returned unchanged
        // rather than guessed.
        if (offsetMinutes == Integer.MIN_VALUE) return trimmed;

        // Parse base as UTC and subtract the offset to get the real UTC epoch
        long utcMillis = Long.MIN_VALUE;
        if (base != null && base.length() == 14) {
            try {
                int year = Integer.parseInt(base.substring(0, 4));
                int month = Integer.parseInt(base.substring(4, 6)) - 1;
                int day = Integer.parseInt(base.substring(6, 8));
                int hour = Integer.parseInt(base.substring(8, 10));
                int minute = Integer.parseInt(base.substring(10, 12));
                int second = Integer.parseInt(base.substring(12, 14));

                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Calendar months are zero-based, hence the -1 above. The calendar is lenient by
                // default, so an out-of-range field such as day 32 rolls over instead of throwing.
                cal.set(year, month, day, hour, minute, second);
                cal.set(Calendar.MILLISECOND, 0);

                // base time is local to offset → true UTC = local - offset
                cal.add(Calendar.MINUTE, -offsetMinutes);
                // Example: base 12:00:00 at +0200 (120 minutes) becomes 10:00:00 UTC, and at -0500
                // it becomes 17:00:00 UTC. Crossing midnight also moves the date digits.
                utcMillis = cal.getTimeInMillis();
            } catch (Exception e) {
                Log.w(TAG, "Failed to convert base timestamp to UTC millis: " + base, e);
            }
        }

        // Also reached when the base digits fail to parse. The original string is kept.
        if (utcMillis == Long.MIN_VALUE) return trimmed;

        // Reformat as yyyyMMddHHmmss +0000 (UTC)
        try {
            // Locale.US keeps ASCII digits whatever the device locale. The quoted literal makes
            // every output end in " +0000".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss' +0000'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date(utcMillis));
        } catch (Exception e) {
            Log.w(TAG, "Failed to format UTC timestamp, millis=" + utcMillis, e);
            // Last resort — force UTC even on format failure
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            return appendUtcOffset(sdf.format(new Date(utcMillis)));
        }
    }

    // ── Helper ───────────────────────────────────────────────────────────────

    public static String appendUtcOffset(String base14) {
        // Produces "yyyyMMddHHmmss +0000"
        return base14 != null && base14.length() == 14 ? base14 + " +0000" : base14;
    }
}
