package app.cloudsync;

/**
 * The app's pairing-code quota: codes left this hour and today.
 */
public final class PairingRateLimit {
    public final int hourlyRemaining;
    public final int dailyRemaining;

    public PairingRateLimit(int hourlyRemaining, int dailyRemaining) {
        this.hourlyRemaining = hourlyRemaining;
        this.dailyRemaining = dailyRemaining;
    }
}
