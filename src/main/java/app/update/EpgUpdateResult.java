package app.update;

/**
 * Result of one guide (EPG) update run of ContentImporter.updateEpgChunked: whether it succeeded,
 * whether it stopped before the end (its checkpoint lets the next run resume), how many
 * programmes were processed and inserted, and the reason given.
 */
public final class EpgUpdateResult {
    public final boolean success;
    public final boolean stopped;
    public final int processed;
    public final int inserted;
    public final Object reason;

    public EpgUpdateResult(int processed, int inserted, String reason, boolean success, boolean stopped) {
        this.processed = processed;
        this.inserted = inserted;
        this.reason = reason;
        this.success = success;
        this.stopped = stopped;
    }

    /** A failed run. */
    public static EpgUpdateResult failed(String reason) {
        return new EpgUpdateResult(0, 0, reason, false, false);
    }

    /** A run that went to the end. */
    public static EpgUpdateResult completed(int processed, int inserted) {
        return new EpgUpdateResult(processed, inserted, "", true, false);
    }
}
