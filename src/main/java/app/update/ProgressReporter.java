package app.update;

/** Receives progress updates as a percentage and a message. */
public interface ProgressReporter {
    boolean isActive();

    /**
     * The json parameter receives a localized message string from EpgProgressHandler.
     */
    void report(int percent, String json);

}
