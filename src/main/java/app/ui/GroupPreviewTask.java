package app.ui;

/**
 * A pending group preview of the live player's navigator, posted on the controls handler and
 * cancelled when the controls reset; it runs the preview step it was given.
 */
public final class GroupPreviewTask implements Runnable {
    public final Runnable step;

    public GroupPreviewTask(Runnable step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.run();
    }
}
