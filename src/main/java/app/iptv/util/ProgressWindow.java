/*
 * Computes a programme's time window after the catch-up offset, whether it is airing now, and how
 * far through it is as a percentage clamped to 0–100.
 */
package app.iptv.util;

import android.content.Context;

public final class ProgressWindow {
    public final long start;
    public final long end;
    public final boolean active;
    public final int percent;

    /**
     * Parameters run start, percent, end, active, unlike the field order.
     */
    public ProgressWindow(long start, int percent, long end, boolean active) {
        this.start = start;
        this.end = end;
        this.active = active;
        this.percent = percent;
    }

    public static ProgressWindow of(Context ctx, long rawStart, long rawEnd) {
        if (ctx == null) {
            return null;
        }
        if (rawStart <= 0 || rawEnd <= rawStart) {
            return null;
        }

        long start = IptvUtils.applyCatchupOffset(ctx, rawStart);
        long end = IptvUtils.applyCatchupOffset(ctx, rawEnd);

        long now = System.currentTimeMillis();
        boolean active = (now >= start) && (now < end);

        int pct = 0;
        if (end > start) {
            long pos = Math.max(start, Math.min(now, end));
            // Now is clamped into the window first; e.g. start 1000, end 3000, now 2500 gives 1500
            // * 100 / 2000 = 75, and any now past end gives 100.
            pct = (int) ((pos - start) * 100 / Math.max(1L, end - start));
        }

        return new ProgressWindow(start, Math.max(0, Math.min(100, pct)), end, active);
    }

    public final boolean isValid() {
        return end > start;
    }
}
