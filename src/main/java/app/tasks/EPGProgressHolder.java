package app.tasks;

/** A saved guide-import checkpoint: programmes processed and when it was saved. */
public final class EPGProgressHolder {
    public final int processedCount;
    public final long lastSaveTime;

    public EPGProgressHolder(int processedCount, long lastSaveTime) {
        this.processedCount = processedCount;
        this.lastSaveTime = lastSaveTime;
    }
}
