/*
 * Failure categories that CloudSyncService.toResult assigns to pairing and access-code calls.
 */
package app.cloudsync;

public enum PairingError {
    INVALID_FORMAT,
    NOT_FOUND,
    PERMISSION_DENIED,
    QUOTA_REACHED,
    EXPIRED,
    TOO_MANY_ATTEMPTS,
    UNKNOWN
}
