package app.tasks;

import java.util.concurrent.atomic.AtomicBoolean;

/** The scheduled update's cancel flag, as the M3U refresh's progress sink (TypedDelegate kind 1) reads it. */
public final class CancellationCallback {
    public final AtomicBoolean cancelled;
    public final int kind;

    public CancellationCallback(AtomicBoolean cancelled, int kind) {
        this.cancelled = cancelled;
        this.kind = kind;
    }

    public boolean isCancelled() {
        return cancelled != null && cancelled.get();
    }
}
