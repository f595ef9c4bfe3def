/*
 * Holds network timing settings and clamps each constructor argument into a fixed range: poll 100
 * to 1500, connect 7000 to 120000, read from connect plus 4000 up to 180000, and retry 250 to
 * 5000. The no-argument constructor leaves every field at zero.
 */
package app.ui;

public final class NetworkTimeouts {
    public int pollInterval;
    public int retryDelay;
    public int connectTimeout;
    public int readTimeout;

    public NetworkTimeouts(int pollInterval, int connectTimeout, int readTimeout, int retryDelay) {
        this.pollInterval = Math.max(100, Math.min(pollInterval, 1500));
        this.connectTimeout = connectTimeout = Math.max(7000, Math.min(connectTimeout, 120000));
        // The read timeout always stays at least 4 s above the connect timeout
        int minReadTimeout = connectTimeout + 4000;
        this.readTimeout = Math.max(minReadTimeout, Math.min(Math.max(readTimeout, minReadTimeout), 180000));
        retryDelay = connectTimeout = Math.max(250, Math.min(retryDelay, 5000));
        this.retryDelay = connectTimeout;
    }

    public NetworkTimeouts() {}
}
