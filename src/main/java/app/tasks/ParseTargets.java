package app.tasks;

import app.progress.ProgressThrottle;

import java.util.concurrent.atomic.AtomicBoolean;

/** Paces a guide import that keeps no checkpoint: it goes on until the flag is set. */
public final class ParseTargets implements ProgressThrottle {
    public final AtomicBoolean isCancelled;

    public ParseTargets(AtomicBoolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    @Override
    public boolean canContinue(long startTimeMs) {
        return isCancelled == null || !isCancelled.get();
    }

    @Override
    public void saveCheckpoint(int processedCount, int insertedCount) {
    }
}
