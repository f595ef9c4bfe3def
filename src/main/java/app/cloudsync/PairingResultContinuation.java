/*
 * Decodes the reply of a Firebase callable-function Task, with the kind fixed at construction
 * choosing the shape: 0 builds a PairingCode, any other value a PairingSession. Fields are read
 * through the repository's lenient converters, so missing or mistyped fields become null or 0. A
 * reply that is not a map yields an object with every field empty. A failed task is logged and its
 * exception rethrown, so the Task produced by continuing with this object fails with that same
 * exception.
 */
package app.cloudsync;

import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

import logging.DebugLog;

public final class PairingResultContinuation implements Continuation {
    public final int kind;
    public final CloudSyncRepository repository;

    /**
     * Note the argument order: repository first, then kind.
     */
    public PairingResultContinuation(CloudSyncRepository cloudSyncRepository, int i) {
        this.kind = i;
        this.repository = cloudSyncRepository;
    }

    // kind 0 handles the createPairingCode() result, any other kind the confirmPairingCode() result
    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) throws Exception {
        switch (this.kind) {
            case 0: {
                CloudSyncRepository cloudSyncRepository = this.repository;
                if (!task.isSuccessful()) {
                    Log.w("CloudSyncRepository", "createPairingCode() failed", task.getException());
                    // Rethrowing instead of returning a value passes the original exception on to
                    // whatever continues from this task.
                    throw task.getException();
                }
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) task.getResult();
                // A null result is treated like a reply that is not a map.
                Object data = httpsCallableResult != null ? httpsCallableResult.getData() : null;
                PairingCode pairingCreateResult;
                Map map = data instanceof Map ? (Map) data : null;
                if (map == null) {
                    pairingCreateResult = new PairingCode(null, null, 0, 0L, null, null, null);
                } else {
                    String code = CloudSyncRepository.toStringOrNull(map.get("code"));
                    String sessionId = CloudSyncRepository.toStringOrNull(map.get("sessionId"));
                    // ttlSeconds may arrive as a number or a numeric string; anything else becomes
                    // 0.
                    int ttlSeconds = CloudSyncRepository.toInt(map.get("ttlSeconds"));
                    // expiresAt becomes epoch milliseconds: a number is kept as is, an ISO string
                    // such as "1970-01-01T00:00:01.000Z" gives 1000, and a failed parse gives 0.
                    long expiresAt = cloudSyncRepository.parseTimestamp(map.get("expiresAt"));
                    CloudSyncRepository.toStringOrNull(map.get("sourceDeviceId"));
                    Object requestedOptionsValue = map.get("requestedOptions");
                    Map requestedOptions = requestedOptionsValue instanceof Map ? (Map) requestedOptionsValue : null;
                    Object rateLimitValue = map.get("rateLimit");
                    Map rateLimitMap = rateLimitValue instanceof Map ? (Map) rateLimitValue : null;
                    PairingRateLimit rateLimit = null;
                    // rateLimit stays null when the reply has no rateLimit map. When the map is
                    // present, a missing count reads as 0, the same as none remaining.
                    if (rateLimitMap != null) {
                        int hourlyRemaining = CloudSyncRepository.toInt(rateLimitMap.get("hourlyRemaining"));
                        int dailyRemaining = CloudSyncRepository.toInt(rateLimitMap.get("dailyRemaining"));
                        rateLimit = new PairingRateLimit(hourlyRemaining, dailyRemaining);
                    }
                    Object sourceDeviceInfoValue = map.get("sourceDeviceInfo");
                    Map sourceDeviceInfo = sourceDeviceInfoValue instanceof Map ? (Map) sourceDeviceInfoValue : null;
                    pairingCreateResult = new PairingCode(code, sessionId, ttlSeconds, expiresAt, requestedOptions, rateLimit, sourceDeviceInfo);
                }
                Log.d("CloudSyncRepository", "createPairingCode() success code=" + pairingCreateResult.code + " sessionId=" + pairingCreateResult.sessionId + " options=" + pairingCreateResult.requestedOptions);
                return pairingCreateResult;
            }
            // Any kind other than 0 decodes the confirmation reply, which adds a status and the
            // target device's id and info.
            default: {
                CloudSyncRepository cloudSyncRepository = this.repository;
                if (!task.isSuccessful()) {
                    Log.w("CloudSyncRepository", "confirmPairingCode() failed", task.getException());
                    throw task.getException();
                }
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) task.getResult();
                Object data = httpsCallableResult != null ? httpsCallableResult.getData() : null;
                PairingSession pairingSession;
                Map map = data instanceof Map ? (Map) data : null;
                if (map == null) {
                    pairingSession = new PairingSession(null, null, null, null, null, null, null);
                } else {
                    String sessionId = CloudSyncRepository.toStringOrNull(map.get("sessionId"));
                    String status = CloudSyncRepository.toStringOrNull(map.get("status"));
                    cloudSyncRepository.parseTimestamp(map.get("expiresAt"));
                    Object requestedOptions = map.get("requestedOptions");
                    // asMap gives the same result as the instanceof check used for
                    // requestedOptions: the Map itself, or null.
                    pairingSession = new PairingSession(sessionId, status, requestedOptions instanceof Map ? (Map) requestedOptions : null, CloudSyncRepository.toStringOrNull(map.get("sourceDeviceId")), CloudSyncRepository.asMap(map.get("sourceDeviceInfo")), CloudSyncRepository.toStringOrNull(map.get("targetDeviceId")), CloudSyncRepository.asMap(map.get("targetDeviceInfo")));
                }
                StringBuilder sb = new StringBuilder("confirmPairingCode() success sessionId=");
                sb.append(pairingSession.sessionId);
                sb.append(" status=");
                sb.append(pairingSession.status);
                sb.append(" source=");
                sb.append(pairingSession.sourceDeviceId);
                sb.append(" target=");
                DebugLog.appendAndLog(sb, pairingSession.targetDeviceId, "CloudSyncRepository");
                return pairingSession;
            }
        }
    }
}
