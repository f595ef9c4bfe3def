/*
 * Runs one of two background jobs for the video player, picked by the mode that the constructor
 * overload sets. Mode 0 upserts a film's progress row, retrying while SQLite reports a lock, and,
 * when the film is marked watched, posts a follow-up task to the activity's handler. Mode 1 loads
 * the film by id, builds a stream URL, posts the playback start, then fires an asynchronous info
 * fetch and related-content loading. Both paths block on database calls and the save path can
 * sleep, so UI-facing steps are handed to the activity's handler or runOnUiThread.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;
import api.XtreamClient;

public final class PlaybackTask implements Runnable {
    /**
     * 0 selects the save path and 1 the load path; run sends every non-zero value to the load
     * path.
     */
    public final int mode;
    public final VideoPlayerActivity activity;
    public final int filmId;
    public final long progress;
    public final long duration;
    public final boolean watched;

    /**
     * This argument order, progress then duration then watched, builds a save task.
     */
    public PlaybackTask(VideoPlayerActivity activity, int filmId, long progress, long duration, boolean watched) {
        this.mode = 0;
        this.activity = activity;
        this.filmId = filmId;
        this.progress = progress;
        this.duration = duration;
        this.watched = watched;
    }

    /**
     * Same parameter types as the save constructor, but with watched first; this order builds a
     * load task.
     */
    public PlaybackTask(VideoPlayerActivity activity, int filmId, boolean watched, long progress, long duration) {
        this.mode = 1;
        this.activity = activity;
        this.filmId = filmId;
        this.watched = watched;
        this.progress = progress;
        this.duration = duration;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                long savedProgress = this.progress;
                long savedDuration = this.duration;
                boolean savedWatched = this.watched;
                VideoPlayerActivity saveActivity = this.activity;
                androidx.media3.transformer.i_2.v(new StringBuilder("savePlaybackProgressWithBroadcast (Executor Film) - Début sauvegarde pour FilmID: ").append(this.filmId).append(" User: ").append(saveActivity.userId).append(" Playlist: "), saveActivity.playlistId, "VideoPlayerActivity");
                try {
                    AppDatabase database = AppDatabase.getInstance(saveActivity.getApplicationContext());
                    int savedFilmId = this.filmId;
                    // The row is keyed by the activity's current user and playlist plus this film
                    // id, so the same film under another user or playlist is stored separately.
                    FilmProgressEntity filmProgressEntity = new FilmProgressEntity(saveActivity.userId, saveActivity.playlistId, savedFilmId, savedProgress, savedDuration, savedWatched);
                    Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Préparation upsert FilmProgress: FilmID=" + filmProgressEntity.getFilmId() + " Prog=" + filmProgressEntity.getProgress() + " Dur=" + filmProgressEntity.getDuration() + " Vu=" + filmProgressEntity.isWatched());
                    // Retry with exponential backoff while the database is locked
                    long retryDelay = 200;
                    // Stays false when the loop ends without a successful write, whether retries
                    // ran out, the thread was interrupted or a non-lock error occurred.
                    boolean saved = false;
                    // At most three attempts, with waits of 200 ms and then 400 ms between them,
                    // so up to about 600 ms of sleeping before the last try.
                    for (int attempt = 1; attempt <= 3; attempt++) {
                        try {
                            database.getFilmProgressDao().saveFilmProgress(filmProgressEntity);
                            Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Upsert FilmProgress réussi pour FilmID: " + savedFilmId);
                            saved = true;
                            break;
                        } catch (SQLiteDatabaseLockedException e) {
                            Log.w("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Tentative " + attempt + "/3 - BDD verrouillée, retry dans " + retryDelay + "ms");
                            // No sleep after the third failure, since no attempt follows it.
                            if (attempt < 3) {
                                try {
                                    Thread.sleep(retryDelay);
                                    retryDelay *= 2;
                                } catch (InterruptedException interrupted) {
                                    // Restores the interrupt flag so code further up the thread
                                    // can still see it, and abandons the remaining attempts.
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            } else {
                                Log.e("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Échec final après " + attempt + " tentatives", e);
                            }
                        } catch (Exception e2) {
                            // Only a locked database is retried; any other failure ends the loop
                            // at once.
                            Log.e("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Erreur non-SQLite", e2);
                            break;
                        }
                    }
                    // The message names three attempts, but it is also logged when the loop
                    // stopped early.
                    if (!saved) {
                        Log.e("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Impossible de sauvegarder après 3 tentatives");
                    }
                    if (savedWatched) {
                        // Posted whenever the film is marked watched, even if the write above
                        // failed.
                        saveActivity.handler.post(new PlayerFilmTask(saveActivity, savedFilmId, 0));
                    }
                } catch (Exception e3) {
                    // Catches failures outside the retry loop, such as getting the database
                    // instance or building the entity.
                    Log.e("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Erreur sauvegarde BDD", e3);
                }
                Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Film) - Fin sauvegarde pour FilmID: " + this.filmId);
                break;
            default:
                int loadFilmId = this.filmId;
                boolean loadWatched = this.watched;
                long loadProgress = this.progress;
                long loadDuration = this.duration;
                VideoPlayerActivity playerActivity = this.activity;
                try {
                    // Blocking lookup on the executing thread; a null result means no film has
                    // this id.
                    FilmEntity film = AppDatabase.getInstance(playerActivity.getApplicationContext()).getFilmDao().getFilmById(loadFilmId);
                    Handler handler = playerActivity.handler;
                    if (film != null) {
                        // The field is set from this thread before any task is posted, so the
                        // posted tasks run after it has been assigned.
                        playerActivity.film = film;
                        Log.d("VideoPlayerActivity", "FilmEntity chargé pour panneau latéral : ID=" + film.id + ", Nom=" + film.nom + ", Catégorie ID=" + film.categoryId + ", Genres=" + film.genres + ", Date Sortie=" + film.dateSortie);
                        String serverUrl = playerActivity.getIntent().getStringExtra("serverUrl");
                        String username = playerActivity.getIntent().getStringExtra("username");
                        String password = playerActivity.getIntent().getStringExtra("password");
                        String streamUrl = (serverUrl == null || username == null || password == null) ? playerActivity.getIntent().getStringExtra("videoUrl") : String.format("%s/movie/%s/%s/%d.%s", serverUrl, android.net.Uri.encode(username), android.net.Uri.encode(password), Integer.valueOf(film.id), (film.extension == null || film.extension.isEmpty()) ? "mp4" : film.extension);
                        // A URL that is blank after trimming counts as missing, like null.
                        if (streamUrl == null || streamUrl.trim().isEmpty()) {
                            Log.e("VideoPlayerActivity", "Aucune URL de stream disponible");
                            handler.post(new PlayerActionTask(playerActivity, 3));
                            break;
                        } else {
                            playerActivity.getSharedPreferences("PlayerPreferences", 0).getLong("position_" + loadFilmId, 0L);
                            // Playback is queued on the handler with the progress, duration and
                            // watched values passed into this task.
                            handler.post(new PlaybackRunnable(playerActivity, loadWatched, loadProgress, streamUrl, loadDuration));
                            String apiServerUrl = playerActivity.getIntent().getStringExtra("serverUrl");
                            String apiUsername = playerActivity.getIntent().getStringExtra("username");
                            String apiPassword = playerActivity.getIntent().getStringExtra("password");
                            // The API path needs a non-blank username and password. Without them
                            // the film keeps its stored metadata and no related content is loaded.
                            if (apiUsername == null || apiUsername.trim().isEmpty() || apiPassword == null || apiPassword.trim().isEmpty()) {
                                Log.d("VideoPlayerActivity", "Film M3U - utilisation des métadonnées existantes sans appel API");
                                break;
                            } else {
                                // The fetch is asynchronous, and run carries on without waiting.
                                // FavoriteConsumer receives the result, and FilmInfoErrorHandler
                                // handles a failed future.
                                new XtreamClient(apiServerUrl, apiUsername, apiPassword).fetchFilmInfo(film.id).thenAccept(new FavoriteConsumer(playerActivity, film, loadFilmId, 1)).exceptionally(new FilmInfoErrorHandler(loadFilmId));
                                if (film.categoryId != null && !film.categoryId.isEmpty()) {
                                    // Related-content loading is queued on the activity's executor
                                    // rather than run here.
                                    playerActivity.executor.execute(new PlayerCategoryTask(playerActivity, film.categoryId, 3));
                                    break;
                                } else {
                                    Log.w("VideoPlayerActivity", "[RelatedContent] ID de catégorie invalide (null ou vide)");
                                    // Reached when the film has no usable category id, so there is
                                    // nothing to look up related content by.
                                    playerActivity.runOnUiThread(new PlayerActionTask(playerActivity, 10));
                                    break;
                                }
                            }
                        }
                    } else {
                        // The film id was not in the database; the activity is told through action
                        // code 4.
                        handler.post(new PlayerActionTask(playerActivity, 4));
                    }
                } catch (Exception e4) {
                    Log.e("VideoPlayerActivity", "Erreur lors du chargement du film", e4);
                    // Any exception from the lookup, URL building or posting is reported to the
                    // activity with action code 5 on the UI thread.
                    playerActivity.runOnUiThread(new PlayerActionTask(playerActivity, 5));
                }
                break;
        }
    }
}
