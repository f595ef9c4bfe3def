package app.update;

import android.content.Context;
import android.util.Log;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.ContentHashDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import api.XtreamClient;
import app.tasks.ProgressCallback;

/**
 * Moteur d'import et de synchronisation du contenu.
 * - Films (VOD) par streaming, avec repli sur un import complet
 * - Nettoyage des films obsolètes
 */
public final class ContentImporter {

    private static final String TAG = "UpdateServiceLogic";

    private static final String TYPE_FILM = "film";

    public final AtomicBoolean running = new AtomicBoolean(false);

    public final ConcurrentHashMap hashCache = new ConcurrentHashMap<>();

    public final Context context;
    public final AppDatabase database;
    public final XtreamClient epgSource;
    public final long userId;
    public final long playlistId;

    /**
     * Synchronise les films : streaming VOD, repli sur l'import complet si le streaming
     * échoue ou ne renvoie rien, sauvegarde du dernier lot puis suppression des films obsolètes.
     */
    public final boolean syncFilms(ProgressCallback cb) {
        AppDatabase db = this.database;
        XtreamClient client = this.epgSource;
        Context ctx = this.context;

        try {
            cb.onProgress(0, ctx.getString(R.string.update_films_preparation));
            cb.onProgress(5, ctx.getString(R.string.update_downloading_categories));

            // Récupérer les catégories de films
            JSONArray categoriesArray = (JSONArray) client.fetchVodCategories().get();
            // Without categories the sync stops before any film is read or deleted.
            if (categoriesArray == null) {
                cb.onProgress(10, ctx.getString(R.string.update_error_vod_categories));
                return false;
            }

            HashMap<String, String> categoryMap = new HashMap<>();

            // Construire la table des catégories
            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject catObj = categoriesArray.getJSONObject(i);
                String catId = getCategoryId(catObj);
                if (catId != null) {
                    // Categories without an ID are skipped; a missing name falls back to "Autres".
                    categoryMap.put(catId, catObj.optString("category_name", "Autres"));
                }
            }

            cb.onProgress(10, ctx.getString(R.string.update_downloading_films));

            // Charger les hashes existants, via un cache LRU au-delà de 20000 entrées
            ContentHashDao hashDao = db.getContentHashDao();
            Map<String, String> existingHashes;
            int estimatedItemCount = hashDao.countHashes(userId, playlistId, TYPE_FILM);

            Log.d(TAG, "[Films] Hash count total: " + estimatedItemCount);

            // Above 20000 stored hashes, an LruHashCache replaces the full in-memory load to limit
            // memory use.
            boolean useLRU = estimatedItemCount > 20000;

            if (useLRU) {
                Log.d(TAG, "[Films] Utilisation cache LRU pour " + estimatedItemCount + " hashes (éviter OOM)");
                existingHashes = new LruHashCache(hashDao, TYPE_FILM, userId, playlistId);
            } else {
                Log.d(TAG, "[Films] Chargement normal des " + estimatedItemCount + " hashes");
                existingHashes = hashDao.loadHashes(userId, playlistId, TYPE_FILM);
            }

            // Compteurs partagés avec le streaming
            final int[] added = {0};
            final int[] updated = {0};
            final int[] unchanged = {0};
            final int[] deleted = {0};
            final int[] totalProcessed = {0};

            final HashMap allHashes = new HashMap<>();
            final HashSet seenIds = new HashSet<>();

            final ArrayList batchInsert = new ArrayList<>();
            final ArrayList batchUpdate = new ArrayList<>();
            final ArrayList batchDelete = new ArrayList<>();
            final HashSet<String> allIds = new HashSet<>();

            final int batchSize = XtreamClient.adaptiveBatchSize();
            Log.d(TAG, "[Films] Utilisation batch adaptatif: " + batchSize);

            // Streaming d'abord ; si échec ou aucun film reçu, import complet de repli
            boolean streamingSuccess;
            boolean oldMethodExecuted = false;

            try {
                client.streamVodStreams(new VodStreamCallback(this, cb, categoryMap, existingHashes,
                        allHashes, seenIds, allIds, batchInsert, batchUpdate, batchDelete,
                        added, updated, unchanged, totalProcessed, batchSize, hashDao, 2));
                streamingSuccess = true;
            } catch (Exception e) {
                Log.e(TAG, "[Films] Erreur lors du streaming VOD", e);
                streamingSuccess = false;
            }

            // An empty but successful stream is treated like a failure, because otherwise allIds
            // would stay empty and the cleanup below would have no received IDs to keep local
            // films against.
            if (!streamingSuccess || allIds.isEmpty()) {
                if (streamingSuccess && allIds.isEmpty()) {
                    // Un streaming vide ne doit pas entraîner la suppression des films existants
                    Log.w(TAG, "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle");
                }
                cb.onProgress(20, ctx.getString(R.string.update_retry_films));

                // Repartir d'un état vide avant le repli
                batchInsert.clear();
                batchUpdate.clear();
                batchDelete.clear();
                allIds.clear();
                deleted[0] = 0;
                unchanged[0] = 0;
                updated[0] = 0;
                added[0] = 0;
                totalProcessed[0] = 0;
                seenIds.clear();
                allHashes.clear();

                // Recharger les hashes existants
                Map<String, String> freshHashes;
                // If reloading fails, an empty map is used, so no film in the fallback finds a
                // stored hash to compare against.
                try {
                    if (useLRU) {
                        freshHashes = new LruHashCache(hashDao, TYPE_FILM, userId, playlistId);
                    } else {
                        freshHashes = hashDao.loadHashes(userId, playlistId, TYPE_FILM);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[Films] Impossible de recharger les hashes, fallback avec map vide", e);
                    freshHashes = new HashMap<>();
                }

                oldMethodExecuted = fallbackImportFilms(
                        categoryMap, freshHashes, allHashes, seenIds, allIds,
                        batchInsert, batchUpdate, batchDelete, added, updated, unchanged, totalProcessed,
                        batchSize, db, hashDao, cb, playlistId, userId
                );

                // A failed fallback returns before the cleanup, so no local film is deleted on
                // this path.
                if (!oldMethodExecuted) {
                    cb.onProgress(20, ctx.getString(R.string.update_error_films));
                    return false;
                }

                if (oldMethodExecuted) {
                    Log.d(TAG, "[Films] Fallback get_vod_streams exécuté avec succès");
                }
            }

            // Sauvegarder le dernier lot
            if (!batchInsert.isEmpty() || !batchUpdate.isEmpty()) {
                try {
                    db.runInTransaction(new BatchSaveCallback(batchInsert, db, batchUpdate, batchDelete, hashDao, 0));
                } catch (Exception e) {
                    Log.e(TAG, "[Films] Erreur lors de la sauvegarde du lot", e);
                }
            }

            // Nettoyage final des films obsolètes
            Log.d(TAG, "[Films] Nettoyage des films obsolètes...");

            ArrayList<String> localIds = db.getFilmDao().getStreamIds(userId, playlistId);
            // Returning false without deleting keeps the existing library when no content arrived;
            // an empty library with nothing received counts as success.
            if (allIds.isEmpty()) {
                if (!localIds.isEmpty()) {
                    Log.w(TAG, "[Films] Aucun contenu récupéré ; suppression annulée pour protéger " + localIds.size() + " films existants");
                    cb.onProgress(10, ctx.getString(R.string.update_error_films));
                    return false;
                }

                Log.w(TAG, "[Films] Aucun contenu récupéré et bibliothèque vide - rien à supprimer");
                return true;
            }

            // Obsolete films are local IDs minus received IDs, e.g. local {1,2,3} and received
            // {2,3,4} delete only {1}.
            HashSet<String> toDelete = new HashSet<>(localIds);
            toDelete.removeAll(allIds);

            if (!toDelete.isEmpty()) {
                deleted[0] = toDelete.size();
                ArrayList<String> deleteList = new ArrayList<>(toDelete);
                db.getFilmDao().deleteByStreamIds(userId, playlistId, deleteList);

                // Purger les hashes des films qui ne sont plus présents
                if (!allIds.isEmpty() && totalProcessed[0] > 0) {
                    deleteObsoleteHashes(hashDao, TYPE_FILM, userId, playlistId, new ArrayList<>(allIds));
                    Log.d(TAG, "[Films] Purge hash obsolètes - " + allIds.size() + " IDs conservés");
                }
            }

            Log.d(TAG, "[Films] STREAMING TERMINÉ - Total traités: " + totalProcessed[0] + " | Ajouts: " + added[0] + " | Mises à jour: " + updated[0] + " | Inchangés: " + unchanged[0] + " | Supprimés: " + deleted[0]);

            cb.onProgress(25, ctx.getString(R.string.update_films_completed));
            return true;

        } catch (Exception e) {
            Log.e(TAG, "[Films] Exception générale", e);
            cb.onProgress(10, ctx.getString(R.string.update_error_films_failed, e.getMessage()));
            return false;
        }
    }
}
