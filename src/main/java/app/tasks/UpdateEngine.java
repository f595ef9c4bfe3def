/*
 * Drives a per-playlist content refresh for the session's user and playlist, one step per call
 * through films, series, channels and EPG. It records its position in SharedPreferences so an
 * interrupted cycle can resume. The constructor picks the path: an Xtream-style playlist gets a
 * ContentImporter over a two-thread pool, while M3U playlists go to a one-shot playlist import
 * plus an optional EPG import. EPG work is guarded by a lease lock in "EPGProgressPrefs", stored
 * as an owner id plus monotonic and wall-clock timestamps. Keys in both preference files get the
 * playlist id as a suffix through epgKey and updateKey, so cycles for different playlists keep
 * separate state. runContentUpdate and the M3U methods return integer codes: 1 step done, 2 cycle
 * done, 3 retry, 4 critical error.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import broadcast.BroadcastHelper;
import model.ContentType;
import model.SyncOptions;
import app.iptv.util.ConfigHolder;
import app.data.SessionManager2;
import app.update.ContentImporter;
import app.update.EpgUpdateResult;
import app.update.ImportTargets;
import app.update.M3uPlaylistUpdater;
import app.ui.TypedDelegate;

import api.XtreamClient;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UpdateEngine
 *
 * Moteur de mise à jour pur : AUCUNE UI (pas d'Activity/Fragment/Dialog).
 * Exécute les mises à jour (films, séries, chaînes, EPG) et gère l'état de progression
 * et le lock EPG dans les SharedPreferences.
 */
public final class UpdateEngine {
    private static final String TAG = "UpdateEngine";

    /**
     * Used only to open the preference files and read string resources; every state read and write
     * in this class goes through it.
     */
    public final Context context;
    public final AppDatabase database;
    /**
     * Null unless the playlist type is "id" and server URL, username and password are all
     * non-empty. The non-M3U path of runContentUpdate returns 4 and updateEpgForWorker returns
     * false when it is null.
     */
    public final ContentImporter updateService;
    /**
     * A two-thread pool is created for both Xtream and M3U playlists and left null otherwise.
     * shutdownExecutor is the only method here that stops it, and updateM3uEpg reuses it when
     * present.
     */
    public final ExecutorService executor;
    /**
     * -1 means the session has no user; runContentUpdate refuses to work in that case.
     */
    public final long userId;
    /**
     * -1 means no playlist; a positive value is also appended to every preference key by epgKey
     * and updateKey.
     */
    public final long playlistId;
    public final PlaylistEntity playlist;
    /**
     * When true, runContentUpdate sends every content type to updateM3uPlaylist instead of the
     * importer switch.
     */
    public final boolean isM3u;

    // Flags M3U (persistants par cycle d'update engine)
    public boolean m3uSynced = false;
    /**
     * Set only after updateM3uEpg returns 2, so a stopped or failed EPG import is attempted again
     * on this instance's next updateM3uPlaylist call. Both flags live only in memory and start
     * false for every new engine.
     */
    public boolean epgSynced = false;

    /**
     * Tries to take this playlist's EPG lock and returns a fresh UUID owner id, or null if another
     * owner's lease is live or the write fails. A stored lock is honoured only when owner, lease
     * end and wall time are all present, the lease is unexpired on the monotonic clock, and the
     * lock is under 120 s old on the wall clock; otherwise it is overwritten.
     */
    public String acquireEpgLock() {
        SharedPreferences epgPrefs = context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE);
        final String KEY_WORKER_ID = epgKey("epg_worker_id");
        final String KEY_LEASE_UNTIL = epgKey("epg_lease_until"); // elapsedRealtime expire time (ms)
        final String KEY_WALL_TIME = epgKey("epg_wall_time");     // System.currentTimeMillis when lock acquired (ms)

        // elapsedRealtime restarts from zero at boot, so a lease stored before a reboot can look
        // unexpired; the wall-clock age check below covers that case.
        final long now = SystemClock.elapsedRealtime(); // Monotonic time - robust against clock changes
        final long nowWallMs = System.currentTimeMillis(); // Wall clock, used to detect stale locks
        final long LEASE_MS = 60_000; // 60 seconds initial lease
        final long MAX_CRASH_WINDOW_MS = 120_000; // If the lock's wall-clock age is >= 120s, the lock is considered stale

