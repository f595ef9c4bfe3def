/*
 * Carries out one step of the content update run by an update service, with the step chosen by
 * mode. Mode 0 prepares an automatic update from the database's current user and playlist, and
 * mode 1 prepares a manual one after taking the update lock. Each of them then posts mode 3 or 4
 * to the main looper, and both of those call startUpdate. Mode 2 stops the service, mode 5 reloads
 * the ids and hashes already stored for the playlist, mode 6 reloads group display orders, and any
 * other mode runs the update itself and finishes it. The steps share state through fields on the
 * service instance rather than keeping their own.
 */
package app.ui;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.myapp.wave.R;
import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import api.XtreamClient;
import app.data.SessionManager2;
import app.iptv.util.ManualUpdateState;
import app.iptv.util.UpdateMode;
import app.iptv.util.UpdateStateGuard;

import java.util.List;

public final class UpdateTask2 implements Runnable {
    /**
     * Selects the branch in run(): 0 to 6 each have their own case, and any other value runs the
     * update itself.
     */
    public final int mode;
    public final UpdateService service;

    public UpdateTask2(UpdateService serviceRef, int mode) {
        this.mode = mode;
        this.service = serviceRef;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                UpdateService svc = service;
                // Exécution en arrière-plan
                try {
                    // A database still null after ensureDatabaseOpen means it could not be opened.
                    // As with every failure in this case, the service is stopped and break leaves
                    // the switch, so no start step is posted.
                    svc.ensureDatabaseOpen();
                    if (svc.database == null) {
                        Log.e("UpdateService", "onStartCommand (BG): Base de données indisponible, auto-update annulé.");
                        svc.stopSelf();
                        break;
                    }
                    // The user comes from the database, not the session, and its playlist comes
                    // from findPlaylist; if either is missing, the automatic run is cancelled.
                    UserEntity activeUser = svc.database.getUserDao().getCurrentUser();
                    if (activeUser == null) {
                        Log.e("UpdateService", "onStartCommand (BG): Aucun utilisateur actif trouvé dans la DB, auto-update annulé.");
                        svc.stopSelf();
                        break;
                    }
                    long userId = activeUser.getUserId();
                    Log.d("UpdateService", "onStartCommand (BG): Utilisateur actif trouvé (ID: " + userId + ")");
                    PlaylistEntity activePlaylist = svc.database.getPlaylistDao().findPlaylist(userId);
                    if (activePlaylist == null) {
                        Log.e("UpdateService", "onStartCommand (BG): Aucune playlist active trouvée pour l'utilisateur " + userId + ", auto-update annulé.");
                        svc.stopSelf();
                        break;
                    }
                    long playlistId = activePlaylist.getPlaylistId();
                    Log.d("UpdateService", "onStartCommand (BG): Playlist active trouvée (ID: " + playlistId + ")");
                    String serverUrl = activePlaylist.getServerUrl();
                    String username = activePlaylist.getUsername();
                    String password = activePlaylist.getPassword();
                    // All three credentials must be non-null and non-empty; for example, an empty
                    // password stops the service before any client is built.
                    if (serverUrl == null || serverUrl.isEmpty() || username == null || username.isEmpty() || password == null || password.isEmpty()) {
                        Log.e("UpdateService", "onStartCommand (BG): Informations de connexion incomplètes pour la playlist active (ID: " + playlistId + "), auto-update annulé.");
                        svc.stopSelf();
                        break;
                    } else {
                        try {
                            // The client is built before the session ids are saved, so a failing
                            // constructor stops the service with the session left as it was.
                            svc.apiClient = new XtreamClient(serverUrl, username, password);
                            Log.d("UpdateService", "onStartCommand (BG): API initialisée avec succès pour la mise à jour automatique.");
                        } catch (Exception apiInitError) {
                            Log.e("UpdateService", "onStartCommand (BG): Erreur lors de l'initialisation de l'API", apiInitError);
                            svc.stopSelf();
                            break;
                        }
                        // Saves the user and playlist to the session, which the manual path in
                        // case 1 later reads back.
                        SessionManager2.getInstance(svc.getApplicationContext()).setActiveUserId(userId);
                        SessionManager2.getInstance(svc.getApplicationContext()).setActivePlaylistId(playlistId);

                        // Marks the run as updating, with progress 0 and the preparation message,
                        // so readers of these preferences see it before the start step runs.
                        SharedPreferences.Editor prefs = svc.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit();
                        prefs.putBoolean("is_updating", true);
                        prefs.putString("last_update_status", svc.getString(R.string.update_preparation));
                        prefs.putInt("last_update_progress", 0);
                        // Mode 3 is posted only after this commit; it builds a notification and
                        // calls startUpdate.
                        UpdateService.commitPreferences(prefs);
                        // Démarre la mise à jour sur le thread principal
                        new android.os.Handler(Looper.getMainLooper()).post(new UpdateTask2(svc, 3));
                    }
                } catch (Exception e) {
                    // Database or DAO exceptions land here and stop the service, like the checks
                    // above.
                    Log.e("UpdateService", "onStartCommand (BG): Erreur majeure lors de la préparation de la mise à jour auto", e);
                    svc.stopSelf();
                }
                break;
            }
            case 1: {
                UpdateService svc = service;
                UpdateMode manualMode = UpdateMode.MANUAL;
                boolean autoWasStopped = false;
                // tryAcquire fails when some mode already owns the update state. When AUTO owns
                // it, the auto work is cancelled and the lock is retried every 100 ms until the
                // deadline, about 150 tries; the sleeps block whichever thread runs this task.
                if (!UpdateStateGuard.tryAcquire(manualMode)) {
                    UpdateMode currentOwner = UpdateStateGuard.updateState.get();
                    if (currentOwner == UpdateMode.AUTO) {
                        Log.w("UpdateService", "Manual update requested while AUTO est actif - annulation de l'auto-update.");
                        svc.cancelAutoUpdateWork();
                        // Attend jusqu'à 15 s que la mise à jour automatique libère le verrou
                        long deadline = SystemClock.elapsedRealtime() + 15000;
                        while (SystemClock.elapsedRealtime() < deadline) {
                            if (UpdateStateGuard.tryAcquire(manualMode)) {
                                autoWasStopped = true;
                                break;
                            }
                            SystemClock.sleep(100);
                        }
                        if (!autoWasStopped) {
                            Log.e("UpdateService", "Timeout lors de l'attente de l'arrêt de la mise à jour automatique.");
                        }
                    } else if (currentOwner == manualMode) {
                        Log.w("UpdateService", "Une mise à jour manuelle est déjà en cours.");
                    } else {
                        Log.w("UpdateService", "Impossible de démarrer la mise à jour manuelle, owner=" + currentOwner);
                    }
                    // autoWasStopped is true only when the loop took the lock. A timeout, a manual
                    // run already going or any other owner therefore reports already running and
                    // leaves without touching any other state.
                    if (!autoWasStopped) {
                        Log.w("UpdateService", "handleManualUpdateRequest: impossible de verrouiller l'exécution manuelle.");
                        svc.broadcastUpdateStatus(0, svc.getString(R.string.update_already_running));
                        break;
                    }
                }
                Context appContext = svc.getApplicationContext();
                if (appContext != null) {
                    // Records suppress_followup with apply(), which writes to disk asynchronously;
                    // this line is reached only once this run holds the lock.
                    appContext.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("suppress_followup", true)
                            .apply();
                }
                Context managerContext = svc.getApplicationContext();
                // compareAndSet makes the start time and the active broadcast happen only on the
                // false-to-true change, so a flag that is already set keeps its first start time.
                if (ManualUpdateState.manualUpdateActive.compareAndSet(false, true)) {
                    ManualUpdateState.manualUpdateStartedAt.set(SystemClock.elapsedRealtime());
                    ManualUpdateState.broadcastManualUpdateState(managerContext, true);
                }
                svc.broadcastUpdateStatus(0, svc.getString(R.string.update_starting));
                try {
                    svc.ensureDatabaseOpen();
                    if (svc.database == null) {
                        Log.e("UpdateService", "handleManualUpdateRequest: Base de données indisponible, mise à jour annulée.");
                        svc.abortUpdate(svc.getString(R.string.update_database_init_failed));
                        break;
                    }
                    // Both ids come from the session; -1 for either one means no active id and
                    // aborts the run.
                    long userId = SessionManager2.getInstance(svc.getApplicationContext()).getActiveUserId();
                    long playlistId = SessionManager2.getInstance(svc.getApplicationContext()).getActivePlaylistId();
                    if (userId == -1 || playlistId == -1) {
                        Log.e("UpdateService", "handleManualUpdateRequest: Aucun utilisateur/playlist actif.");
                        svc.abortUpdate(svc.getString(R.string.update_error_user_playlist));
                        break;
                    }
                    PlaylistEntity activePlaylist = svc.database.getPlaylistDao().getPlaylistById(playlistId);

                    if (activePlaylist == null) {
                        Log.e("UpdateService", "handleManualUpdateRequest: Playlist active introuvable.");
                        svc.abortUpdate(svc.getString(R.string.update_error_invalid_playlist));
                        break;
                    }
                    String playlistType = activePlaylist.getType();
                    // A type of "id" in any letter case selects the API client, while m3u, m3u_url
                    // and m3u_file select M3U mode; null or any other type aborts.
                    boolean isXtreamType = playlistType != null && "id".equalsIgnoreCase(playlistType);

                    if (isXtreamType) {
                        // The credentials are passed straight to the client here; any exception
                        // from its constructor reaches the outer catch and aborts the run.
                        svc.apiClient = new XtreamClient(activePlaylist.getServerUrl(), activePlaylist.getUsername(), activePlaylist.getPassword());
                        svc.useM3u = false;
                        Log.d("UpdateService", "handleManualUpdateRequest: API initialisée avec succès (Xtream).");
                    } else {
                        boolean isM3uType = false;
                        if (playlistType != null) {
                            isM3uType = "m3u".equalsIgnoreCase(playlistType)
                                    || "m3u_url".equalsIgnoreCase(playlistType)
                                    || "m3u_file".equalsIgnoreCase(playlistType);
                        }

                        if (!isM3uType) {
                            Log.e("UpdateService", "handleManualUpdateRequest: Type de playlist non supporté: " + playlistType);
                            svc.abortUpdate(svc.getString(R.string.update_error_invalid_playlist));
                            break;
                        }

                        // Clearing apiClient and setting useM3u steers the final step to
                        // performM3uUpdate instead of performUpdate.
                        svc.apiClient = null;
                        svc.useM3u = true;
                        // The mode 4 step posted next calls startUpdate directly, without the
                        // notification that mode 3 builds.
                        Log.d("UpdateService", "handleManualUpdateRequest: Playlist M3U détectée - utilisation du flux M3U.");
                    }

                    // Lance la mise à jour effective sur le thread principal
                    new android.os.Handler(Looper.getMainLooper()).post(new UpdateTask2(svc, 4));
                } catch (Exception e) {
                    Log.e("UpdateService", "handleManualUpdateRequest: Erreur majeure lors de la préparation.", e);
                    // Any exception during preparation aborts the run, with its message inserted
                    // into the critical error text.
                    svc.abortUpdate(svc.getString(R.string.update_error_critical, e.getMessage()));
                }
                break;
            }
            case 2: {
                UpdateService svcFinal = service;
                Service serviceForFinal = svcFinal;
                try {
                    // stopSelf is wrapped so that a failure is only logged instead of escaping
                    // run().
                    serviceForFinal.stopSelf();
                    Log.d("UpdateService", "Service arrêté après mise à jour automatique");
                } catch (Exception e) {
                    Log.e("UpdateService", "Erreur lors de l'arrêt du service", e);
                }
                break;
            }
            case 3: {
                UpdateService svc = service;
                UpdateService updateSvc = svc;
                try {
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(updateSvc, "update_service_channel");
                    notificationBuilder.setContentTitle(updateSvc.getString(R.string.update_notification_title));
                    notificationBuilder.setContentText(updateSvc.getString(R.string.update_notification_auto_progress));
                    notificationBuilder.setSmallIcon(R.drawable.ic_sync);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    notificationBuilder.build();
                    // Both branches call startUpdate; isUpdating only changes which message is
                    // logged.
                    if (!updateSvc.isUpdating) {
                        Log.d("UpdateService", "onStartCommand (Main Thread): Démarrage de la mise à jour (startUpdate)");
                        updateSvc.startUpdate();
                    } else {
                        Log.d("UpdateService", "onStartCommand (Main Thread): Mise à jour déjà en cours, le service gérera le redémarrage si nécessaire.");
                        updateSvc.startUpdate();
                    }
                } catch (Exception e) {
                    Log.e("UpdateService", "onStartCommand (Main Thread): Erreur lors du démarrage du service ou de startUpdate", e);
                    // An exception from building the notification or from startUpdate stops the
                    // service.
                    updateSvc.stopSelf();
                }
                break;
            }
            case 4:
                // There is no try/catch here, unlike mode 3, so an exception from startUpdate
                // propagates out of run().
                service.startUpdate();
                break;
            case 5: {
                UpdateService svcLoadExisting = service;
                UpdateService instance = svcLoadExisting;
                try {
                    instance.ensureDatabaseOpen();
                    // A null database ends this step with nothing logged and the id sets left as
                    // they were.
                    if (instance.database == null) {
                        break;
                    }
                    // shouldContinueUpdate is checked between stages so that a stop request skips
                    // the rest; at this first check nothing has been cleared yet.
                    if (!instance.shouldContinueUpdate()) {
                        Log.d("UpdateService", "Chargement des IDs existants annulé - arrêt demandé");
                        break;
                    }
                    // The sets are emptied before refilling so ids from an earlier run do not
                    // stay; each channel and film id is stored as its decimal string, so 42
                    // becomes "42".
                    instance.channelIds.clear();
                    instance.filmIds.clear();
                    instance.pendingSeries.clear();
                    // Each stage has its own catch, so a failed channel query is logged and the
                    // film and hash stages still run.
                    try {
                        if (instance.database != null && instance.database.getChaineTVDao() != null) {
                            for (Integer id : instance.database.getChaineTVDao().getIdsInPlaylist(instance.userId, instance.playlistId)) {
                                instance.channelIds.add(String.valueOf(id));
                            }
                        }
                    } catch (Exception e) {
                        Log.w("UpdateService", "[Chaînes] Impossible de charger les IDs existants", e);
                    }
                    if (!instance.shouldContinueUpdate()) {
                        break;
                    }
                    try {
                        if (instance.database != null && instance.database.getFilmDao() != null) {
                            for (Integer id : instance.database.getFilmDao().getFilmIds(instance.userId, instance.playlistId)) {
                                instance.filmIds.add(String.valueOf(id));
                            }
                        }
                    } catch (Exception e) {
                        Log.w("UpdateService", "[Films] Impossible de charger les IDs existants", e);
                    }
                    try {
                        // activeTasks is cleared and refilled with the stored hashes for content
                        // type serie of this user and playlist.
                        instance.activeTasks.clear();
                        if (instance.database != null) {
                            ContentHashDao hashDao = instance.database.getContentHashDao();
                            if (hashDao != null) {
                                instance.activeTasks.putAll(hashDao.getHashes(instance.userId, instance.playlistId, "serie"));
                            }
                        }
                    } catch (Exception e) {
                        Log.w("UpdateService", "[Séries] Impossible de charger les hashes existants", e);
                    }
                    // Skips the series query on a stop request or a missing DAO, leaving
                    // pendingSeries empty after the clear above.
                    if (!instance.shouldContinueUpdate() || instance.database == null || instance.database.getSerieDao() == null) {
                        break;
                    }
                    // A failure here is logged by the outer catch and leaves pendingSeries
                    // empty.
                    List<Integer> allSeriesIds = instance.database.getSerieDao().getRemoteIds(instance.userId, instance.playlistId);
                    instance.pendingSeries.addAll(allSeriesIds);
                } catch (Exception e) {
                    Log.w("UpdateService", "Impossible de charger les IDs existants", e);
                }
                break;
            }
            case 6: {
                UpdateService svcOrder = service;
                UpdateService instance = svcOrder;
                try {
                    // Each map is cleared and then filled with group custom name to order for its
                    // type: VOD into tempCache, SERIE into categoryMap and LIVE into channelCache.
                    instance.tempCache.clear();
                    List<GroupEntity> vodGroups = instance.database.getGroupDao().findByPlaylistAndType(instance.playlistId, "VOD");
                    for (GroupEntity g : vodGroups) {
                        instance.tempCache.put(g.getCustomName(), g.getOrder());
                    }

                    instance.categoryMap.clear();
                    List<GroupEntity> serieGroups = instance.database.getGroupDao().findByPlaylistAndType(instance.playlistId, "SERIE");
                    for (GroupEntity g : serieGroups) {
                        instance.categoryMap.put(g.getCustomName(), g.getOrder());
                    }

                    instance.channelCache.clear();
                    List<GroupEntity> liveGroups = instance.database.getGroupDao().findByPlaylistAndType(instance.playlistId, "LIVE");
                    for (GroupEntity g : liveGroups) {
                        instance.channelCache.put(g.getCustomName(), g.getOrder());
                    }
                    Log.d("UpdateService", "Ordres de groupes chargés depuis GroupEntity: " +
                            "Films=" + instance.tempCache.size() +
                            ", Séries=" + instance.categoryMap.size() +
                            ", Chaînes=" + instance.channelCache.size());
                } catch (Exception e) {
                    // One catch covers all three loads. A failure in the SERIE query therefore
                    // leaves tempCache filled, categoryMap empty and channelCache still holding
                    // its old entries.
                    Log.e("UpdateService", "Erreur lors du chargement des ordres de groupe", e);
                }
                break;
            }
            default: {
                UpdateService svcCompletion = service;
                UpdateService serviceThis = svcCompletion;
                boolean success = false;
                try {
                    // useM3u, which case 1 sets, picks the M3U or API path; the boolean result is
                    // passed on to finishUpdate.
                    success = serviceThis.useM3u ? serviceThis.performM3uUpdate() : serviceThis.performUpdate();
                    // On a stop request finishUpdate is skipped, but the finally block still
                    // clears the updating flags.
                    if (serviceThis.stopRequested) {
                        Log.d("UpdateService", "Mise à jour interrompue manuellement - notification finale ignorée");
                    } else {
                        serviceThis.finishUpdate(success);
                    }
                } catch (Exception e) {
                    // An exception reports the critical error with its message and finishes the
                    // run as failed.
                    serviceThis.broadcastUpdateStatus(0, serviceThis.getString(R.string.update_error_critical, e.getMessage()));
                    serviceThis.finishUpdate(false);
                } finally {
                    // Runs on every exit, whether success, stop or exception, so isUpdating ends
                    // false and setUpdatingState(false) is always called.
                    serviceThis.isUpdating = false;
                    serviceThis.setUpdatingState(false);
                }
                break;
            }
        }
    }
}
