// Stand-in for the app's Cloud Functions server (not available): the callables the app calls, answered in this
// process from one store shared by the process. Cloud sync: createSyncPairingCode issues a 6-character code
// for a pairing session (valid 10 minutes; at most 5 codes an hour and 20 a day per device), confirmSyncPairing
// joins a second device to it (5 wrong codes in 15 minutes lock that device out for the rest of the window),
// pushPlaylists stores the sender's playlists in the session (keeping only the parts the sender's options
// allow) and gives each a remote uuid, pullPlaylists hands them to the confirmed device. Licence calls
// (revokeDeviceAccess, getDeviceAccessStatus, redeemAccessCode) always refuse: no premium access exists here. Errors carry the codes and
// details.reason that the app's callers read.
package com.google.firebase.functions;

import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class CallableBackend {
    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final int CODES_PER_HOUR = 5;
    static final int CODES_PER_DAY = 20;
    static final int WRONG_CODES_ALLOWED = 5;
    static final long WRONG_CODE_WINDOW_MS = 15 * 60 * 1000L;
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final long DAY_MS = 24 * HOUR_MS;
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Session> SESSIONS_BY_CODE = new HashMap<>();
    private static final Map<String, Session> SESSIONS_BY_ID = new HashMap<>();
    private static final Map<String, List<Long>> CODES_ISSUED = new HashMap<>();
    private static final Map<String, List<Long>> WRONG_CODES = new HashMap<>();

    private static final class Session {
        String code;
        String sessionId;
        String status;
        long expiresAt;
        String sourceDeviceId;
        Object sourceDeviceInfo;
        Map<String, Object> options;
        String targetDeviceId;
        Object targetDeviceInfo;
        List<Object> playlists = new ArrayList<>();
    }

    private CallableBackend() {
    }

    @SuppressWarnings("unchecked")
    static synchronized Object handle(String name, Object data) throws FirebaseFunctionsException {
        Map<String, Object> request = data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
        long now = System.currentTimeMillis();
        switch (name) {
            case "createSyncPairingCode": return createSyncPairingCode(request, now);
            case "confirmSyncPairing": return confirmSyncPairing(request, now);
            case "pushPlaylists": return pushPlaylists(request, now);
            case "pullPlaylists": return pullPlaylists(request, now);
            case "revokeDeviceAccess":
            case "getDeviceAccessStatus":
                if (text(request.get("deviceId")).isEmpty()) throw error(Code.INVALID_ARGUMENT, "deviceId is required", null);
                throw error(Code.PERMISSION_DENIED, "No premium access is linked to this device", null);
            case "redeemAccessCode":
                if (text(request.get("deviceId")).isEmpty()) throw error(Code.INVALID_ARGUMENT, "deviceId is required", null);
                throw error(Code.NOT_FOUND, "Unknown access code", null);
            default:
                throw error(Code.NOT_FOUND, "NOT_FOUND", null);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object createSyncPairingCode(Map<String, Object> request, long now) throws FirebaseFunctionsException {
        String deviceId = text(request.get("deviceId"));
        if (deviceId.isEmpty()) throw error(Code.INVALID_ARGUMENT, "deviceId is required", null);
        List<Long> issued = recent(CODES_ISSUED, deviceId, now - DAY_MS);
        int lastHour = 0;
        for (long at : issued) if (at > now - HOUR_MS) lastHour++;
        if (lastHour >= CODES_PER_HOUR || issued.size() >= CODES_PER_DAY) {
            throw error(Code.RESOURCE_EXHAUSTED, "TOO_MANY_ATTEMPTS: pairing code limit reached", rateLimitDetails());
        }
        issued.add(now);
        Session session = new Session();
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
            session.code = code.toString();
        } while (SESSIONS_BY_CODE.containsKey(session.code) && SESSIONS_BY_CODE.get(session.code).expiresAt >= now);
        session.sessionId = UUID.randomUUID().toString();
        session.status = "pending";
        session.expiresAt = now + CODE_TTL_MS;
        session.sourceDeviceId = deviceId;
        session.sourceDeviceInfo = request.get("deviceInfo");
        session.options = request.get("options") instanceof Map ? (Map<String, Object>) request.get("options") : new HashMap<>();
        SESSIONS_BY_CODE.put(session.code, session);
        SESSIONS_BY_ID.put(session.sessionId, session);

        Map<String, Object> reply = new HashMap<>();
        reply.put("code", session.code);
        reply.put("sessionId", session.sessionId);
        reply.put("ttlSeconds", CODE_TTL_MS / 1000);
        reply.put("expiresAt", iso(session.expiresAt));
        reply.put("sourceDeviceId", deviceId);
        reply.put("sourceDeviceInfo", session.sourceDeviceInfo);
        reply.put("requestedOptions", session.options);
        Map<String, Object> rateLimit = new HashMap<>();
        rateLimit.put("hourlyRemaining", CODES_PER_HOUR - lastHour - 1);
        rateLimit.put("dailyRemaining", CODES_PER_DAY - issued.size());
        reply.put("rateLimit", rateLimit);
        return reply;
    }

    private static Object confirmSyncPairing(Map<String, Object> request, long now) throws FirebaseFunctionsException {
        String code = text(request.get("code")).trim().toUpperCase(Locale.US);
        String targetDeviceId = text(request.get("targetDeviceId"));
        if (targetDeviceId.isEmpty()) throw error(Code.INVALID_ARGUMENT, "targetDeviceId is required", null);
        List<Long> wrong = recent(WRONG_CODES, targetDeviceId, now - WRONG_CODE_WINDOW_MS);
        if (wrong.size() >= WRONG_CODES_ALLOWED) {
            throw error(Code.RESOURCE_EXHAUSTED, "TOO_MANY_ATTEMPTS: too many wrong pairing codes", rateLimitDetails());
        }
        if (!code.matches("[" + CODE_ALPHABET + "]{6}")) {
            wrong.add(now);
            throw error(Code.INVALID_ARGUMENT, "Invalid pairing code format", null);
        }
        Session session = SESSIONS_BY_CODE.get(code);
        if (session == null) {
            wrong.add(now);
            throw error(Code.NOT_FOUND, "Pairing code not found", null);
        }
        if (now > session.expiresAt) throw error(Code.FAILED_PRECONDITION, "Pairing code expired", null);
        if ("confirmed".equals(session.status) && !targetDeviceId.equals(session.targetDeviceId)) {
            throw error(Code.FAILED_PRECONDITION, "Pairing code already used", null);
        }
        session.status = "confirmed";
        session.targetDeviceId = targetDeviceId;
        session.targetDeviceInfo = request.get("deviceInfo");
        // The confirmed session stays open one more code lifetime for the pull.
        session.expiresAt = now + CODE_TTL_MS;

        Map<String, Object> reply = new HashMap<>();
        reply.put("sessionId", session.sessionId);
        reply.put("status", session.status);
        reply.put("expiresAt", iso(session.expiresAt));
        reply.put("requestedOptions", session.options);
        reply.put("sourceDeviceId", session.sourceDeviceId);
        reply.put("sourceDeviceInfo", session.sourceDeviceInfo);
        reply.put("targetDeviceId", session.targetDeviceId);
        reply.put("targetDeviceInfo", session.targetDeviceInfo);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static Object pushPlaylists(Map<String, Object> request, long now) throws FirebaseFunctionsException {
        Session session = openSession(request, now);
        Object payload = request.get("payload");
        Object playlists = payload instanceof Map ? ((Map<String, Object>) payload).get("playlists") : null;
        if (!(playlists instanceof List)) throw error(Code.INVALID_ARGUMENT, "payload.playlists is required", null);
        List<Object> stored = new ArrayList<>();
        Map<String, Object> remoteMapping = new HashMap<>();
        if (!Boolean.FALSE.equals(session.options.get("playlists"))) {
            for (Object item : (List<Object>) playlists) {
                if (!(item instanceof Map)) continue;
                Map<String, Object> playlist = new HashMap<>((Map<String, Object>) item);
                String uuid = text(playlist.get("remotePlaylistUuid"));
                if (uuid.isEmpty()) uuid = UUID.randomUUID().toString();
                playlist.put("remotePlaylistUuid", uuid);
                if (Boolean.FALSE.equals(session.options.get("favorites"))) playlist.put("favorites", new ArrayList<>());
                if (Boolean.FALSE.equals(session.options.get("history"))) playlist.put("history", new ArrayList<>());
                stored.add(playlist);
                remoteMapping.put(text(playlist.get("localPlaylistId")), uuid);
            }
        }
        session.playlists = stored;
        Map<String, Object> reply = new HashMap<>();
        reply.put("remoteMapping", remoteMapping);
        return reply;
    }

    private static Object pullPlaylists(Map<String, Object> request, long now) throws FirebaseFunctionsException {
        Session session = openSession(request, now);
        if (!"confirmed".equals(session.status)) throw error(Code.FAILED_PRECONDITION, "Pairing session is not confirmed", null);
        Map<String, Object> reply = new HashMap<>();
        reply.put("playlists", session.playlists);
        return reply;
    }

    private static Session openSession(Map<String, Object> request, long now) throws FirebaseFunctionsException {
        String sessionId = text(request.get("sessionId"));
        if (sessionId.isEmpty()) throw error(Code.INVALID_ARGUMENT, "sessionId is required", null);
        Session session = SESSIONS_BY_ID.get(sessionId);
        if (session == null) throw error(Code.NOT_FOUND, "Pairing session not found", null);
        if (now > session.expiresAt) throw error(Code.FAILED_PRECONDITION, "Pairing session expired", null);
        return session;
    }

    /** The times of the key's events after since, older ones dropped; the list is live. */
    private static List<Long> recent(Map<String, List<Long>> events, String key, long since) {
        List<Long> times = events.get(key);
        if (times == null) {
            times = new ArrayList<>();
            events.put(key, times);
        }
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) if (it.next() <= since) it.remove();
        return times;
    }

    private static Map<String, Object> rateLimitDetails() {
        Map<String, Object> details = new HashMap<>();
        details.put("reason", "rate_limit");
        return details;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static FirebaseFunctionsException error(Code code, String message, Object details) {
        return new FirebaseFunctionsException(message, code, details);
    }
}
