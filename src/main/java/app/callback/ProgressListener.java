package app.callback;

/** Progress of an M3U playlist refresh (M3uPlaylistUpdater): steps, whether it may go on, and its end. */
public interface ProgressListener {
    void onProgress(int percent, String message);

    boolean isActive();

    void onFinished(String message, boolean success);
}
