package app.onboarding;

/** A progress step of LoadM3UTask: the bar's value (0-100) and the message shown under it. */
public final class PremiumKeyListener {
    public final int progress;
    public final String message;

    public PremiumKeyListener(int progress, String message) {
        this.progress = progress;
        this.message = message;
    }
}
