/*
 * Calls two Firebase callable functions in europe-west1, getDeviceAccessStatus and
 * redeemAccessCode. Each request sends a device id and device info taken from an ObjectHolder's
 * primary and secondary. Each call completes asynchronously and hands its callback an ObjectHolder
 * built from either the reply or the failure. toResult is the shared step that turns a failed
 * call's exception into a PairingError holder.
 */
package app.cloudsync;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;

import data.ResultCallback;

import app.iptv.util.ObjectHolder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CloudSyncService {
    public static volatile CloudSyncService instance;
    public final FirebaseFunctions functions;

    public CloudSyncService() {
        this.functions = FirebaseFunctions.getInstance("europe-west1");
    }

    /**
     * Checked before the switch: an UNKNOWN code whose message mentions "missing data" counts as
     * NOT_FOUND. Only the UNKNOWN results keep the message text; every classified error carries
     * null in its place.
     */
    public static ObjectHolder toResult(Exception exception) {
        if (exception instanceof FirebaseFunctionsException) {
            FirebaseFunctionsException e = (FirebaseFunctionsException) exception;
            FirebaseFunctionsException.Code code = e.getCode();
            String message = e.getMessage();
            if (code == FirebaseFunctionsException.Code.UNKNOWN && message != null && message.toLowerCase(Locale.US).contains("missing data")) {
                return new ObjectHolder(PairingError.NOT_FOUND, null, false, 29);
            }
            switch (code) {
                case INVALID_ARGUMENT: return new ObjectHolder(PairingError.INVALID_FORMAT, null, false, 29);
                case NOT_FOUND: return new ObjectHolder(PairingError.NOT_FOUND, null, false, 29);
                case PERMISSION_DENIED: return new ObjectHolder(PairingError.PERMISSION_DENIED, null, false, 29);
                // Too many attempts is recognised either from details.reason equal to "rate_limit"
                // or from the message containing TOO_MANY_ATTEMPTS in any letter case. Otherwise
                // resource exhaustion means QUOTA_REACHED.
                case RESOURCE_EXHAUSTED: {
                    Object details = e.getDetails();
                    if (details instanceof Map) {
                        Object reason = ((Map) details).get("reason");
                        if (reason != null && "rate_limit".equals(String.valueOf(reason))) {
                            return new ObjectHolder(PairingError.TOO_MANY_ATTEMPTS, null, false, 29);
                        }
                    }
                    if (message != null && message.toUpperCase(Locale.US).contains("TOO_MANY_ATTEMPTS")) {
                        return new ObjectHolder(PairingError.TOO_MANY_ATTEMPTS, null, false, 29);
                    }
                    return new ObjectHolder(PairingError.QUOTA_REACHED, null, false, 29);
                }
                case FAILED_PRECONDITION: return new ObjectHolder(PairingError.EXPIRED, null, false, 29);
                // UNAUTHENTICATED is reported as NOT_FOUND, the same as a missing code.
                case UNAUTHENTICATED: return new ObjectHolder(PairingError.NOT_FOUND, null, false, 29);
                default: return new ObjectHolder(PairingError.UNKNOWN, message, false, 29);
            }
        }
        return new ObjectHolder(PairingError.UNKNOWN, exception.getMessage(), false, 29);
    }

    /**
     * Asks the service for the status of this device's access code. The callback gets a result
     * holder: the answer (DeviceAccessStatus) as primary, or the PairingError as secondary when
     * the call fails.
     */
    public final void reportActiveStatus(String accessCode, ObjectHolder token, ResultCallback lastSyncError) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("accessCode", accessCode);
        request.put("deviceId", token.primary);
        request.put("deviceInfo", token.secondary);
        functions.getHttpsCallable("getDeviceAccessStatus").call(request).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // Only the PairingError is forwarded; any message that toResult kept is dropped.
                lastSyncError.onResult(new ObjectHolder(toResult(task.getException()).primary, null, 25));
                return;
            }
            DeviceAccessStatus session = new DeviceAccessStatus();
            Object data = task.getResult().getData();
            // A reply that is not a map becomes an empty map, so a missing status reads as null
            // and a missing message as an empty string.
            session.data = data instanceof Map ? (Map) data : new HashMap<>();
            session.status = session.data.get("status") == null ? null : String.valueOf(session.data.get("status"));
            session.message = session.data.get("message") == null ? "" : String.valueOf(session.data.get("message"));
            // token.primary must be a String here, or the cast throws inside the listener before
            // the callback is reached.
            session.deviceId = (String) token.primary;
            lastSyncError.onResult(new ObjectHolder(null, session, 25));
        });
    }

    /**
     * Redeems an access code for this device. The callback gets a result holder: the answer as
     * primary, or the error holder (PairingError, detail) as secondary when the service refuses.
     */
    public final void redeem(String code, ObjectHolder identity, data.RedeemCallback callback) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("code", code);
        request.put("deviceId", identity.primary);
        request.put("deviceInfo", identity.secondary);
        // Unlike reportActiveStatus, success passes the reply data without a map check, and
        // failure passes the whole toResult holder, message included.
        functions.getHttpsCallable("redeemAccessCode").call(request).addOnCompleteListener(task -> callback.onResult(
                task.isSuccessful() ? new ObjectHolder(null, task.getResult().getData(), 25) : new ObjectHolder(toResult(task.getException()), null, 25)));
    }
}
