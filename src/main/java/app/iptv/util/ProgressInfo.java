package app.iptv.util;

/**
 * Progress of the programme on air for the mini guide's bar: percent elapsed between its start and
 * end, and whether it is the current one.
 */
public final class ProgressInfo {
    public final long startMs;
    public final long endMs;
    public final boolean active;
    public final int percent;

    public ProgressInfo(long startMs, long endMs, long nowMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.active = nowMs >= startMs && nowMs < endMs;
        this.percent = endMs > startMs
                ? (int) Math.max(0, Math.min(100, (nowMs - startMs) * 100 / (endMs - startMs)))
                : 0;
    }

    public boolean isValid() {
        return endMs > startMs;
    }
}
