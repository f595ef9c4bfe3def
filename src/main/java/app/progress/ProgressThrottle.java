package app.progress;

/** Paces a long guide import: whether it may go on since it started, and where to save a resume point. */
public interface ProgressThrottle {
    boolean canContinue(long startTimeMs);

    void saveCheckpoint(int processedCount, int insertedCount);
}
