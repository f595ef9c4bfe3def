package androidx.recyclerview.widget;

/**
 * Result of one guide (EPG) update run of ContentImporter.updateEpgChunked: whether it succeeded,
 * whether it stopped before the end (its checkpoint lets the next run resume), how many
 * programmes were processed and inserted, and the reason given.
 */
public final class h0_2 {
    public final boolean b;
    public final boolean c;
    public final int d;
    public final int e;
    public final Object f;

    public h0_2(int processed, int inserted, String reason, boolean success, boolean stopped) {
        this.d = processed;
        this.e = inserted;
        this.f = reason;
        this.b = success;
        this.c = stopped;
    }

    /** A failed run. */
    public static h0_2 d(String reason) {
        return new h0_2(0, 0, reason, false, false);
    }

    /** A run that went to the end. */
    public static h0_2 f(int processed, int inserted) {
        return new h0_2(processed, inserted, "", true, false);
    }
}
