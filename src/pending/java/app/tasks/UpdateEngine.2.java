// Part 2 of app.tasks.UpdateEngine (src/main/java/app/tasks/UpdateEngine.java), kept pending: the M3U playlist
// refresh, which needs app.update.M3uPlaylistUpdater (pending: its parser, streaming persister t_2, row
// snapshots and the TaggedCallback/TypedDelegate dispatchers). runContentUpdate called it first thing for an M3U
// playlist:
//            if (isM3u) {
//                return updateM3uPlaylist(contentType, options, isCancelled);
//            }
package app.tasks;

import app.update.M3uPlaylistUpdater;
import app.ui.TypedDelegate;

class UpdateEngine {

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
    }}
