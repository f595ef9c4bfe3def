package app.tasks;

import app.progress.ProgressThrottle;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Paces the worker's guide import: it goes on until the worker is cancelled, and each checkpoint
 * is saved under the worker's lease so the next run can resume from it.
 */
public final class DialogButtonListener implements ProgressThrottle {
    public final UpdateEngine engine;
    public final String workerId;
    public final long startTime;
    public final AtomicBoolean isCancelled;

    public DialogButtonListener(UpdateEngine engine, String workerId, long startTime, AtomicBoolean isCancelled) {
        this.engine = engine;
        this.workerId = workerId;
        this.startTime = startTime;
        this.isCancelled = isCancelled;
    }

    @Override
    public boolean canContinue(long startTimeMs) {
        return isCancelled == null || !isCancelled.get();
    }

    @Override
    public void saveCheckpoint(int processedCount, int insertedCount) {
        engine.saveEpgProgress(processedCount, insertedCount, startTime, workerId);
    }
}
