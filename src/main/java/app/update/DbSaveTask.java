/*
 * Writes one batch of synced content for a single content type to the database, and mode picks
 * both the content type and how hashes are written. run() keeps one order in every mode: new
 * entities in pendingToInsert go in through one insertAll call, then each entity in
 * pendingToUpdate is looked up by its id, user and playlist and that stored row gets the new field
 * values and is saved, and last the ContentHashEntity list is written. Modes 0 to 2 write each
 * hash with its own call and log the count; modes 3, 4 and any other value pass the whole list to
 * one batch call.
 */
package app.update;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;

import java.util.ArrayList;

/**
 * Saves one batch of synced content for a single content type: inserts the new
 * entities, copies the changed fields onto the stored rows of the updated ones
 * and writes the collected content hashes.
 */
public final class DbSaveTask implements Runnable {
    /**
     * Log tag used by the per-hash modes 0 to 2.
     */
    private static final String TAG = "UpdateServiceLogic";
    /**
     * Log tag used by the batch modes 3, 4 and default; those modes log only the insert count, not
     * the hash count.
     */
    private static final String SERVICE_TAG = "UpdateService";

    /** Which type-specific save this task performs — see {@link #mode} use in {@link #run()}. */
    private static final int KIND_FILMS = 0;
    /**
     * Saves ChaineTVEntity rows, writing hashes one call at a time.
     */
    private static final int KIND_CHAINES = 1;
    /**
     * Saves SerieEntity rows and copies releaseDate on update, writing hashes one call at a time.
     */
    private static final int KIND_SERIES = 2;
    // These kinds (and any other mode, which saves series) write all hashes in one DAO call.
    private static final int KIND_CHAINES_BATCH = 3;
    /**
     * Same film save as KIND_FILMS, except that the hashes go through one insertOrUpdateBatch
     * call.
     */
    private static final int KIND_FILMS_BATCH = 4;

    /**
     * Supplies the film, channel and series DAOs; content rows go through these, while hashes go
     * through hashDao.
     */
    public final AppDatabase db;
    /**
     * Chooses both the entity type and the hash write style; any value other than 0 to 4 saves
     * series like the default branch.
     */
    public final int mode;
    /**
     * Element type must match mode: FilmEntity for 0 and 4, ChaineTVEntity for 1 and 3,
     * SerieEntity for the rest. The list goes to insertAll as it is, and an empty list skips the
     * insert.
     */
    public final ArrayList pendingToInsert;
    /**
     * Entities carrying the new field values; only their key fields and the copied fields are
     * read. Same element type rule as pendingToInsert, and a wrong type fails with a
     * ClassCastException inside the loop.
     */
    public final ArrayList pendingToUpdate;
    /**
     * ContentHashEntity items written after the content rows; an empty list makes no hash call at
     * all.
     */
    public final ArrayList pendingHashesToSave;
    /**
     * Receives every hash write, either one insertOrUpdate per item or a single
     * insertOrUpdateBatch, depending on mode.
     */
    public final ContentHashDao hashDao;

    /**
     * mode comes last in the argument list, after the lists and DAOs; pass one of the KIND_
     * constants.
     */
    public DbSaveTask(ArrayList pendingToInsert, AppDatabase db, ArrayList pendingToUpdate,
                      ArrayList pendingHashesToSave, ContentHashDao hashDao, int mode) {
        this.db = db;
        this.mode = mode;
        this.pendingToInsert = pendingToInsert;
        this.pendingToUpdate = pendingToUpdate;
        this.pendingHashesToSave = pendingHashesToSave;
        this.hashDao = hashDao;
    }