        // Serialises the check-and-write across every UpdateEngine instance in this process, so
        // two callers cannot both see the lock as free. It gives no exclusion across processes.
        synchronized (UpdateEngine.class) {
        String currentOwner = epgPrefs.getString(KEY_WORKER_ID, null);
        long leaseUntil = epgPrefs.getLong(KEY_LEASE_UNTIL, 0);
        long wallTime = epgPrefs.getLong(KEY_WALL_TIME, 0);

        // If any of the three values is missing or zero, the lock is treated as free and is taken
        // without further checks.
        if (currentOwner != null && leaseUntil > 0 && wallTime > 0) {
            boolean elapsedValid = now < leaseUntil;
            long crashAgeMs = nowWallMs - wallTime; // Age of the last lock acquisition or renewal
            // Example: a lease taken at elapsed 1,000,000 ms stores leaseUntil 1,060,000. A second
            // caller at elapsed 1,030,000 with 30 s of wall age finds elapsedValid true and
            // rebootSuspected false, so it gets null. With 130 s of wall age, rebootSuspected is
            // true and the lock is taken over even if elapsedValid still holds.
            boolean rebootSuspected = crashAgeMs >= MAX_CRASH_WINDOW_MS;

            if (elapsedValid && !rebootSuspected) {
                Log.w(TAG, "❌ EPG processing locked by worker " + currentOwner.substring(0, 8) + " (playlistId=" + playlistId + ", lease valid for " + ((leaseUntil - now) / 1000) + "s)");
                return null;
            } else {
                String reason = !elapsedValid ? "elapsed expired" : "wall clock expired";
                Log.w(TAG, "🧹 Cleaning expired EPG lease from worker " + currentOwner.substring(0, 8) + " (playlistId=" + playlistId + ", " + reason + ")");
            }
        }

        // Acquire lock with elapsedRealtime-based expiry
        String newWorkerId = UUID.randomUUID().toString();
        // commit() writes synchronously and reports success, so an id is returned only once the
        // lock is on disk. Here epg_start_time receives the elapsed-clock value, not wall time.
        boolean success = epgPrefs.edit()
                .putString(KEY_WORKER_ID, newWorkerId)
                .putLong(KEY_LEASE_UNTIL, now + LEASE_MS)
                .putLong(KEY_WALL_TIME, nowWallMs) // Store wall clock for stale-lock detection
                .putLong(epgKey("epg_start_time"), now) // Store start time for duration measurement
                .commit(); // commit() synchrone pour vérifier immédiatement le succès des écritures de lock

        if (success) {
            Log.d(TAG, "✅ EPG lock acquired by worker " + newWorkerId.substring(0, 8) + " (playlistId=" + playlistId + ", lease 60s)");
            return newWorkerId;
        } else {
            Log.e(TAG, "❌ Failed to commit EPG lock - storage issue");
            return null;
        }
        }

    }

    /**
     * Libère le lock EPG si ce worker en est le propriétaire.
     */
    public void releaseEpgLock(String workerId) {
        // Removes the four lock keys only when the given id equals the stored owner; a mismatch,
        // including no stored owner, only logs a warning. The commit result is logged but not
        // returned, so callers cannot tell whether the removal reached disk.
        SharedPreferences epgPrefs = context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE);

        String currentOwner = epgPrefs.getString(epgKey("epg_worker_id"), null);

        if (workerId.equals(currentOwner)) {
            // commit() synchrone pour vérifier le succès de l'écriture
            boolean success = epgPrefs.edit()
                    .remove(epgKey("epg_worker_id"))
                    .remove(epgKey("epg_lease_until"))
                    .remove(epgKey("epg_wall_time"))
                    .remove(epgKey("epg_start_time"))
                    .commit();

            Log.d(TAG, "🔓 EPG lock released by worker " + workerId.substring(0, 8) + " (committed=" + success + ")");
        } else {
            Log.w(TAG, "⚠️ Worker " + workerId.substring(0, 8) + " cannot release lock owned by " + (currentOwner != null ? currentOwner.substring(0, 8) : "none") + " (playlistId=" + playlistId + ")");
        }
    }

    /**
     * Prolonge le lease EPG (heartbeat) pour empêcher les locks stale.
     */
    public void renewEpgLease(String workerId) {
        // Pushes the lease end to 60 s past the current elapsed time and refreshes the wall time,
        // which also restarts the 120 s staleness window checked in acquireEpgLock. An owner that
        // does not renew within those windows can lose the lock to a new caller. Non-owners return
        // without writing anything.
        SharedPreferences epgPrefs = context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE);

        String currentOwner = epgPrefs.getString(epgKey("epg_worker_id"), null);

        // Only renew if we are the owner
        if (!workerId.equals(currentOwner)) {
            Log.w(TAG, "⚠️ Worker " + workerId.substring(0, 8) + " cannot renew lease owned by " + (currentOwner != null ? currentOwner.substring(0, 8) : "none") + " (playlistId=" + playlistId + ")");
            return;
        }

        final long now = SystemClock.elapsedRealtime(); // ✅ Use same timebase as acquireEpgLock
        final long LEASE_MS = 60_000; // 60s heartbeat renewal
        final long nowWallMs = System.currentTimeMillis();

        // commit() synchrone pour vérifier le succès de l'écriture du verrou EPG
        boolean success = epgPrefs.edit()
                .putLong(epgKey("epg_lease_until"), now + LEASE_MS)
                .putLong(epgKey("epg_wall_time"), nowWallMs) // ✅ Keep wall clock refreshed
                .commit();

        Log.v(TAG, "🔄 EPG lease renewed by worker " + workerId.substring(0, 8) + " (+60s, committed=" + success + ")");
    }

    /**
     * Reads user and playlist ids from the session and loads the playlist row. It then sets
     * updateService, executor and isM3u through temporaries, so each final field is assigned
     * exactly once whichever branch runs.
     */
    public UpdateEngine(Context context) {
        this.context = context;
        SessionManager2 sessionManager = SessionManager2.getInstance(context);

        this.userId = sessionManager.getUserId();
        this.playlistId = sessionManager.getPlaylistId();

        // Initialiser la base de données Room
        this.database = AppDatabase.getInstance(context);

        // SECURITE USER/PLAYLIST : récupérer la playlist courante
        this.playlist = (database != null && playlistId != -1)
                ? database.getPlaylistDao().getPlaylistById(playlistId)
                : null;

        // Initialisation conditionnelle de UpdateServiceLogic
        ContentImporter tempUpdateService = null;
        ExecutorService tempExecutor = null;

        boolean tempIsM3u = false;

        // All three must be present. Otherwise the engine has no importer, no executor and isM3u
        // false, and runContentUpdate returns 4.
        if (userId != -1 && playlistId != -1 && playlist != null) {
            // Détermination du type de playlist
            if ("id".equalsIgnoreCase(playlist.getType())) {

                // Xtream / IPTV-ID
                if (!TextUtils.isEmpty(playlist.getServerUrl())
                        && !TextUtils.isEmpty(playlist.getUsername())
                        && !TextUtils.isEmpty(playlist.getPassword())) {

                    // Built only when all three credentials are non-empty; an incomplete Xtream
                    // playlist leaves updateService null.
                    XtreamClient xtreamClient = new XtreamClient(
                            playlist.getServerUrl(),
                            playlist.getUsername(),
                            playlist.getPassword()
                    );
                    tempExecutor = Executors.newFixedThreadPool(2);
                    tempUpdateService = new ContentImporter(context, database, xtreamClient, userId, playlistId, tempExecutor);

                    Log.d(TAG, "✅ UpdateServiceLogic créé - userId=" + userId + ", playlistId=" + playlistId);
                } else {
                    Log.e(TAG, "❌ Playlist Xtream Codes incomplète - credentials manquants");
                }

            } else if (playlist.getType() != null && (
                    "m3u".equalsIgnoreCase(playlist.getType()) ||
                            "m3u_url".equalsIgnoreCase(playlist.getType()) ||
                            "m3u_file".equalsIgnoreCase(playlist.getType()))) {

                // M3U playlists get no ContentImporter here; updateM3uPlaylist and updateM3uEpg
                // build their own importer objects on each call.
                tempIsM3u = true;
                tempExecutor = Executors.newFixedThreadPool(2);

                Log.d(TAG, "✅ UpdateEngine configuré pour playlist M3U (playlistId=" + playlistId + ")");
            } else {
                // A null type also lands here, because "id".equalsIgnoreCase(null) is false and
                // the M3U branch checks for null first.
                Log.e(TAG, "❌ Type de playlist non supporté: " + playlist.getType());
            }
        } else {
            Log.w(TAG, "⚠️ User/Playlist non disponibles ou playlist introuvable: userId=" + userId + ", playlistId=" + playlistId);
        }

        this.updateService = tempUpdateService;
        this.executor = tempExecutor;
        this.isM3u = tempIsM3u;
    }

    /**
     * Nettoie l'état de mise à jour après completion de TOUS les types
     */
    public void clearUpdateState() {
        // Ends a cycle by setting is_updating to false, so the next getCurrentContentType call
        // starts again at FILMS, and by dropping the completion flags for every ContentType. The
        // three last_update_* keys are written without updateKey, so all playlists share them.
        // apply() persists asynchronously, but in-memory reads see the change at once.
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Nettoyer l'état de mise à jour (playlist-aware)
        editor.putBoolean(updateKey("is_updating"), false);
        editor.remove(updateKey("current_content_type"));
        editor.remove(updateKey("update_start_time"));

        // Nettoyer tous les flags de completion (playlist-aware)
        for (ContentType contentType : ContentType.values()) {
            editor.remove(updateKey("completed_" + contentType.name().toLowerCase()));
            editor.remove(updateKey("completed_time_" + contentType.name().toLowerCase()));
        }

        // Marquer la completion réussie
        editor.putLong("last_update_check", System.currentTimeMillis());
        editor.putString("last_update_status", context.getString(R.string.update_completed_success_state));
        editor.putInt("last_update_progress", 100);

        editor.apply();

        Log.i(TAG, "🧹 État de mise à jour nettoyé - Tous les 4 types terminés");
    }

    /**
     * Nettoie l'état de mise à jour bloqué depuis trop longtemps
     */
    public void cleanupStaleUpdate() {
        // Compares the wall-clock start written by markUpdateStarted with now; a start of 0 means
        // no cycle was started and nothing happens. Example: a start 150 minutes ago gives
        // 9,000,000 ms, above the 7,200,000 ms limit, so the whole update state is cleared.
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);
        long startTime = prefs.getLong(updateKey("update_start_time"), 0);

        if (startTime > 0) {
            long duration = System.currentTimeMillis() - startTime;
            long maxExpected = 120 * 60 * 1000L; // 120 minutes

            if (duration > maxExpected) {
                Log.w(TAG, "🧹 Nettoyage mise à jour bloquée (depuis " + (duration / 1000 / 60) + " minutes)");
                clearUpdateState();
            }
        }
    }

    /**
     * Nettoie la progression EPG
     */
    public void clearEpgProgress() {
        // Drops the checkpoint so the next updateEpgForWorker starts from zero, and removes the
        // owner id too. With no owner stored, acquireEpgLock treats the lock as free whatever
        // lease values remain.
        SharedPreferences prefs = context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .remove(epgKey("epg_worker_id")) // ✅ Clear aussi le lock
                .remove(epgKey("epg_progress_count")) // ✅ Clear progress count
                .remove(epgKey("epg_inserted_count")) // ✅ Clear inserted count
                .remove(epgKey("epg_start_time")) // ✅ Clear start time
                .remove(epgKey("epg_last_save_time")) // ✅ Clear last save time
                .apply();
        Log.d(TAG, "🧹 EPG progress cleared");
    }

    /**
     * Broadcast pour informer que l'EPG a été mis à jour.
     */
    public void broadcastEpgUpdated() {
        // Any failure while building or sending the intent is logged and swallowed, so callers
        // never get an exception from here.
        try {
            long pid = this.playlistId;
            android.content.Intent i = new android.content.Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATED");
            i.putExtra("extra_epg_playlist_id", pid);
            try {
                // Uses today's date in the device's default time zone, as year-month-day; if
                // formatting throws, the broadcast still goes out without the date extra.
                String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                        .format(new java.util.Date());
                i.putExtra("extra_epg_date", today);
            } catch (Exception ignore) {
            }
            BroadcastHelper.getInstance(context).sendBroadcast(i);
            Log.d(TAG, "📢 ACTION_EPG_UPDATED émis (playlistId=" + pid + ")");
        } catch (Exception bex) {
            Log.w(TAG, "Impossible d'émettre ACTION_EPG_UPDATED", bex);
        }
    }

    /**
     * Utilitaire clé namespacée par playlist (EPG: isolation par playlistId)
     */
    public String epgKey(String base) {
        // Example: playlistId 7 turns "epg_worker_id" into "epg_worker_id_7". Ids of 0 or -1 leave
        // the base key unchanged, so all such engines share one unsuffixed set of keys.
        return playlistId > 0 ? (base + "_" + playlistId) : base;
    }

    /**
     * Forces a fresh cycle. It releases whatever EPG lock is stored for this playlist, whichever
     * worker took it, wipes the EPG checkpoint and the namespaced update state, then resets flags
     * in "IPTVPrefs". Unlike clearUpdateState, it records no completion and sets progress to 0.
     */
    public void restartUpdateCycle() {
        Log.w(TAG, "🔄 Réinitialisation complète demandée - démarrage d'un nouveau cycle de mise à jour");

        // Libérer le lock EPG si possible pour playlistId courant
        String owner = getEpgLockOwner();
        // Passing the stored owner back makes the owner check in releaseEpgLock pass, unless the
        // owner changes between the two reads.
        if (owner != null) {
            releaseEpgLock(owner);
        }

        // Nettoyer tous les états
        clearEpgProgress();

        SharedPreferences updatePrefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = updatePrefs.edit();
        editor.putBoolean(updateKey("is_updating"), false);
        editor.remove(updateKey("current_content_type"));
        editor.remove(updateKey("update_start_time"));

        // Effacer les flags de completion spécifiques (playlist-aware)
        for (ContentType contentType : ContentType.values()) {
            editor.remove(updateKey("completed_" + contentType.name().toLowerCase()));
            editor.remove(updateKey("completed_time_" + contentType.name().toLowerCase()));
        }
        editor.apply();

        // Réinitialiser les SharedPreferences principales
        SharedPreferences mainPrefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        // These "IPTVPrefs" keys are not namespaced by playlist, so the reset affects every
        // playlist's view of them.
        mainPrefs.edit()
                .putBoolean("is_updating", false)
                .putBoolean("is_auto_update_in_progress", false)
                .putString("last_update_status", context.getString(R.string.update_preparation))
                .putInt("last_update_progress", 0)
                .apply();
    }

    /**
     * Returns null when no lock is stored for this playlist; the lease times are not checked, so
     * an expired lease still reports its owner.
     */
    public String getEpgLockOwner() {
        SharedPreferences epgPrefs = context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE);
        return epgPrefs.getString(epgKey("epg_worker_id"), null);
    }

    /**
     * A read-only check; unlike getCurrentContentType, it never opens a new cycle.
     */
    public boolean isUpdating() {
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean(updateKey("is_updating"), false);
    }

    /**
     * Not a pure getter. When no cycle is marked as running, it saves FILMS as the current type
     * and marks a cycle started, so the call itself opens a new cycle. A running cycle resumes at
     * the stored enum name; a name that no longer matches any ContentType falls back to FILMS.
     */
    public ContentType getCurrentContentType() {
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);
        boolean isUpdating = prefs.getBoolean(updateKey("is_updating"), false);

        if (!isUpdating) {
            // Nouvelle mise à jour - commencer par FILMS
            Log.d(TAG, "🆕 Nouvelle mise à jour - début par FILMS");
            saveCurrentContentType(ContentType.FILMS);
            markUpdateStarted();
            return ContentType.FILMS;
        }

        // Reprendre où on s'était arrêté
        String currentTypeStr = prefs.getString(updateKey("current_content_type"), ContentType.FILMS.name());
        try {
            ContentType currentType = ContentType.valueOf(currentTypeStr);
            Log.d(TAG, "📂 Reprise mise à jour interrompue à: " + currentType.key.toUpperCase());
            return currentType;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "⚠️ Type de contenu invalide dans les prefs: " + currentTypeStr + ", reset à FILMS");
            saveCurrentContentType(ContentType.FILMS);
            return ContentType.FILMS;
        }
    }

    /**
     * Returns a checkpoint only when an owner id and a positive start time are both stored,
     * otherwise null. A missing last-save time defaults to now, so such a checkpoint passes the
     * two-hour freshness test in updateEpgForWorker.
     */
    public EPGProgressHolder getEpgProgress() {
        SharedPreferences epgPrefs = context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE);
        String workerId = epgPrefs.getString(epgKey("epg_worker_id"), null);
        int savedProgressCount = epgPrefs.getInt(epgKey("epg_progress_count"), 0);
        epgPrefs.getInt(epgKey("epg_inserted_count"), 0);
        long epgStartTime = epgPrefs.getLong(epgKey("epg_start_time"), 0);
        long lastSaveTime = epgPrefs.getLong(epgKey("epg_last_save_time"), System.currentTimeMillis());

        if (workerId != null && epgStartTime > 0) {
            return new EPGProgressHolder(savedProgressCount, lastSaveTime);
        }

        return null;
    }

    /**
     * Records a done flag and a wall time for the type under namespaced keys. runContentUpdate
     * calls this before choosing the next type, and clearUpdateState and restartUpdateCycle remove
     * these keys again.
     */
    public void markContentCompleted(ContentType contentType) {
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);

        // Marquer le type comme terminé
        prefs.edit()
                .putBoolean(updateKey("completed_" + contentType.name().toLowerCase()), true)
                .putLong(updateKey("completed_time_" + contentType.name().toLowerCase()), System.currentTimeMillis())
                .apply();

        Log.d(TAG, "✅ " + contentType.key.toUpperCase() + " marqué comme terminé");
    }

    /**
     * The update_start_time written here is the value cleanupStaleUpdate measures against.
     */
    public void markUpdateStarted() {
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);

        // Marquer que l'update est en cours
        prefs.edit()
                .putBoolean(updateKey("is_updating"), true)
                .putLong(updateKey("update_start_time"), System.currentTimeMillis())
                .apply();

        Log.d(TAG, "🚀 Mise à jour marquée comme démarrée");
    }

    /**
     * Jumps a cycle to the given type, first opening a cycle if none is running, so later
     * getCurrentContentType calls resume there instead of at FILMS.
     */
    public ContentType overrideContentType(ContentType forced) {
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);
        boolean isUpdating = prefs.getBoolean(updateKey("is_updating"), false);
        if (!isUpdating) {
            // Assurer la présence du flag update cycle
            markUpdateStarted();
        }
        saveCurrentContentType(forced);
        Log.d(TAG, "📌 Override current type -> " + forced.key.toUpperCase());
        return forced;
    }

    /**
     * Runs one step of the cycle. It returns 1 when a step is done and the next type is saved, 2
     * when the cycle has finished, and 3 when the step failed and may be retried. It returns 4 for
     * missing ids, a missing importer, an unsupported type or any exception.
     */
    public int runContentUpdate(ContentType contentType, SyncOptions options, AtomicBoolean isCancelled) {
        Log.i(TAG, "🔄 Début traitement " + contentType.key.toUpperCase());

        long localUserId = this.userId;
        long localPlaylistId = this.playlistId;
        try {
            // Vérifier que userId et playlistId sont valides
            if (localUserId == -1 || localPlaylistId == -1) {
                Log.e(TAG, "❌ User/Playlist non disponibles pour cette mise à jour: userId=" + localUserId + ", playlistId=" + localPlaylistId);
                return 4; // critical error
            }

            Log.d(TAG, "✅ User/Playlist disponibles (scopés worker): userId=" + localUserId + ", playlistId=" + localPlaylistId);

            long startTime = System.currentTimeMillis();

            // Gestion spécifique M3U
            if (isM3u) {
                return updateM3uPlaylist(contentType, options, isCancelled);
            }

            // Vérifier que UpdateService est disponible avant délégation (non-M3U uniquement)
            if (updateService == null) {
                Log.e(TAG, "❌ UpdateServiceLogic non disponible - impossible de traiter " + contentType);
                return 4; // critical error
            }

            // Créer un callback de progression simple
            ProgressReporter progressCallback = new ProgressReporter(contentType, startTime, 0);

            boolean updateSuccess = false;
            switch (contentType) {
                case FILMS:
                    Log.d(TAG, "🎬 Délégation à UpdateServiceLogic.updateFilmsOptimized() - ARCHITECTURE PURE");
                    updateSuccess = updateService.syncFilms(progressCallback);
                    break;
                case SERIES:
                    Log.d(TAG, "📺 Délégation à UpdateServiceLogic.updateSeriesOptimized() - ARCHITECTURE PURE");
                    updateSuccess = updateService.updateSeries(progressCallback);
                    break;
                case CHANNELS:
                    Log.d(TAG, "📡 Délégation à UpdateServiceLogic.updateChannelsOptimized() - ARCHITECTURE PURE");
                    updateSuccess = updateService.updateChannels(progressCallback);
                    break;
                case EPG:
                    Log.d(TAG, "📅 Délégation à UpdateServiceLogic.updateEPGOptimizedWithChunking() - ARCHITECTURE PURE");
                    // EPG does not go straight to the importer; updateEpgForWorker wraps it with
                    // the lock, the checkpoint resume and the heartbeat thread.
                    updateSuccess = updateEpgForWorker(isCancelled);
                    break;
                default:
                    Log.e(TAG, "❌ Type de contenu non supporté: " + contentType);
                    return 4; // critical error
            }

            if (updateSuccess) {
                Log.i(TAG, "✅ " + contentType.key.toUpperCase() + " terminé avec succès");

                // Marquer comme terminé
                markContentCompleted(contentType);

                // Déterminer prochain type
                ContentType nextType;
                // Fixed order: FILMS, then SERIES, then CHANNELS, then EPG. Example: after FILMS
                // succeeds, SERIES is saved, 1 is returned and the next call resumes at SERIES.
                // EPG has no successor, so its success ends the cycle through clearUpdateState and
                // returns 2.
                switch (contentType) {
                    case FILMS:
                        nextType = ContentType.SERIES;
                        break;
                    case SERIES:
                        nextType = ContentType.CHANNELS;
                        break;
                    case CHANNELS:
                        nextType = ContentType.EPG;
                        break;
                    default:
                        nextType = null;
                        break;
                }
                if (nextType != null) {
                    Log.i(TAG, "➡️ Prochaine étape: " + nextType.key.toUpperCase());
                    saveCurrentContentType(nextType);
                    return 1; // success partial
                } else {
                    Log.i(TAG, "🎉 TOUS les types terminés - Mise à jour complète !");
                    clearUpdateState();
                    return 2; // success complete
                }
            } else {
                Log.w(TAG, "⚠️ " + contentType.key.toUpperCase() + " a échoué - retry nécessaire");
                // The current type stays stored, so the next call retries the same type instead of
                // moving on.
                return 3; // fail retry
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Erreur critique lors du traitement de " + contentType.key, e);
            return 4; // critical error
        }
    }

    /**
     * Runs a locked, resumable EPG import and returns true only when the importer reports success
     * without being stopped. It takes the lock, picks a resume point, starts a daemon heartbeat
     * thread and runs the chunked import. In finally it stops the heartbeat and calls
     * releaseEpgLock. False covers lock contention, a missing importer, failure and exceptions.
     */
    public boolean updateEpgForWorker(final AtomicBoolean isCancelled) {
        if (updateService == null) {
            Log.e(TAG, "❌ UpdateServiceLogic non disponible - impossible de traiter EPG");
            return false;
        }

        String workerId = null;
        final AtomicBoolean heartbeatActive = new AtomicBoolean(true);
        Thread heartbeatThread = null;

        try {
            // Acquérir le lock EPG
            workerId = acquireEpgLock();
            // Null means another live lease or a failed commit. workerId stays null here, so
            // finally has no lock to release.
            if (workerId == null) {
                Log.w(TAG, "❌ EPG processing already in progress by another worker - aborting");
                return false;
            }

            Log.d(TAG, "✅ [Worker " + workerId.substring(0, 8) + "] EPG lock acquired");

            // Vérifier si reprise possible (checkpoint de moins de 2h)
            EPGProgressHolder epgProgress = this.getEpgProgress();
            int processedCount = 0;

            // Resumes only if the checkpoint was saved less than 7,200,000 ms (two hours) ago and
            // counts at least one program. Example: 5,000 programs saved 30 minutes ago resume at
            // 5,000; the same count saved three hours ago restarts from 0.
            if (epgProgress != null && System.currentTimeMillis() - epgProgress.lastSaveTime < 2 * 60 * 60 * 1000) {
                if (epgProgress.processedCount > 0) {
                    processedCount = epgProgress.processedCount;
                    Log.i(TAG, "🔄 EPG resumption detected - starting from " + processedCount + " programs");
                }
            }

            if (processedCount == 0) {
                Log.i(TAG, "🆕 New EPG session - starting from beginning");
                // Writes a fresh checkpoint with this worker id and a wall-clock start time,
                // replacing the elapsed-clock start time stored by acquireEpgLock.
                saveEpgProgress(0, 0, System.currentTimeMillis(), workerId);
            }

            long heartbeatStartTime = System.currentTimeMillis();
            // Démarrer le heartbeat avant le traitement long
            final String finalWorkerId = workerId;
            // Daemon, so it cannot keep the process alive. It gets this engine and the worker id,
            // and finally signals it through heartbeatActive and an interrupt.
            heartbeatThread = new Thread(new TaskRunnable(this, heartbeatActive, finalWorkerId, 0), "EPG-Heartbeat-" + workerId.substring(0, 8));
            heartbeatThread.setDaemon(true);
            heartbeatThread.start();
            Log.d(TAG, "💓 EPG heartbeat started for worker " + workerId.substring(0, 8));

            // Appel optimisé : import EPG par chunks à partir du checkpoint
            final String finalWorkerId2 = workerId;
            final AtomicBoolean finalIsCancelled = isCancelled;

            // processedCount is the offset the chunked import starts from; 0 means a full import.
            EpgUpdateResult result = updateService.updateEpgChunked(
                    processedCount,
                    new DialogButtonListener(this, finalWorkerId2, heartbeatStartTime, finalIsCancelled),
                    new ProgressReporter(isCancelled, heartbeatStartTime, 1)
            );

            boolean success = result.success;
            boolean stopped = result.stopped;
            boolean completed = success && !stopped;
            int processed = result.processed;

            if (completed) {
                this.clearEpgProgress();
                Log.i(TAG, "✅ EPG completed: " + processed + " processed, " + result.inserted + " inserted");
                this.broadcastEpgUpdated();
                return true;
            }

            String failureReason = (String) result.reason;
            // Example: success false, stopped false and reason "network timeout" give shouldRetry
            // true, and the checkpoint is kept for a resume. A reason containing "critical" gives
            // false, and the checkpoint is cleared. A stopped run is always treated as a retry.
            boolean shouldRetry = stopped || !(success || failureReason.contains("critical"));

            if (shouldRetry) {
                Log.i(TAG, "⏸️ EPG interrupted/retry: " + failureReason + " - " + processed + " processed");
            } else {
                this.clearEpgProgress();
                Log.e(TAG, "❌ EPG failed: " + failureReason);
            }

            return false;

        } catch (Exception e) {
            Log.e(TAG, "❌ Error in updateEPGOptimizedForWorker", e);
            return false;
        } finally {
            // Arrêter heartbeat
            heartbeatActive.set(false);
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
                try {
                    heartbeatThread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Toujours libérer le lock
            if (workerId != null) {
                this.releaseEpgLock(workerId);
            }
        }
    }


    /**
     * Imports EPG for an M3U playlist through a ContentImporter built with no Xtream client. It
     * always starts at offset 0 and uses neither the EPG lock nor the checkpoint resume of
     * updateEpgForWorker. It returns 2 on success without a stop, 3 when stopped or failed for a
     * reason not containing "critical", and 4 otherwise or on any exception.
     */
    public int updateM3uEpg(AtomicBoolean isCancelled) {
        try {
            // Callback de progression EPG
            ConfigHolder epgCallback = new ConfigHolder(isCancelled, 1);

            // Utilise le AppDatabase existant
            AppDatabase database = this.database;

            // Réutiliser l'instance de sessionManager2 existante
            SessionManager2.getInstance(context);

            // Créer UpdateServiceLogic pour EPG
            ExecutorService epgExecutor = (executor == null) ? Executors.newFixedThreadPool(2) : executor;

            // xtreamClient can be null for pure M3U (no xtream connexion)
            ContentImporter epgUpdateService = new ContentImporter(
                    context,
                    database,
                    null, // M3U doesn't need xtream client for EPG
                    userId,
                    playlistId,
                    epgExecutor
            );

            // Lancer l'import EPG
            EpgUpdateResult epgResult = epgUpdateService.updateEpgChunked(0, new ParseTargets(isCancelled), epgCallback);
            boolean success = epgResult.success;
            boolean liveStop = epgResult.stopped;

            // Gestion des retours
            if (success && !liveStop) {
                this.clearEpgProgress();
                this.broadcastEpgUpdated();
                return 2; // success complete
            } else if (liveStop || (!success && !((String) epgResult.reason).contains("critical"))) {
                return 3; // fail retry
            } else {
                return 4; // critical error
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Erreur EPG M3U", e);
            return 4; // critical error
        }
    }

    /**
     * Stores the enum name, which getCurrentContentType parses back with valueOf, so renaming an
     * enum constant makes a stored value fall back to FILMS.
     */
    public void saveCurrentContentType(ContentType contentType) {
        SharedPreferences prefs = context.getSharedPreferences("UpdateProgressPrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putString(updateKey("current_content_type"), contentType.name())
                .putLong(updateKey("last_update_time"), System.currentTimeMillis())
                .apply();

        Log.v(TAG, "💾 Type actuel sauvegardé: " + contentType.key);
    }

    /**
     * Overwrites the whole checkpoint, including the owner id. The last-save time is always the
     * current wall time whatever timestamp is passed, and the two-hour resume check compares
     * against it.
     */
    public void saveEpgProgress(final int processedCount, final int insertedCount, final long timestamp, final String workerId) {
        SharedPreferences epgPrefs = context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE);
        epgPrefs.edit()
                .putString(epgKey("epg_worker_id"), workerId)
                .putInt(epgKey("epg_progress_count"), processedCount)
                .putInt(epgKey("epg_inserted_count"), insertedCount)
                .putLong(epgKey("epg_start_time"), timestamp)
                .putLong(epgKey("epg_last_save_time"), System.currentTimeMillis())
                .apply();
    }

    /**
     * Utilitaire clé namespacée par playlist (updates par playlistId)
     */
    public String updateKey(String base) {
        // Same scheme as epgKey, for "UpdateProgressPrefs": with playlistId 3, "is_updating"
        // becomes "is_updating_3".
        return playlistId > 0 ? (base + "_" + playlistId) : base;
    }

    /**
     * Arrête proprement l'executor sharedDbExecutor pour éviter les fuites de threads.
     */
    public void shutdownExecutor() {
        // Does an orderly shutdown first, then waits up to 5 s, then calls shutdownNow, which
        // interrupts running tasks. An interrupt during the wait also forces shutdownNow and
        // restores the thread's interrupt flag. Once shut down the executor cannot take new work,
        // and a second call does nothing.
        if (executor != null && !executor.isShutdown()) {
            Log.d(TAG, "🛑 Shutdown sharedDbExecutor...");
            executor.shutdown();
            try {
                // Attendre jusqu'à 5 secondes pour que les tâches se terminent
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    Log.w(TAG, "⚠️ Executor not terminated within 5s, forcing shutdown");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "⚠️ Interrupted during executor shutdown");
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Handles a whole M3U refresh in one call: one playlist import for the selected films, series
     * and channels, then an optional EPG import, then clearUpdateState and 2. contentType only
     * decides whether the import may run, since an EPG call skips it. Returns 4 without a server
     * URL or on an exception, 3 if the import fails, and the EPG code when that is not 2.
     */
    public int updateM3uPlaylist(ContentType contentType, SyncOptions selection, AtomicBoolean isCancelled) {
        if (playlist == null || TextUtils.isEmpty(playlist.getServerUrl())) {
            Log.e(TAG, "❌ Playlist M3U invalide ou sans URL");
            return 4; // critical error
        }

        CancellationCallback cancelCallback = new CancellationCallback(isCancelled, 0);

        try {
            // Étape M3U (une seule fois)
            if (contentType != ContentType.EPG && !m3uSynced) {
                // Vérifier si au moins un type est sélectionné
                boolean anySelected = selection.films || selection.series || selection.channels;
                if (anySelected) {
                    boolean keepFavorites = this.context
                            .getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                            .getBoolean("keep_favorites", true);

                    // Utiliser ImportTargets modulaire via M3uPlaylistUpdater
                    M3uPlaylistUpdater updater = new M3uPlaylistUpdater(
                            context,
                            database,
                            userId,
                            playlistId
                    );

                    // Each flag says whether that kind of entry from the playlist is imported,
                    // copied straight from the caller's selection.
                    ImportTargets targets = new ImportTargets(
                            selection.films,
                            selection.series,
                            selection.channels
                    );

                    TypedDelegate callback = new TypedDelegate(cancelCallback, 1);

                    boolean ok = updater.runUpdate(
                            playlist.getServerUrl(),
                            targets,
                            callback
                    );

                    if (!ok) {
                        Log.w(TAG, "⚠️ Synchronisation M3U échouée - retry nécessaire");
                        return 3; // fail retry
                    }
                } else {
                    Log.d(TAG, "[M3U] Aucun contenu sélectionné pour la mise à jour (films/séries/chaînes)");
                }
                m3uSynced = true;
            }

            // Étape EPG optionnelle
            if (selection.epg && !epgSynced) {
                int epgResult = updateM3uEpg(isCancelled);
                if (epgResult != 2) { // si pas success complete
                    return epgResult;
                }
                epgSynced = true;
            }

            // Marquer comme terminé (M3U n'a pas de séquence multi-types)
            clearUpdateState();
            return 2; // success complete

        } catch (Exception e) {
            Log.e(TAG, "❌ Erreur critique lors de la mise à jour M3U", e);
            return 4; // critical error
        }
    }
}
