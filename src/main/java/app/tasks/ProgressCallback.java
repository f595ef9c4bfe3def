package app.tasks;

/** Receives an update step's progress (percent and message) and tells whether it may go on. */
public interface ProgressCallback {
    void onProgress(int percent, String message);

    boolean isActive();
}