    /**
     * Runs synchronously on the calling thread; every DAO call here blocks until it returns, so
     * this belongs on a worker thread.
     */
    @Override public void run() {
        switch (mode) {
            case KIND_FILMS:
                // The insert runs before the update loop, so an entity present in both lists is
                // looked up after it was inserted.
                if (!pendingToInsert.isEmpty()) {
                    db.getFilmDao().insertAll(pendingToInsert);
                    Log.v(TAG, "[Films] Lot sauvegardé: " + pendingToInsert.size() + " nouveaux films");
                }
                for (FilmEntity updatedEntity : (ArrayList<FilmEntity>) pendingToUpdate) {
                    // Lookup key is id, userId and playlistId; when nothing is found the entity is
                    // skipped without error, and its hash is still written below.
                    FilmEntity existing = db.getFilmDao().findOneInRange(updatedEntity.id, updatedEntity.userId, updatedEntity.playlistId);
                    if (existing != null) {
                        // Only the listed fields are copied onto the stored row; any field not
                        // named here keeps its stored value.
                        existing.nom = updatedEntity.nom;
                        existing.logoUrl = updatedEntity.logoUrl;
                        existing.categoryId = updatedEntity.categoryId;
                        existing.note = updatedEntity.note;
                        existing.description = updatedEntity.description;
                        existing.dateAjout = updatedEntity.dateAjout;
                        existing.genres = updatedEntity.genres;
                        existing.extension = updatedEntity.extension;
                        db.getFilmDao().updateFilm(existing);
                    }
                }
                if (!pendingHashesToSave.isEmpty()) {
                    // One DAO call per hash, so a batch of 500 hashes makes 500 calls, against one
                    // call in KIND_FILMS_BATCH.
                    for (ContentHashEntity hash : (ArrayList<ContentHashEntity>) pendingHashesToSave) hashDao.insertOrUpdate(hash);
                    Log.v(TAG, "[Films] " + pendingHashesToSave.size() + " hashes mis à jour");
                }
                break;
            case KIND_CHAINES:
                if (!pendingToInsert.isEmpty()) {
                    db.getChaineTVDao().insertAll(pendingToInsert);
                    Log.v(TAG, "[Chaînes] Lot sauvegardé: " + pendingToInsert.size() + " nouvelles chaînes");
                }
                // Channels are looked up with findByIdInPlaylist, a different DAO method from the
                // one films use.
                for (ChaineTVEntity updatedEntity : (ArrayList<ChaineTVEntity>) pendingToUpdate) {
                    ChaineTVEntity existing = db.getChaineTVDao().findByIdInPlaylist(updatedEntity.id, updatedEntity.userId, updatedEntity.playlistId);
                    if (existing != null) {
                        existing.nom = updatedEntity.nom;
                        // A null logo becomes an empty string for channels, while films and series
                        // copy a null logoUrl unchanged.
                        existing.logoUrl = updatedEntity.logoUrl != null ? updatedEntity.logoUrl : "";
                        existing.categoryId = updatedEntity.categoryId;
                        existing.tvgId = updatedEntity.tvgId;
                        existing.urlStream = updatedEntity.urlStream;
                        existing.displayOrder = updatedEntity.displayOrder;
                        existing.originalOrder = updatedEntity.originalOrder;
                        existing.tvArchiveDuration = updatedEntity.tvArchiveDuration;
                        existing.dateAjout = updatedEntity.dateAjout;
                        db.getChaineTVDao().updateChaine(existing);
                    }
                }
                if (!pendingHashesToSave.isEmpty()) {
                    for (ContentHashEntity hash : (ArrayList<ContentHashEntity>) pendingHashesToSave) hashDao.insertOrUpdate(hash);
                    Log.v(TAG, "[Chaînes] " + pendingHashesToSave.size() + " hashes mis à jour");
                }
                break;
            // Series mode copies releaseDate, while the default branch copies updatedAt
            // instead.
            case KIND_SERIES:
                if (!pendingToInsert.isEmpty()) {
                    db.getSerieDao().insertAll(pendingToInsert);
                    Log.v(TAG, "[Séries] Lot sauvegardé: " + pendingToInsert.size() + " nouvelles séries");
                }
                for (SerieEntity updatedEntity : (ArrayList<SerieEntity>) pendingToUpdate) {
                    // Series are keyed by seriesId rather than id, together with userId and
                    // playlistId.
                    SerieEntity existing = db.getSerieDao().findOneInRange(updatedEntity.seriesId, updatedEntity.userId, updatedEntity.playlistId);
                    if (existing != null) {
                        existing.title = updatedEntity.title;
                        existing.releaseDate = updatedEntity.releaseDate;
                        existing.logoUrl = updatedEntity.logoUrl;
                        existing.posterUrl = updatedEntity.posterUrl;
                        existing.rating = updatedEntity.rating;
                        // playlistId is copied too, so the stored row takes the value that was
                        // just used to find it.
                        existing.playlistId = updatedEntity.playlistId;
                        existing.year = updatedEntity.year;
                        db.getSerieDao().updateSerie(existing);
                    }
                }
                if (!pendingHashesToSave.isEmpty()) {
                    for (ContentHashEntity hash : (ArrayList<ContentHashEntity>) pendingHashesToSave) hashDao.insertOrUpdate(hash);
                    Log.v(TAG, "[Séries] " + pendingHashesToSave.size() + " hashes mis à jour");
                }
                break;
            // Same channel copy as KIND_CHAINES, including the empty-string logo rule; only the
            // hash write and log tag differ.
            case KIND_CHAINES_BATCH:
                if (!pendingToInsert.isEmpty()) {
                    db.getChaineTVDao().insertAll(pendingToInsert);
                    Log.v(SERVICE_TAG, "[Chaînes] Lot sauvegardé: " + pendingToInsert.size() + " nouvelles chaînes");
                }
                for (ChaineTVEntity updatedEntity : (ArrayList<ChaineTVEntity>) pendingToUpdate) {
                    ChaineTVEntity existing = db.getChaineTVDao().findByIdInPlaylist(updatedEntity.id, updatedEntity.userId, updatedEntity.playlistId);
                    if (existing != null) {
                        existing.nom = updatedEntity.nom;
                        existing.logoUrl = updatedEntity.logoUrl != null ? updatedEntity.logoUrl : "";
                        existing.categoryId = updatedEntity.categoryId;
                        existing.tvgId = updatedEntity.tvgId;
                        existing.urlStream = updatedEntity.urlStream;
                        existing.displayOrder = updatedEntity.displayOrder;
                        existing.originalOrder = updatedEntity.originalOrder;
                        existing.tvArchiveDuration = updatedEntity.tvArchiveDuration;
                        existing.dateAjout = updatedEntity.dateAjout;
                        db.getChaineTVDao().updateChaine(existing);
                    }
                }
                if (!pendingHashesToSave.isEmpty()) {
                    // The whole list goes in one call, with no count logged afterwards.
                    hashDao.insertOrUpdateBatch(pendingHashesToSave);
                }
                break;
            // Same film copy as KIND_FILMS; only the hash write and log tag differ.
            case KIND_FILMS_BATCH:
                if (!pendingToInsert.isEmpty()) {
                    db.getFilmDao().insertAll(pendingToInsert);
                    Log.v(SERVICE_TAG, "[Films] Lot sauvegardé: " + pendingToInsert.size() + " nouveaux films");
                }
                for (FilmEntity updatedEntity : (ArrayList<FilmEntity>) pendingToUpdate) {
                    FilmEntity existing = db.getFilmDao().findOneInRange(updatedEntity.id, updatedEntity.userId, updatedEntity.playlistId);
                    if (existing != null) {
                        existing.nom = updatedEntity.nom;
                        existing.logoUrl = updatedEntity.logoUrl;
                        existing.categoryId = updatedEntity.categoryId;
                        existing.note = updatedEntity.note;
                        existing.description = updatedEntity.description;
                        existing.dateAjout = updatedEntity.dateAjout;
                        existing.genres = updatedEntity.genres;
                        existing.extension = updatedEntity.extension;
                        db.getFilmDao().updateFilm(existing);
                    }
                }
                if (!pendingHashesToSave.isEmpty()) {
                    hashDao.insertOrUpdateBatch(pendingHashesToSave);
                }
                break;
            // Reached by KIND_SERIES_ list values outside 0 to 4, for example mode 5, which saves
            // series this way.
            default:
                if (!pendingToInsert.isEmpty()) {
                    db.getSerieDao().insertAll(pendingToInsert);
                    Log.v(SERVICE_TAG, "[Séries] Lot sauvegardé: " + pendingToInsert.size() + " nouvelles séries");
                }
                for (SerieEntity updatedEntity : (ArrayList<SerieEntity>) pendingToUpdate) {
                    SerieEntity existing = db.getSerieDao().findOneInRange(updatedEntity.seriesId, updatedEntity.userId, updatedEntity.playlistId);
                    if (existing != null) {
                        existing.title = updatedEntity.title;
                        existing.logoUrl = updatedEntity.logoUrl;
                        existing.posterUrl = updatedEntity.posterUrl;
                        // This branch copies updatedAt and leaves releaseDate untouched, so series
                        // saved through it keep their stored releaseDate.
                        existing.updatedAt = updatedEntity.updatedAt;
                        existing.rating = updatedEntity.rating;
                        existing.playlistId = updatedEntity.playlistId;
                        existing.year = updatedEntity.year;
                        db.getSerieDao().updateSerie(existing);
                    }
                }
                if (!pendingHashesToSave.isEmpty()) {
                    // One batch call for all series hashes, as in the other batch modes.
                    hashDao.insertOrUpdateBatch(pendingHashesToSave);
                }
                break;
        }
    }
}
