/*
 * Immutable record of one pairing session. It holds the session id and status, the sync options
 * asked for, and the id and info map of each device, source first, then target.
 */
package app.cloudsync;

import java.util.Map;

/**
 * A pairing session as confirmSyncPairing returns it, joining the sending and the receiving
 * device.
 */
public final class PairingSession {
    public final String sessionId;
    public final String status;
    public final Map requestedOptions;
    public final String sourceDeviceId;
    public final Map sourceDeviceInfo;
    public final String targetDeviceId;
    public final Map targetDeviceInfo;

    /**
     * Fields keep the references they are given; the maps are raw and untyped, so their keys are
     * whatever the caller put in.
     */
    public PairingSession(String sessionId, String status, Map requestedOptions, String sourceDeviceId, Map sourceDeviceInfo, String targetDeviceId, Map targetDeviceInfo) {
        this.sessionId = sessionId;
        this.status = status;
        this.requestedOptions = requestedOptions;
        this.sourceDeviceId = sourceDeviceId;
        this.sourceDeviceInfo = sourceDeviceInfo;
        this.targetDeviceId = targetDeviceId;
        this.targetDeviceInfo = targetDeviceInfo;
    }
}
