package validation;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Playlist ids deleted a moment ago: a repeated delete of such an id is ignored, and list loads
 * skip it while the database delete may still be running.
 */
public final class IdValidator {
    /** How long a deleted id stays on cooldown. */
    public static final long COOLDOWN_MS = 2000L;
    /** Deleted playlist id to the elapsed-realtime of its delete. */
    public static final ConcurrentHashMap<Long, Long> cooldowns = new ConcurrentHashMap<>();

    private IdValidator() {
    }

    public static boolean isOnCooldown(long playlistId) {
        Long since = cooldowns.get(playlistId);
        if (since == null) {
            return false;
        }
        if (SystemClock.elapsedRealtime() - since < COOLDOWN_MS) {
            return true;
        }
        cooldowns.remove(playlistId);
        return false;
    }
}
