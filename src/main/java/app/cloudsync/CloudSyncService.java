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
        // Callables are invoked in the europe-west1 region, the same region CloudSyncRepository
        // uses.
        this.functions = FirebaseFunctions.getInstance("europe-west1");
    }

    /**
     * Maps a failed callable to a PairingError. Only UNKNOWN results carry the message text, and
     * exceptions that are not FirebaseFunctionsException always map to UNKNOWN.
     */
    public static ObjectHolder toResult(Exception exception) {
        if (exception instanceof FirebaseFunctionsException) {
            FirebaseFunctionsException e = (FirebaseFunctionsException) exception;
            FirebaseFunctionsException.Code code = e.getCode();
            String message = e.getMessage();
            // An UNKNOWN code whose message mentions missing data counts as NOT_FOUND. This check
            // runs before the switch so such errors never reach the UNKNOWN default.
            if (code == FirebaseFunctionsException.Code.UNKNOWN && message != null && message.toLowerCase(Locale.US).contains("missing data")) {
                return new ObjectHolder(PairingError.NOT_FOUND, null, false, 29);
            }
            switch (code) {
                case INVALID_ARGUMENT: return new ObjectHolder(PairingError.INVALID_FORMAT, null, false, 29);
                case NOT_FOUND: return new ObjectHolder(PairingError.NOT_FOUND, null, false, 29);
                case PERMISSION_DENIED: return new ObjectHolder(PairingError.PERMISSION_DENIED, null, false, 29);
                case RESOURCE_EXHAUSTED: {
                    // The structured reason in details is checked first, then the message text. A
                    // quota error that matches neither becomes QUOTA_REACHED.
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
                // Unauthenticated callers get NOT_FOUND, the same result as an unknown code.
                case UNAUTHENTICATED: return new ObjectHolder(PairingError.NOT_FOUND, null, false, 29);
                default: return new ObjectHolder(PairingError.UNKNOWN, message, false, 29);
            }
        }
        return new ObjectHolder(PairingError.UNKNOWN, exception.getMessage(), false, 29);
    }

    // Hands a fixed active session to the callback without calling the backend
    public final void reportActiveStatus(String deviceId, ObjectHolder token, ResultCallback lastSyncError) {
        DeviceAccessStatus session = new DeviceAccessStatus();
        session.status = "active";
        // A null deviceId is replaced with a fixed placeholder string.
        session.deviceId = deviceId == null ? "HARDCODED" : deviceId;
        session.message = "";
        HashMap hashMap = new HashMap<>();
        hashMap.put("status", "active");
        session.data = hashMap;
        lastSyncError.onResult(new ObjectHolder(PairingError.UNKNOWN, session, 25));
    }
}
