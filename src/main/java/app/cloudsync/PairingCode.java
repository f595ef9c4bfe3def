package app.cloudsync;

import java.util.Map;

/**
 * A pairing code as createSyncPairingCode returns it: the code and its session, the lifetime in
 * seconds and the expiry in epoch milliseconds, the options asked for, the remaining code quota
 * (null when the reply had none) and the sending device's info.
 */
public final class PairingCode {
    public final String code;
    public final String sessionId;
    public final int ttl;
    public final long expiresAt;
    public final Map requestedOptions;
    public final PairingRateLimit rateLimit;
    public final Map sourceDeviceInfo;

    public PairingCode(String code, String sessionId, int ttl, long expiresAt, Map requestedOptions, PairingRateLimit rateLimit, Map sourceDeviceInfo) {
        this.code = code;
        this.sessionId = sessionId;
        this.ttl = ttl;
        this.expiresAt = expiresAt;
        this.requestedOptions = requestedOptions;
        this.rateLimit = rateLimit;
        this.sourceDeviceInfo = sourceDeviceInfo;
    }
}
