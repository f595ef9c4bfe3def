/*
 * Imports one playlist during onboarding on an AsyncTask worker thread. It resolves or creates the
 * owning user, inserts a playlist row, then fills groups, channels, films, series and content
 * hashes, either from the JSON endpoints of an XtreamClient or from a downloaded M3U file. When
 * Xtream authentication fails with an error that isBlockedError classifies as blocked, the same
 * request is rebuilt as an M3U import of the playlist URL. Content is written in batches sized by
 * adjustBatchSize and stored on the activity; a batch insert that throws falls back to row-by-row
 * inserts, and the counters filmCount, serieCount and channelCount decide the final hasContent
 * value. Progress reaches the UI through publishProgress and runOnUiThread, and both onPostExecute
 * and onCancelled end in showResult, which stops the import foreground service and then schedules
 * completion or shows an error dialog.
 */
package app.onboarding;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.myapp.wave.R;
import com.renvavo.w.a.v.e.RTXSpinner;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVDao;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGDao;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmDao;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieDao;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.services.PlaylistImportForegroundService;

import api.ProxyAuthException;
import api.XtreamClient;

import app.iptv.util.DateUtils;
import app.iptv.util.IptvUtils;
import app.iptv.util.M3uParser;
import app.iptv.util.NetworkUtils;
import app.iptv.util.UrlUtils;
import app.update.ProgressListener;
import app.ui.DialogShowListener4;
import app.ui.ParsedList;
import app.ui.ProgressResetRunnable;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tâche asynchrone pour charger et traiter les playlists M3U/API Xtream
 * depuis l'onboarding de l'application.
 */
public final class LoadM3UTask extends AsyncTask<M3uImportRequest, PremiumKeyListener, Boolean> {
    public final AppIntroActivity activity;
    /**
     * Set by onCancelled. It is volatile so that a write made on the UI thread is seen by the
     * worker and by the parallel parse threads, which test it between items and between batches.
     */
    public volatile boolean cancelled = false;
    /**
     * Stays null until a failure. An authentication failure stores the message behind the
     * "AUTH_ERROR:" prefix that showResult checks and strips; other failures store it behind the
     * localized error prefix.
     */
    public String errorMessage = null;
    /**
     * These counters hold rows actually inserted. Both the batch paths and the one-by-one
     * fallbacks raise them, and doInBackground turns their sum into hasContent.
     */
    public int filmCount = 0;
    public int serieCount = 0;
    public int channelCount = 0;
    /**
     * A value of -1 means not resolved yet. doInBackground sets both ids before any content is
     * built, and every group, entity and hash row copies them.
     */
    public long userId = -1L;
    public long playlistId = -1L;
    public String playlistName;
    /**
     * Created only for the Xtream ("id") request type and left null for M3U imports, which is why
     * onCancelled checks it before cancelling requests.
     */
    public XtreamClient api;
    public final UserDao userDao;
    public final PlaylistDao playlistDao;
    public final GroupDao groupDao;
    public final FilmDao filmDao;
    public final SerieDao serieDao;
    public final ChaineTVDao channelDao;
    public final EPGDao epgDao;
    public final ContentHashDao contentHashDao;
    /**
     * Starts false. processM3u sets it from the parse counts, but doInBackground then overwrites
     * it from the insert counters once processing returns.
     */
    public boolean hasContent = false;

    /**
     * Takes every DAO from the activity's database once, so all writes of this task share that
     * database instance. insertEpisodes is the one exception: it fetches AppDatabase.getInstance
     * itself.
     */
    public LoadM3UTask(AppIntroActivity activity) {
        this.activity = activity;
        this.userDao = activity.database.getUserDao();
        this.playlistDao = activity.database.getPlaylistDao();
        this.groupDao = activity.database.getGroupDao();
        this.filmDao = activity.database.getFilmDao();
        this.serieDao = activity.database.getSerieDao();
        this.channelDao = activity.database.getChaineTVDao();
        this.epgDao = activity.database.getEpgDao();
        this.contentHashDao = activity.database.getContentHashDao();
    }

    /**
     * Decides whether an error means blocked access by a case-insensitive substring search in its
     * detail text; the message is never looked at, and a null detail is never treated as blocked.
     * For example, "HTTP Error: 403 Forbidden" lowers to "http error: 403 forbidden" and matches.
     * doInBackground uses a true result to switch an Xtream request to a raw M3U import.
     */
    public static boolean isBlockedError(final PlaylistException error) {
        final String detail = error.detail;
        if (detail == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the device language, so the ASCII
        // markers always compare the same way.
        final String lower = detail.toLowerCase(Locale.ROOT);
        return lower.contains("http error: 403")
                || lower.contains("http error: 404")
                || lower.contains("cloudflare")
                || lower.contains("just a moment")
                || lower.contains("__cf_chl");
    }

    /**
     * Logs a warning for a series item that was dropped. A negative position leaves the index out
     * of the message, and an exception, when given, is attached as the stack trace.
     */
    public static void logSerieSkip(String reason, Exception e, int position) {
        String message = (position >= 0)
                ? "Serie item " + position + " skipped: " + reason
                : "Serie item skipped: " + reason;

        if (e != null) {
            android.util.Log.w("LoadM3UTask", message, e);
        } else {
            android.util.Log.w("LoadM3UTask", message);
        }
    }

    /**
     * Logs a warning for a series item that was kept but lost an optional field. Unlike
     * logSerieSkip, it always passes the exception to Log.w, even when it is null.
     */
    public static void logSerieWarning(String warning, Exception e, int position) {
        String message = (position >= 0)
                ? "Warning: " + warning + " for serie " + position
                : "Warning: " + warning + " for serie";
        android.util.Log.w("LoadM3UTask", message, e);
    }

    /**
     * Turns an array of VOD JSON objects into FilmEntity rows and content hashes, written through
     * AppIntroActivity.saveFilmsAndHashes in batches of activity.batchSize. Items without
     * stream_id or name, or with a stream_id that is not an integer, are counted as errors and
     * skipped; other parse problems only blank the affected field. The loop stops early once
     * cancelled, and any rows still queued are written after the loop.
     */
    public final void processFilmsJson(JSONArray jsonArray, HashMap groupMap) {
        if (cancelled)
            return;
        ArrayList<FilmEntity> batch = new ArrayList<>();
        ArrayList<ContentHashEntity> hashBatch = new ArrayList<>();
        int errorCount = 0;

        int totalFilms = jsonArray.length();
        // The in-loop flush also fires on the last index, so after a complete run the batch is
        // normally empty when the loop ends.
        for (int i = 0; i < totalFilms && !cancelled; i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);

                // A continue here also skips the flush and progress update at the end of the loop
                // body for this index. If the last item is skipped, its pending batch is therefore
                // written by the block after the loop.
                if (!item.has("stream_id") || !item.has("name")) {
                    errorCount++;
                    android.util.Log.w("LoadM3UTask", "Film VOD item " + i + " skipped: missing required fields");
                    continue;
                }

                String categoryId = item.optString("category_id", "");
                // Groups are looked up by category_id. A missing or unknown id, including the
                // empty default, falls back to getOrCreateDefaultGroup, which can itself return
                // null when its lookup fails.
                GroupEntity group = (GroupEntity) groupMap.get(categoryId);
                if (group == null) {
                    group = getOrCreateDefaultGroup(playlistId, "VOD");
                }

                FilmEntity film = new FilmEntity();

                try {
                    // stream_id becomes the row id. org.json's getInt accepts a numeric string
                    // such as "42" as well as a number; anything else skips the item.
                    film.id = item.getInt("stream_id");
                } catch (Exception e) {
                    errorCount++;
                    android.util.Log.w("LoadM3UTask", "Film VOD item " + i + " skipped: invalid stream_id", e);
                    continue;
                }

                film.userId = userId;
                film.playlistId = playlistId;
                // Without a group the film keeps a null groupId and the order 9999, which is the
                // order getOrCreateDefaultGroup gives a newly created default group.
                film.groupId = group != null ? group.getId() : null;
                film.nom = item.optString("name", activity.getString(R.string.default_unknown_content));
                film.description = item.optString("plot", "");

                try {
                    // If the URL cannot be built, the film is still kept, with an empty stream
                    // URL, instead of being dropped.
                    film.urlStream = api.buildVodStreamUrl(item.getInt("stream_id"));
                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Warning: could not build VOD stream URL for item " + i, e);
                    film.urlStream = "";
                }

                film.logoUrl = item.optString("stream_icon", "");
                film.note = item.optString("rating", "0");
                film.categoryId = categoryId;

                // Date d'ajout, sinon date de modification
                int dateAdded = DateUtils.toUnixSeconds(item.optString("added", ""));
                // toUnixSeconds returning 0 is read as no usable date, so last_modified is tried
                // next.
                if (dateAdded == 0) {
                    dateAdded = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
                }
                // The seconds are widened to milliseconds in long arithmetic, so 1,600,000,000 s
                // becomes 1,600,000,000,000 ms without int overflow; a missing date stays 0.
                film.dateAjout = dateAdded * 1000L;
                film.extension = item.optString("container_extension", "");
                film.groupOrder = group != null ? group.getOrder() : 9999;

                // Extraire les métadonnées avec gestion d'erreur
                try {
                    if (item.has("movie_data")) {
                        JSONObject movieData = item.getJSONObject("movie_data");
                        film.acteurs = movieData.optString("cast", "");
                        film.realisateur = movieData.optString("director", "");
                        film.genres = movieData.optString("genre", "");
                        film.dateSortie = movieData.optString("releasedate", "");
                        film.duree = movieData.optString("duration", "");
                        film.trailerUrl = movieData.optString("youtube_trailer", "");
                        film.backdropUrl = movieData.optString("backdrop_path", "");

                        // Année de sortie
                        try {
                            // An empty year is not parsed at all, and a non-numeric one such as
                            // "2019a" throws NumberFormatException, leaving annee at its default.
                            String yearStr = movieData.optString("year", "");
                            if (!yearStr.isEmpty()) {
                                film.annee = Integer.parseInt(yearStr);
                            }
                        } catch (NumberFormatException yearEx) {
                            // Année invalide, ignorée
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Warning: could not parse movie_data for film " + i, e);
                }

                // The film is added before its hash is computed, so a hash failure keeps the film
                // but leaves it without a ContentHashEntity.
                batch.add(film);

                // Calcul du hash avec gestion d'erreur
                try {
                    String hash = IptvUtils.vodFingerprint(item);
                    ContentHashEntity hashEntity = new ContentHashEntity();
                    hashEntity.contentType = "film";
                    hashEntity.contentId = film.id;
                    hashEntity.userId = userId;
                    hashEntity.playlistId = playlistId;
                    hashEntity.hash = hash;
                    hashEntity.lastChecked = System.currentTimeMillis();
                    hashBatch.add(hashEntity);
                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Warning: could not calculate hash for film " + i, e);
                }

            } catch (Exception e) {
                errorCount++;
                android.util.Log.w("LoadM3UTask", "Film VOD item " + i + " skipped due to error", e);
                // Continue with next film without stopping the entire process
            }

            // Traiter par batch avec gestion mémoire
            if (batch.size() >= activity.batchSize || i == totalFilms - 1) {
                // A flush happens when the batch reaches activity.batchSize or on the final index.
                // If the combined save throws, each film is retried alone through
                // filmDao.insertFilm; those retries do not write the batch's hashes, which are
                // cleared together with the films.
                try {
                    AppIntroActivity.saveFilmsAndHashes(activity, batch, hashBatch);
                    filmCount += batch.size();
                } catch (Exception e) {
                    android.util.Log.e("LoadM3UTask", "Error inserting films batch", e);
                    // Tenter l'insertion individuelle pour les films qui ont échoué
                    for (FilmEntity failedFilm : batch) {
                        try {
                            filmDao.insertFilm(failedFilm);
                            filmCount++;
                        } catch (Exception individualError) {
                            errorCount++;
                            android.util.Log.w("LoadM3UTask", "Individual film insert failed: " + failedFilm.nom,
                                    individualError);
                        }
                    }
                }
                // Both lists are reused for the next batch, so they are cleared after every flush
                // attempt, whatever its outcome.
                batch.clear();
                hashBatch.clear();

                // Every 5 batches, force garbage collection when memory use is high
                if (i % (activity.batchSize * 5) == 0) {
                    // This check runs only on a flush whose index is a multiple of five batch
                    // sizes, such as i = 0 or i = 25000 with a batch size of 5000. System.gc is
                    // then requested only when used heap exceeds 70% of maxMemory, for example
                    // more than about 358 MB of a 512 MB limit.
                    Runtime runtime = Runtime.getRuntime();
                    long used = runtime.totalMemory() - runtime.freeMemory();
                    if (used > runtime.maxMemory() * 0.7) { // If using 70%+ of max memory
                        System.gc();
                        android.util.Log.d("LoadM3UTask", "Memory cleanup: " + (used / 1024 / 1024) + "MB used");
                    }
                }
            }

            // Mise à jour de l'UI tous les 1000 items
            if (i % 1000 == 0 || i == totalFilms - 1) {
                // Progress is pushed for indexes 0, 1000, 2000 and so on, and for the last item.
                // current is one-based, so index 999 of a 1000-item array reports 1000 of 1000.
                final int current = i + 1;
                final int total = totalFilms;
                activity.runOnUiThread(new ProgressUpdateTask(this, current, total, i, 2));
            }
        }

        // Writes a batch left over when the loop ended by cancellation or when the last item was
        // skipped; here the fallback goes through insertFilmsIndividually.
        if (!batch.isEmpty()) {
            try {
                AppIntroActivity.saveFilmsAndHashes(activity, batch, hashBatch);
                filmCount += batch.size();
            } catch (Exception e) {
                android.util.Log.e("LoadM3UTask", "Error inserting films batch", e);
                insertFilmsIndividually(batch);
            }
            batch.clear();
            hashBatch.clear();
        }

        if (errorCount > 0) {
            android.util.Log
                    .i("LoadM3UTask",
                            "VOD processing completed with " + errorCount + " errors out of " + totalFilms + " items");
        }
    }

    /**
     * Checks Xtream credentials by waiting up to 30 seconds for getAccountInfo. It returns
     * normally only if the reply is non-empty, contains user_info or server_info, and has no
     * user_info status of Banned, Disabled or Expired (compared ignoring case). Every failure
     * leaves as a PlaylistException built from two texts, and isBlockedError later inspects the
     * detail of that exception.
     */
    public final void authenticate(XtreamClient api) throws PlaylistException {
        final String TAG = "LoadM3UTask";
        Context ctx = activity;
        try {
            JSONObject info = api.getAccountInfo().get(30, TimeUnit.SECONDS);

            // A null or empty reply is reported as a connection error, not as bad credentials.
            if (info == null || info.length() == 0) {
                throw new PlaylistException(
                        ctx.getString(R.string.auth_server_connection_error),
                        ctx.getString(R.string.auth_empty_response));
            }

            // Either block alone is enough, so a reply that carries only server_info passes
            // without any status check.
            if (!info.has("user_info") && !info.has("server_info")) {
                throw new PlaylistException(
                        ctx.getString(R.string.auth_invalid_server_response),
                        ctx.getString(R.string.auth_no_user_server_info));
            }

            // Vérifier le statut du compte si user_info est présent
            if (info.has("user_info")) {
                JSONObject userInfo = info.getJSONObject("user_info");
                String status = userInfo.optString("status", "");

                if (status.equalsIgnoreCase("Banned")) {
                    throw new PlaylistException(
                            "Votre compte a été suspendu",
                            ctx.getString(R.string.status_prefix) + status);
                }
                if (status.equalsIgnoreCase("Disabled")) {
                    throw new PlaylistException(
                            "Votre compte est désactivé",
                            ctx.getString(R.string.status_prefix) + status);
                }
                if (status.equalsIgnoreCase("Expired")) {
                    throw new PlaylistException(
                            "Votre abonnement a expiré",
                            ctx.getString(R.string.status_prefix) + status);
                }
            }

            android.util.Log.d(TAG, "Authentication successful");

        } catch (PlaylistException e) {
            // Rethrown unchanged so that the PlaylistExceptions built above are not caught by the
            // generic handler below and wrapped a second time.
            throw e;

        } catch (java.util.concurrent.TimeoutException e) {
            // Reached when get waits the full 30 seconds without a reply.
            throw new PlaylistException(
                    ctx.getString(R.string.text_delai_depasse),
                    "Timeout during authentication: " + e.getMessage());

        } catch (java.util.concurrent.CancellationException e) {
            throw new PlaylistException(
                    ctx.getString(R.string.auth_server_connection_error),
                    "Authentication was cancelled");

        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code further up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new PlaylistException(
                    ctx.getString(R.string.auth_server_connection_error),
                    "Authentication was interrupted");

        } catch (Exception e) {
            // A CompletionException is unwrapped one level, so the proxy check and the detail text
            // see its cause; any other exception is examined as it is.
            Throwable cau = e;
            if (cau instanceof java.util.concurrent.CompletionException &&
                    cau.getCause() != null) {
                cau = cau.getCause();
            }

            // Détecter les problèmes de proxy/VPN
            if (cau instanceof ProxyAuthException ||
                    (cau.getMessage() != null && cau.getMessage().contains("HTTP_PROXY_AUTH"))) {
                // A ProxyAuthException, or any cause whose message contains HTTP_PROXY_AUTH, is
                // reported as a connection blocked by a proxy or VPN rather than as a generic
                // connection error.
                throw new PlaylistException(
                        ctx.getString(R.string.text_connexion_bloquee_par_proxy_vpn),
                        cau.getMessage());
            }

            // Erreur générique de connexion
            throw new PlaylistException(
                    ctx.getString(R.string.auth_server_connection_error_details),
                    cau.getMessage());
        }
    }

    /**
     * Builds one SerieEntity and, when fingerprinting succeeds, its ContentHashEntity from a
     * series JSON object, and appends them to the caller's lists; it returns true only if the
     * series was appended. It follows the film parser's required-field and group-fallback rules,
     * with series_id in place of stream_id. It never throws: any unexpected exception is logged
     * with the position and reported as false.
     */
    public final boolean parseSerieItem(JSONObject item, HashMap groupMap, int position,
            ArrayList<SerieEntity> batch, ArrayList<ContentHashEntity> hashBatch) {
        try {
            if (!item.has("series_id") || !item.has("name")) {
                logSerieSkip("missing required fields", null, position);
                return false;
            }

            int seriesId;
            try {
                seriesId = item.getInt("series_id");
            } catch (Exception e) {
                logSerieSkip("invalid series_id", e, position);
                return false;
            }

            String categoryId = item.optString("category_id", "");
            GroupEntity group = (GroupEntity) groupMap.get(categoryId);
            if (group == null) {
                group = getOrCreateDefaultGroup(playlistId, "SERIE");
            }

            SerieEntity serie = new SerieEntity();
            serie.seriesId = seriesId;
            serie.userId = userId;
            serie.playlistId = playlistId;
            serie.groupId = (group != null) ? group.getId() : null;
            serie.title = item.optString("name", activity.getString(R.string.default_unknown_content));
            serie.description = item.optString("plot", "");
            serie.posterUrl = item.optString("cover", "");
            serie.categoryId = categoryId;
            serie.rating = item.optString("rating", "0");
            serie.releaseDate = item.optString("releaseDate", "");
            serie.cast = item.optString("cast", "");
            serie.director = item.optString("director", "");
            serie.genre = item.optString("genre", "");
            serie.trailerUrl = item.optString("youtube_trailer", "");

            // updatedAt prefers last_modified and falls back to added, the reverse of the film
            // order. It also stays in seconds, whereas film dateAjout is converted to
            // milliseconds.
            int dateModified = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
            serie.updatedAt = dateModified != 0 ? dateModified
                    : DateUtils.toUnixSeconds(item.optString("added", ""));

            serie.groupOrder = group != null ? group.getOrder() : 9999;
            serie.originalTitle = serie.title;

            try {
                // backdrop_path may arrive as an array, whose first entry is used (an empty array
                // leaves the field unset), or as a plain string; a value of any other type is
                // ignored.
                if (item.has("backdrop_path")) {
                    Object backdrop = item.get("backdrop_path");
                    if (backdrop instanceof JSONArray) {
                        JSONArray arr = (JSONArray) backdrop;
                        if (arr.length() > 0) {
                            serie.backdropUrl = arr.optString(0);
                        }
                    } else if (backdrop instanceof String) {
                        serie.backdropUrl = (String) backdrop;
                    }
                }
            } catch (Exception e) {
                logSerieWarning("could not parse backdrop_path", e, position);
            }

            try {
                // episode_run_time must be a plain integer string: "45" gives 45, while "45 min"
                // is logged as a warning and leaves runtime unset.
                String runTime = item.optString("episode_run_time", "");
                if (!runTime.isEmpty()) {
                    serie.runtime = Integer.parseInt(runTime);
                }
            } catch (NumberFormatException e) {
                logSerieWarning("invalid episode_run_time", e, position);
            }

            // The series is appended before hashing, so a fingerprint failure still keeps it and
            // the method still returns true.
            batch.add(serie);

            try {
                String hash = IptvUtils.seriesFingerprint(item);
                ContentHashEntity hashEntity = new ContentHashEntity();
                hashEntity.contentType = "serie";
                hashEntity.contentId = serie.seriesId;
                hashEntity.userId = userId;
                hashEntity.playlistId = playlistId;
                hashEntity.hash = hash;
                hashEntity.lastChecked = System.currentTimeMillis();
                hashBatch.add(hashEntity);
            } catch (Exception e) {
                logSerieWarning("could not calculate hash", e, position);
            }

            return true;

        } catch (Exception e) {
            logSerieSkip("unexpected error", e, position);
            return false;
        }
    }

    /**
     * Sets activity.batchSize from the heap still available, computed as maxMemory minus the heap
     * in use (totalMemory minus freeMemory). For example, maxMemory 256 MB, totalMemory 180 MB and
     * freeMemory 40 MB give 140 MB used and 116 MB available, which falls in the below-200 MB band
     * and selects 3000. The value lives on the activity, so every batch loop and insert helper of
     * this task reads it from there.
     */
    public final void adjustBatchSize() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = allocatedMemory - freeMemory;
        long availableMemory = maxMemory - usedMemory;

        // Memory configuration based on available RAM
        if (availableMemory < 50 * 1024 * 1024) { // < 50MB available
            activity.batchSize = 800; // Very small batches
        } else if (availableMemory < 100 * 1024 * 1024) { // < 100MB available
            activity.batchSize = 1500; // Small batches
        } else if (availableMemory < 200 * 1024 * 1024) { // < 200MB available
            activity.batchSize = 3000; // Medium batches
        } else {
            activity.batchSize = 5000; // Large batches for high-memory devices
        }

        // Log memory status for debugging
        Log.d("LoadM3UTask", String.format(Locale.getDefault(),
                "OPTIMIZED Memory: Available=%dMB, Adaptive batch size=%d",
                availableMemory / (1024 * 1024),
                activity.batchSize));
    }

    /**
     * Runs the whole import on the worker thread. It resolves the user, validates the source,
     * inserts the playlist, updates the session, then loads either Xtream categories and content
     * or the M3U file. Only params[0] is used. It returns true when all of that finishes without
     * an exception, even with no content, which hasContent records; it returns false on any error
     * or when cancellation is seen between the Xtream steps.
     */
    @Override
    public final Boolean doInBackground(M3uImportRequest... params) {
        Log.d("LoadM3UTask", "========== LOAD M3U TASK doInBackground STARTED ==========");
        if (params.length == 0) {
            Log.e("LoadM3UTask", "No parameters provided to LoadM3UTask");
            return false;
        }

        M3uImportRequest info = params[0];
        android.util.Log.d("LoadM3UTask", "PlaylistInfo received - Name: " + info.name + ", Type: " + info.type
                + ", URL: " + info.url);
        // The name comes from the incoming request; the M3U fallback below rebuilds the request
        // with the same name, so it does not change.
        playlistName = info.name;

        // Adjust batch size based on available memory
        adjustBatchSize();

        // User resolution: an id supplied by the activity is used as is. Otherwise the session's
        // user is reused, and only when there is none is a default user inserted, saved in the
        // session with playlist -1, and onboarding marked complete, all before any content loads.
        try {
            // Use provided user, skip user creation if user exists
            if (activity.userId != -1) {
                // Utiliser l'utilisateur fourni pour la nouvelle playlist
                userId = activity.userId;
                Log.d("LoadM3UTask", "Using provided user ID: " + userId + " (isAdditionalPlaylist: "
                        + activity.isAdditionalPlaylist + ")");

                // For new profiles, don't update SessionManager yet
                // Keep the current profile active until the playlist is created
                if (!activity.isAdditionalPlaylist) {
                    Log.d("LoadM3UTask",
                            "New profile detected - will update SessionManager after playlist creation. User ID: "
                                    + userId);
                }
            } else {
                // Only create user for first-time setup and finish onboarding quickly
                userId = activity.playlistHelper.getUserId();
                // -1 from the helper means the session holds no user, which is the only case where
                // a default user is created.
                if (userId == -1) {
                    UserEntity defaultUser = new UserEntity();
                    defaultUser.name = (activity.getString(R.string.default_user_name));
                    defaultUser.avatar = "profil1";
                    userId = userDao.insertUser(defaultUser);

                    // Save the default user immediately
                    activity.playlistHelper.saveSession(userId, -1L);

                    // Mark onboarding as complete immediately for first-time setup
                    AppIntroActivity.markOnboardingComplete(activity);

                    Log.d("LoadM3UTask", "Created default user for first onboarding: " + userId);
                }
            }

            // URL M3U à utiliser si elle a été déterminée
            String m3uUrl = null;
            // request starts as the incoming request and is replaced only by the M3U fallback
            // below. Later steps read request, not info, to choose the import path and the stored
            // playlist fields.
            M3uImportRequest request = info;

            // The values passed through PremiumKeyListener go from 5 up to 100, and
            // onProgressUpdate uses them as the modal progress bar value.
            publishProgress(new PremiumKeyListener(5, activity.getString(info.type.equals("id")
                    ? R.string.ui_validation_credentials
                    : R.string.ui_validation_url_m3u)));

            if (info.type.equals("id")) {
                // Create API
                api = new XtreamClient(info.serverUrl, info.username, info.password);

                // Authentication
                try {
                    // On a failure that isBlockedError accepts, the Xtream request becomes an M3U
                    // request for info.url with the same name, credentials and EPG URL. Any other
                    // PlaylistException propagates to the PlaylistException handler at the end of
                    // this method.
                    authenticate(api);
                    Log.d("LoadM3UTask", "IdAPI configuré avec streaming JSON + compression gzip");
                } catch (PlaylistException exception) {
                    // Detect blocked access (403, 404, Cloudflare, etc.)
                    if (isBlockedError(exception)) {
                        Log.w("LoadM3UTask", "Xtream authentication blocked (" + exception.getDetail()
                                + "), falling back to raw M3U import");
                        // Use the playlist URL
                        m3uUrl = info.url;
                        // Switch to M3U import mode for this playlist
                        request = new M3uImportRequest(info.name, "M3U", m3uUrl, info.serverUrl, info.username,
                                info.password, info.epgUrl);
                        // Configure URL for M3U processing
                        activity.validateM3uUrl(m3uUrl);
                    } else {
                        throw exception;
                    }
                }
            } else if (info.type.equals("M3U")) {
                m3uUrl = info.url;
                activity.validateM3uUrl(m3uUrl);
                if (!m3uUrl.equals(info.url)) {
                    android.util.Log.i("LoadM3UTask", "URL M3U validée avec fallback: " + m3uUrl);
                }
            }

            // Create playlist
            PlaylistEntity playlist = new PlaylistEntity();
            // The playlist row is inserted before any content so that playlistId is known to every
            // group, entity and hash built afterwards.
            playlist.setUserOwnerId(userId);
            playlist.setName(playlistName);
            playlist.setType(request.type);
            // For Xtream the server base URL is stored; for M3U, including the fallback, the M3U
            // URL is stored.
            playlist.setServerUrl(request.type.equals("id") ? request.serverUrl
                    : (m3uUrl != null ? m3uUrl : request.url));
            playlist.setUsername(request.username);
            playlist.setPassword(request.password);
            playlist.setActive(true);
            playlist.setAddedDate(new Date());

            // Définir l'URL EPG si fournie
            if (request.epgUrl != null && !request.epgUrl.trim().isEmpty()) {
                // An EPG URL from the request takes precedence over activity.customEpgUrl. Both
                // are trimmed, and when neither is non-blank no EPG URL is set.
                playlist.setEpgUrl(request.epgUrl.trim());
            } else if (activity.customEpgUrl != null && !activity.customEpgUrl.trim().isEmpty()) {
                // Fallback sur l'URL EPG saisie par l'utilisateur si disponible
                playlist.setEpgUrl(activity.customEpgUrl.trim());
            }

            // From here on playlistId holds the inserted row id, which the session update and
            // every content row use.
            playlistId = playlistDao.insertPlaylist(playlist);

            // Update SessionManager based on registration type
            if (!activity.isAdditionalPlaylist && activity.userId != -1) {
                // For new profile: Update SessionManager with new profile
                activity.playlistHelper.saveSession(userId, playlistId);
                Log.d("LoadM3UTask",
                        "New profile: Updated SessionManager with User ID: " + userId + " and Playlist ID: "
                                + playlistId);
            } else {
                // Reached for first setup and for additional playlists: only the active playlist
                // id changes. A new profile (a supplied user that is not an additional playlist)
                // saves both ids instead.
                activity.playlistHelper.setPlaylistId(playlistId);
            }

            // Handle M3U or Xtream based on playlist type
            if (request.type.equals("id")) {
                // The Xtream path loads the three category lists one after another into a single
                // groupMap keyed by category_id, checking cancelled between calls. An id present
                // in more than one list ends up mapped to the group of the list loaded last, so
                // LIVE groups replace SERIE and VOD ones with the same id.
                publishProgress(new PremiumKeyListener(10, activity.getString(R.string.text_chargement_des_categories)));
                HashMap<String, GroupEntity> groupMap = new HashMap<>();
                if (cancelled)
                    return false;

                // These get calls block without a timeout, unlike authentication, which waits at
                // most 30 seconds.
                loadCategories(api.getVodCategories().get(), "VOD", groupMap);
                if (cancelled)
                    return false;
                loadCategories(api.getSeriesCategories().get(), "SERIE", groupMap);
                if (cancelled)
                    return false;

                loadCategories(api.getLiveCategories().get(), "LIVE", groupMap);
                if (cancelled)
                    return false;

                // Parallel processing of content (with parallel API calls)
                android.util.Log.d("LoadM3UTask",
                        "PARALLEL: Démarrage des 3 appels API en parallèle pour éliminer les délais");

                // Lancer les 3 appels API en parallèle
                long apiStartTime = System.currentTimeMillis();

                // All three content downloads start before any of them is awaited, so they can run
                // concurrently. allOf then waits for all three, and an exception from any one
                // makes get throw, which ends in the generic handler below.
                CompletableFuture<JSONArray> filmsFuture = api.getVodStreams();
                CompletableFuture<JSONArray> seriesCountFuture = api.getSeries();
                CompletableFuture<JSONArray> liveCountFuture = api.getLiveStreams();

                // Attendre tous les résultats en parallèle
                android.util.Log.d("LoadM3UTask", "PARALLEL: 3 appels lancés, attente simultanée...");
                CompletableFuture.allOf(filmsFuture, seriesCountFuture, liveCountFuture).get();

                long apiEndTime = System.currentTimeMillis();
                android.util.Log.d("LoadM3UTask", "PARALLEL: Tous les appels terminés en "
                        + (apiEndTime - apiStartTime) + "ms");

                // Récupérer les résultats
                JSONArray films = filmsFuture.get();
                JSONArray series = seriesCountFuture.get();
                JSONArray live = liveCountFuture.get();

                int totalFilms = films.length();
                int totalSerie = series.length();
                int totalLive = live.length();

                // Only content types with at least one item get a parse task. The same flags and
                // totals go to LoadingModalTask, which runs on the UI thread.
                boolean hasJsonFilms = totalFilms > 0;
                boolean hasJsonSeries = totalSerie > 0;
                boolean hasJsonLive = totalLive > 0;

                // Show loading message for each type of content
                LoadingModalTask loadingModalTask = new LoadingModalTask(
                        this, hasJsonFilms, hasJsonSeries, hasJsonLive, groupMap,
                        totalFilms, totalSerie, totalLive);
                activity.runOnUiThread(loadingModalTask);

                // Lancer le traitement en parallèle des JSON reçus
                android.util.Log.d("LoadM3UTask",
                        "PARALLEL: Lancement du traitement parallèle des 3 types de contenu");

                long parallelStartTime = System.currentTimeMillis();

                // Créer des tâches parallèles pour chaque type de contenu
                java.util.List<CompletableFuture<Void>> processingTasks = new java.util.ArrayList<>();

                if (hasJsonFilms) {
                    // The film and live tasks share one ContentParseTask constructor and differ
                    // only in the trailing 0 or 2; the series task uses a separate constructor
                    // with a different argument order.
                    ContentParseTask filmsTask = new ContentParseTask(this, films, groupMap, totalFilms, 0);
                    // runAsync without an executor runs on the common ForkJoinPool, so up to three
                    // parse tasks can run at once against this object's counters and DAOs. Any
                    // calls they make to the synchronized getOrCreateDefaultGroup run one at a
                    // time.
                    processingTasks.add(CompletableFuture.runAsync(filmsTask));
                }

                if (hasJsonSeries) {
                    ContentParseTask seriesTask = new ContentParseTask(this, groupMap, totalSerie, series);
                    processingTasks.add(CompletableFuture.runAsync(seriesTask));
                }

                if (hasJsonLive) {
                    ContentParseTask liveTask = new ContentParseTask(this, live, groupMap, totalLive, 2);
                    processingTasks.add(CompletableFuture.runAsync(liveTask));
                }

                // Affichage du résumé parallèle
                publishProgress(new PremiumKeyListener(50,
                        activity.getString(R.string.parallel_processing_summary)));

                // Attendre que tous les traitements parallèles se terminent
                if (!processingTasks.isEmpty()) {
                    // The 50 progress step is published before this wait, so the bar shows 50
                    // while parsing is still running. A failure in any parse task surfaces here as
                    // an exception and lands in the generic handler.
                    CompletableFuture.allOf(processingTasks.toArray(new CompletableFuture[0])).get();
                }

                long parallelEndTime = System.currentTimeMillis();
                android.util.Log.d("LoadM3UTask", "PARALLEL: Traitement parallèle terminé en "
                        + (parallelEndTime - parallelStartTime) + "ms");

                // A cancel seen at this point still returns false, even though the playlist row
                // and its groups already exist.
                if (cancelled)
                    return false;

                android.util.Log.d("LoadM3UTask", "PARALLEL: Message EPG sera affiché quand un contenu termine");

                // EPG is processed after redirection to avoid blocking
                android.util.Log.d("LoadM3UTask",
                        "PARALLEL: EPG sera traité après redirection pour éviter le blocage");

            } else if (request.type.equals("M3U")) {
                publishProgress(new PremiumKeyListener(10, activity.getString(R.string.text_traitement_du_fichier_m3u)));
                // processM3u wraps every failure in a RuntimeException, which ends in the generic
                // handler below with the localized error prefix.
                processM3u(m3uUrl != null ? m3uUrl : request.url);
            }

            // Final validation - Check content insertion
            hasContent = (channelCount > 0 || filmCount > 0 || serieCount > 0);
            publishProgress(new PremiumKeyListener(100, activity.getString(R.string.text_finalisation)));

            // By here hasContent has been recomputed from the three insert counters, replacing any
            // value processM3u set. Episodes are not counted, so a file that contains only
            // episodes gives false.
            return true;

        } catch (PlaylistException e) {
            // The prefix marks the message for showResult, which shows the authentication dialog
            // instead of the generic error dialog. The analytics call records the original request
            // type, even after an M3U fallback.
            errorMessage = "AUTH_ERROR:" + e.message;
            activity.analytics.logConnectionFailure(info.type, "auth_error", e.message);
        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error during loading", e);
            // An InterruptedException, such as from a get call interrupted while waiting, leaves
            // errorMessage null and is not logged to analytics; the interrupt flag is set again
            // before returning false.
            boolean cancel = e instanceof InterruptedException;
            if (!cancel) {
                errorMessage = activity.getString(R.string.error_prefix) + e.getMessage();
                // Enregistrer l'erreur contextuelle
                activity.analytics.logConnectionFailure(info.type, "loading_error", e.getMessage());
            }

            if (cancel) { Thread.currentThread().interrupt(); }

        }

        return false;
    }

    /**
     * Downloads and parses an M3U playlist and returns the parser's result object. When already
     * cancelled, it skips the network and returns a result built from four empty ParsedLists, an
     * empty error list and 0, so callers can read it the same way as a real result.
     */
    public final androidx.recyclerview.widget.b_2 downloadM3u(String urlString) throws IOException {
        if (cancelled) {
            ArrayList<ChaineTVEntity> emptyChannels = new ArrayList<>();
            ArrayList<FilmEntity> emptyFilms = new ArrayList<>();
            ArrayList<SerieEntity> emptySeries = new ArrayList<>();
            ArrayList<EpisodeEntity> emptyEpisodes = new ArrayList<>();
            ArrayList<String> emptyErrors = new ArrayList<>();

            ArrayList channelExtras = new ArrayList<>();
            ParsedList channelsList = new ParsedList(emptyChannels, channelExtras);
            ArrayList filmExtras = new ArrayList<>();
            ParsedList filmsList = new ParsedList(emptyFilms, filmExtras);
            ArrayList serieExtras = new ArrayList<>();
            ParsedList seriesList = new ParsedList(emptySeries, serieExtras);
            ArrayList episodeExtras = new ArrayList<>();
            ParsedList episodesList = new ParsedList(emptyEpisodes, episodeExtras);

            return new androidx.recyclerview.widget.b_2(channelsList, filmsList, seriesList, episodesList,
                    emptyErrors, 0);
        }

        URL url = new URL(urlString);
        URLConnection connection = NetworkUtils.openConnection(url, 5000, 5000, true);
        // NetworkUtils.maybeGunzip receives both the connection and its stream. The
        // InputStreamReader is created without a charset, so it decodes with the platform default
        // charset.
        InputStream inputStream = NetworkUtils.maybeGunzip(connection, connection.getInputStream());
        InputStreamReader streamReader = new InputStreamReader(inputStream);

        // try-with-resources closes the reader, and with it the wrapped streams, once parsing
        // returns or throws. M3uParser reports progress through a ProgressListener bound to this
        // task.
        try (BufferedReader reader = new BufferedReader(streamReader)) {
            return M3uParser.parse(reader, userId, playlistId, new ProgressListener(this, 1), null);
        }
    }

    /**
     * AsyncTask calls this on the UI thread for each publishProgress. The modal bar is updated
     * only when the loadingModal view exists and is visible, while the message is updated in every
     * case. Because this already runs on the UI thread, runOnUiThread executes
     * ProgressResetRunnable immediately.
     */
    @Override
    public final void onProgressUpdate(PremiumKeyListener... progress) {
        if (progress.length > 0) {
            PremiumKeyListener progressinfo = progress[0];

            // Update the modal progress bar
            int index = progressinfo.progress;
            FrameLayout modal = activity.findViewById(R.id.loadingModal);
            if (modal != null && modal.getVisibility() == View.VISIBLE) {
                ProgressBar bar = modal.findViewById(R.id.progressBar);
                if (bar != null) {
                    activity.runOnUiThread(new ProgressResetRunnable(bar, index));
                }
            }
            activity.updateLoadingMessage(progressinfo.message);
        }
    }

    /**
     * Shared end point for onPostExecute and onCancelled, run on the UI thread. It hides the
     * modal, sends the STOP action to PlaylistImportForegroundService and clears
     * activity.isImporting before choosing what to show. A true result, or any call once cancelled
     * is set, schedules OnboardingTaskRunner; otherwise an auth-prefixed errorMessage gets the
     * custom authentication dialog, and anything else gets the generic error dialog.
     */
    public final void showResult(Boolean result) {
        activity.hideLoadingModal();

        // Arrêter le service premier plan
        Intent stopIntent = new Intent(activity, PlaylistImportForegroundService.class);
        stopIntent.setAction("com.albevo.wave_iptv.action.STOP_IMPORT_FOREGROUND");
        activity.startService(stopIntent);

        // Reset the flag
        activity.isImporting = false;

        boolean isAuthError = errorMessage != null && errorMessage.startsWith("AUTH_ERROR:");

        if (result || cancelled) {
            activity.scheduleCompletion(new OnboardingTaskRunner(this, result, 17));
        } else {
            if (isAuthError) {
                // 11 is the length of "AUTH_ERROR:", so only the text after the prefix is shown;
                // "AUTH_ERROR:Bad login" displays "Bad login".
                String message = errorMessage.substring(11);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_authentication_error, null);
                builder.setView(dialogView);
                TextView messageView = dialogView.findViewById(R.id.tvAuthErrorMessage);
                Button retryButton = dialogView.findViewById(R.id.btnRetryAuth);
                Button cancelButton = dialogView.findViewById(R.id.btnCancelAuth);
                messageView.setText(message);
                AlertDialog authDialog = builder.create();
                // getWindow can return null before the dialog has a window. The transparent
                // background leaves only the inflated layout's own drawing visible.
                if (authDialog.getWindow() != null) {
                    authDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                retryButton.setOnClickListener(new AuthErrorClickListener(activity, authDialog, 0));
                cancelButton.setOnClickListener(new AuthErrorClickListener(activity, authDialog, 1));
                authDialog.setOnDismissListener(new AuthErrorDismissListener(activity, 0));
                authDialog.setOnShowListener(new DialogShowListener4(retryButton, 7));
                authDialog.show();
            } else {
                // The generic dialog takes its detail from
                // RTXSpinner.SELECTED_SERVICE_ERROR_MESSAGE, not from errorMessage, and shows the
                // unknown-error text when that field is null.
                String serviceError = RTXSpinner.SELECTED_SERVICE_ERROR_MESSAGE;
                activity.showErrorDialog(
                        activity.getString(R.string.text_erreur_lors_du_chargement),
                        serviceError == null ? activity.getString(R.string.error_unknown_occurred)
                                : serviceError);
            }
        }

    }

    /**
     * Converts one Xtream category array into GroupEntity rows of the given type, inserts them in
     * a single insertAllGroups call, and records each inserted group in groupMap under its
     * category_id. Entries whose id is empty or equals "all" in any case are skipped, and a blank
     * name becomes the default group name. It never throws: a null array or a cancel returns at
     * once, and any exception is logged, leaving groupMap without this type's groups.
     */
    public final void loadCategories(JSONArray categories, String type, HashMap<String, GroupEntity> groupMap) {
        if (categories == null || cancelled)
            return;

        try {
            ArrayList<GroupEntity> groupsToInsert = new ArrayList<>();

            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                String categoryId = category.optString("category_id");
                String categoryName = category.optString("category_name");
                if (categoryId == null || categoryId.isEmpty() || categoryId.equalsIgnoreCase("all"))
                    continue;
                if (categoryName == null || categoryName.trim().isEmpty()) {
                    categoryName = activity.getString(R.string.default_group_name);
                }

                GroupEntity group = new GroupEntity();
                group.playlistId = playlistId;
                group.categoryId = categoryId;
                group.originalName = categoryName;
                group.customName = categoryName;
                // order is the position in the source array with skipped entries included, so if
                // index 0 is "all", the first stored group gets order 1.
                group.order = i;
                group.isVisible = true;
                group.addedOn = new Date();
                group.type = type;
                group.accentColor = "";
                group.userId = userId;

                groupsToInsert.add(group);
            }

            if (!groupsToInsert.isEmpty()) {
                List<Long> insertedIds = groupDao.insertAllGroups(groupsToInsert);

                // Update IDs in the groups and add to map
                for (int i = 0; i < groupsToInsert.size(); i++) {
                    // Ids are paired with groups by list position, so the returned list must
                    // follow the order of groupsToInsert.
                    long id = insertedIds.get(i);
                    if (id != -1) { // -1: group not inserted
                        GroupEntity group = groupsToInsert.get(i);
                        group.id = id;
                        groupMap.put(group.getCategoryId(), group);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error processing categories", e);
        }
    }

    /**
     * AsyncTask calls this on the UI thread with doInBackground's result, and only when the task
     * was not cancelled.
     */
    @Override
    public final void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * Runs on the UI thread in place of onPostExecute when the task is cancelled. It sets
     * cancelled, cancels pending XtreamClient requests when an api exists, and sends the STOP
     * action to the foreground service. showResult(false) then sends that action a second time
     * and, because cancelled is now true, takes the completion path instead of showing an error
     * dialog.
     */
    @Override
    public final void onCancelled() {
        super.onCancelled();
        cancelled = true;
        // Cancel pending API calls
        if (api != null) {
            api.cancelRequests();
        }

        // Arrêter le service premier plan
        Intent stopIntent = new Intent(activity, PlaylistImportForegroundService.class);
        stopIntent.setAction("com.albevo.wave_iptv.action.STOP_IMPORT_FOREGROUND");
        activity.startService(stopIntent);

        showResult(false);
    }

    /**
     * Downloads and parses the M3U file, then inserts channels, films, series and episodes in that
     * order. They share one groupMap keyed by group name, so the same name used by different
     * content types reuses the group created first. A download IOException, or any later
     * exception, leaves as a RuntimeException whose message starts with the localized M3U error
     * text. A cancel seen before or just after the download returns without inserting anything.
     */
    public final void processM3u(String m3uUrl) {
        if (cancelled)
            return;

        try {
            // Télécharger la playlist avec le schéma indiqué dans l'URL
            androidx.recyclerview.widget.b_2 parseResult;
            try {
                parseResult = downloadM3u(m3uUrl);
            } catch (IOException e) {
                android.util.Log.e("LoadM3UTask",
                        "M3U download failed for: " + UrlUtils.maskCredentials(m3uUrl), e);
                throw new RuntimeException(
                        activity.getString(R.string.error_m3u_processing) + e.getMessage(), e);
            }

            if (cancelled)
                return;

            // Créer la map des groupes
            HashMap groupMap = new HashMap<>();

            // Insérer les groupes pour les chaînes TV
            if (!((List) ((ParsedList) parseResult.b).items).isEmpty()) {
                processChannelEntities(groupMap, (List) ((ParsedList) parseResult.b).items);
            }

            // Insérer les groupes pour les films
            if (!((List) ((ParsedList) parseResult.c).items).isEmpty()) {
                processFilmEntities(groupMap, (List) ((ParsedList) parseResult.c).items);
            }

            // Insérer les groupes pour les séries
            List<SerieEntity> seriesGroups = (List) ((ParsedList) parseResult.d).items;
            if (!seriesGroups.isEmpty()) {
                processSeriesEntities(groupMap, seriesGroups);
            }

            // Insérer les épisodes
            if (!((List) ((ParsedList) parseResult.e).items).isEmpty()) {
                processEpisodeEntities((List) ((ParsedList) parseResult.e).items);
            }

            // The logged counts come from the parse result, not from the insert counters. The
            // success rate divides their sum by another count of the result and reports 0% when
            // that count is not positive.
            int channelTotal = ((ParsedList) parseResult.b).count;
            int filmTotal = ((ParsedList) parseResult.c).count;
            int serieTotal = ((ParsedList) parseResult.d).count;
            int episodeTotal = ((ParsedList) parseResult.e).count;

            // Mark that we have content
            hasContent = (channelTotal + filmTotal + serieTotal + episodeTotal) > 0;

            // Log final results
            android.util.Log.i("LoadM3UTask",
                    String.format(
                            "M3U processing completed: %d channels, %d films, %d series, %d episodes, %.1f%% success rate",
                            channelTotal, filmTotal, serieTotal, episodeTotal,
                            (parseResult.a > 0
                                    ? (double) (channelTotal + filmTotal + serieTotal + episodeTotal) / parseResult.a
                                    : 0.0) * 100.0));

            // Log errors if any
            if (!((List) parseResult.f).isEmpty()) {
                android.util.Log.w("LoadM3UTask", "M3U parsing had " + ((List) parseResult.f).size() + " errors");
            }

        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error processing M3U", e);
            throw new RuntimeException(activity.getString(R.string.error_m3u_processing) + e.getMessage(), e);
        }
    }

    /**
     * Live-channel counterpart of processFilmsJson: it builds ChaineTVEntity rows and channel
     * hashes from the JSON array and writes each batch inside one database.runInTransaction with a
     * ListAppendTask whose last argument is 0. The group's custom name, or the localized
     * other-group name, is copied into groupe. displayOrder and originalOrder both take the item's
     * index, skipped items included, so gaps can appear.
     */
    public final void processLiveJson(JSONArray chaines, HashMap groupMap) {
        if (cancelled)
            return;

        ArrayList<ChaineTVEntity> batch = new ArrayList<>();
        ArrayList<ContentHashEntity> hashBatch = new ArrayList<>();
        int errorCount = 0;

        int totalChannels = chaines.length();
        for (int i = 0; i < totalChannels && !cancelled; i++) {
            try {
                JSONObject item = chaines.getJSONObject(i);

                // Validation de base
                if (!item.has("stream_id") || !item.has("name")) {
                    errorCount++;
                    android.util.Log.w("LoadM3UTask", "Live channel item " + i + " skipped: missing required fields");
                    continue;
                }

                int streamId;
                try {
                    streamId = item.getInt("stream_id");
                } catch (Exception e) {
                    errorCount++;
                    android.util.Log.w("LoadM3UTask", "Live channel item " + i + " skipped: invalid stream_id", e);
                    continue;
                }

                // Récupération du groupe
                String categoryId = item.optString("category_id", "");
                GroupEntity group = (GroupEntity) groupMap.get(categoryId);
                if (group == null) {
                    group = getOrCreateDefaultGroup(playlistId, "LIVE");
                }

                // Nom du groupe
                String gSName = group != null ? group.getCustomName() : null;
                if (gSName == null || gSName.trim().isEmpty()) {
                    gSName = activity.getString(R.string.default_other_group);
                }
                ChaineTVEntity channel = new ChaineTVEntity();
                channel.id = streamId;
                channel.userId = userId;
                channel.playlistId = playlistId;
                channel.groupId = (group != null) ? group.getId() : null;

                // Nom de la chaîne
                String channelName = item.optString("name", activity.getString(R.string.default_unknown_content));
                // A name that is present but blank is replaced as well, so "   " becomes the
                // unknown-content text.
                if (channelName == null || channelName.trim().isEmpty()) {
                    channelName = activity.getString(R.string.default_unknown_content);
                }
                channel.nom = channelName;

                // Gestion d'erreur pour la génération d'URL de stream
                try {
                    String streamUrl = api.buildLiveStreamUrl(streamId);
                    channel.urlStream = streamUrl;
                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask",
                            "Warning: could not build live stream URL for channel " + i, e);
                    channel.urlStream = "";
                }

                // Métadonnées
                String streamIcon = item.optString("stream_icon", "");
                channel.logoUrl = (streamIcon != null) ? streamIcon : "";

                String epgChannelId = item.optString("epg_channel_id", "");
                channel.tvgId = (epgChannelId != null) ? epgChannelId : "";

                channel.categoryId = (categoryId != null) ? categoryId : "";
                channel.groupe = gSName;

                // Gestion d'erreur pour les données TV archive
                try {
                    // optInt returns 0 for a missing or non-numeric value and converts numeric
                    // strings such as "1".
                    int tvArchive = item.optInt("tv_archive", 0);
                    channel.tvArchive = tvArchive;
                    channel.tvArchiveDuration = item.optInt("tv_archive_duration", 0);
                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask",
                            "Warning: could not parse TV archive data for channel " + i, e);
                    channel.tvArchive = 0;
                    channel.tvArchiveDuration = 0;
                }

                channel.displayOrder = i;
                channel.originalOrder = i;
                // Xtream live rows get dateAjout 0, whereas processChannelEntities stamps M3U
                // channels with the current time.
                channel.dateAjout = 0;
                channel.groupOrder = group != null ? group.getOrder() : 9999;
                channel.isFavorite = false;

                batch.add(channel);

                // Calcul du hash avec gestion d'erreur
                try {
                    String hash = IptvUtils.computeChannelHash(item);
                    ContentHashEntity hashEntity = new ContentHashEntity();
                    hashEntity.contentType = "channel";
                    hashEntity.contentId = channel.id;
                    hashEntity.userId = userId;
                    hashEntity.playlistId = playlistId;
                    hashEntity.hash = hash;
                    hashEntity.lastChecked = System.currentTimeMillis();
                    hashBatch.add(hashEntity);
                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Warning: could not calculate hash for channel " + i, e);
                }

            } catch (Exception e) {
                errorCount++;
                android.util.Log.w("LoadM3UTask", "Live channel item " + i + " skipped due to error", e);
                // Continue with next channel without stopping the entire process
            }

            // Traiter par batch avec gestion mémoire
            if (batch.size() >= activity.batchSize || i == totalChannels - 1) {
                // Channels and their hashes go into one transaction, so a failure rolls both back.
                // The fallback then inserts the channels one by one through channelDao.insert, and
                // that batch's hashes are dropped by the clear.
                try {
                    // Insert channels and hashes
                    activity.database.runInTransaction(new ListAppendTask(this, batch, hashBatch, 0));
                    channelCount += batch.size();
                } catch (Exception e) {
                    android.util.Log.e("LoadM3UTask", "Error inserting channels batch", e);
                    // Tenter l'insertion individuelle pour les chaînes qui ont échoué
                    for (ChaineTVEntity failedChannel : batch) {
                        try {
                            channelDao.insert(failedChannel);
                            channelCount++;
                        } catch (Exception individualError) {
                            errorCount++;
                            android.util.Log.w("LoadM3UTask", "Individual channel insert failed: " + failedChannel.nom,
                                    individualError);
                        }
                    }
                }
                batch.clear();
                hashBatch.clear();

                // Force garbage collection every 2000 items
                if (i % 2000 == 0) {
                    // System.gc is requested only when a flush happens at an index divisible by
                    // 2000, for example at the last item of a 2001-item array (index 2000).
                    System.gc();
                }
            }

            // Mise à jour de l'UI tous les 1000 items
            if (i % 1000 == 0 || i == totalChannels - 1) {
                final int current = i + 1;
                final int total = totalChannels;
                activity.runOnUiThread(new ProgressUpdateTask(this, current, total, i, 0));
            }
        }

        // Covers a batch left over by cancellation, or by skipping the last item, which bypasses
        // the in-loop flush; its fallback is insertChannelsIndividually.
        if (!batch.isEmpty()) {
            try {
                activity.database.runInTransaction(new ListAppendTask(this, batch, hashBatch, 0));
                channelCount += batch.size();
            } catch (Exception e) {
                android.util.Log.e("LoadM3UTask", "Error inserting channels batch", e);
                insertChannelsIndividually(batch);
            }
            batch.clear();
            hashBatch.clear();
        }

        if (errorCount > 0) {
            android.util.Log
                    .i("LoadM3UTask", "Live channels processing completed with " + errorCount + " errors out of "
                            + totalChannels + " items");
        }
    }

    /**
     * Stores parsed M3U channels. Each channel gets a group found or created by its group name (a
     * null name uses the default group name), display and original orders equal to its position
     * among processed channels, the current time as dateAjout and isFavorite false. Full batches
     * go through insertChannels. An exception for one channel is logged and that channel skipped,
     * and a cancel stops the loop and leaves any partial batch unwritten.
     */
    public final void processChannelEntities(HashMap<String, GroupEntity> groupMap, List<ChaineTVEntity> channels) {
        try {
            ArrayList<ChaineTVEntity> batch = new ArrayList<>();
            int processedChannels = 0;

            for (ChaineTVEntity channel : channels) {
                if (cancelled)
                    break;

                try {
                    String groupName = channel.groupe;
                    if (groupName == null) {
                        groupName = activity.getString(R.string.default_group_name);
                    }

                    GroupEntity group = getOrCreateGroup(groupName, "LIVE", groupMap);
                    // A null group, possible when both group creation and the default lookup fail,
                    // leaves the channel's existing groupId, categoryId and groupOrder unchanged.
                    if (group != null) {
                        channel.groupId = group.getId();
                        channel.categoryId = group.getCategoryId();
                        channel.groupOrder = group.getOrder();
                    }

                    channel.originalOrder = processedChannels;
                    channel.displayOrder = processedChannels;
                    channel.dateAjout = System.currentTimeMillis();
                    channel.isFavorite = false;

                    batch.add(channel);
                    processedChannels++;

                    if (batch.size() >= activity.batchSize) {
                        insertChannels(batch);
                        // channelCount already includes this batch because insertChannels raised
                        // it. 20 + min(40, channelCount*40/1000) maps 0 to 1000 channels onto 20
                        // to 60; for example, 500 channels gives 40.
                        publishProgress(new PremiumKeyListener(
                                20 + Math.min(40, (channelCount * 40) / 1000),
                                String.format(Locale.getDefault(),
                                        activity.getString(R.string.text_chaines_tv_traitees),
                                        channelCount)));

                        // This is tested only right after a flush. With a batch size of 3000 or
                        // 5000 every flush lands on a multiple of 1000; with 1500, every second
                        // flush does.
                        if (processedChannels % 1000 == 0) {
                            System.gc();
                        }
                    }

                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Error processing M3U channel: " + channel.nom, e);
                }
            }

            if (!batch.isEmpty() && !cancelled) {
                insertChannels(batch);
            }

        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error processing M3U channels batch", e);
        }
    }

    /**
     * Writes parsed episodes unchanged, in batches of activity.batchSize, through insertEpisodes.
     * processedEpisodes counts episodes queued, not inserted, and no task counter records
     * episodes.
     */
    public final void processEpisodeEntities(List<EpisodeEntity> episodes) {
        try {
            ArrayList<EpisodeEntity> batch = new ArrayList<>();
            int processedEpisodes = 0;

            for (EpisodeEntity episode : episodes) {
                if (cancelled)
                    break;

                try {
                    // Episodes are added to the batch as parsed
                    batch.add(episode);
                    processedEpisodes++;

                    if (batch.size() >= activity.batchSize) {
                        insertEpisodes(batch);
                        // 85 + min(10, processedEpisodes*10/100) reaches its cap of 95 at 100
                        // episodes, and a batch holds at least 800, so every flush reports 95.
                        publishProgress(new PremiumKeyListener(
                                85 + Math.min(10, (processedEpisodes * 10) / 100),
                                String.format(Locale.getDefault(),
                                        activity.getString(R.string.text_episodes_traites),
                                        processedEpisodes)));
                    }

                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Error processing M3U episode: " + episode.title, e);
                }
            }

            if (!batch.isEmpty() && !cancelled) {
                insertEpisodes(batch);
            }

            android.util.Log.i("LoadM3UTask",
                    "M3U episodes processing completed: " + processedEpisodes + " episodes processed");

        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error processing M3U episodes batch", e);
        }
    }

    /**
     * Same pattern as processChannelEntities, for M3U films: a null group name becomes the literal
     * "Films", new groups get type VOD, and full batches go through insertFilms. filmCount is
     * raised by that call before progress is shown as 60 + min(15, filmCount*15/500); for example,
     * 200 films gives 66.
     */
    public final void processFilmEntities(HashMap<String, GroupEntity> groupMap, List<FilmEntity> films) {
        try {
            ArrayList<FilmEntity> batch = new ArrayList<>();

            for (FilmEntity film : films) {
                if (cancelled)
                    break;

                try {
                    // Groups are keyed by name alone, so a film group named like an existing
                    // channel group reuses that LIVE group.
                    String groupName = film.groupe != null ? film.groupe : "Films";
                    GroupEntity group = getOrCreateGroup(groupName, "VOD", groupMap);

                    if (group != null) {
                        film.groupId = group.getId();
                        film.categoryId = group.getCategoryId();
                        film.groupOrder = group.getOrder();
                    }

                    batch.add(film);

                    if (batch.size() >= activity.batchSize) {
                        insertFilms(batch);
                        publishProgress(new PremiumKeyListener(
                                60 + Math.min(15, (filmCount * 15) / 500),
                                String.format(Locale.getDefault(),
                                        activity.getString(R.string.text_films_traites),
                                        filmCount)));
                    }

                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Error processing M3U film: " + film.nom, e);
                }
            }

            if (!batch.isEmpty() && !cancelled) {
                insertFilms(batch);
            }

        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error processing M3U films batch", e);
        }
    }

    /**
     * Series version of the same pattern: null group names become "Séries", new groups get type
     * SERIE, and progress is 75 + min(15, serieCount*15/500), so 1000 inserted series already give
     * the cap of 90.
     */
    public final void processSeriesEntities(HashMap<String, GroupEntity> groupMap, List<SerieEntity> series) {
        try {
            ArrayList<SerieEntity> batch = new ArrayList<>();

            for (SerieEntity serie : series) {
                if (cancelled)
                    break;

                try {
                    String groupName = serie.group != null ? serie.group : "Séries";
                    GroupEntity group = getOrCreateGroup(groupName, "SERIE", groupMap);

                    if (group != null) {
                        serie.groupId = group.getId();
                        serie.categoryId = group.getCategoryId();
                        serie.groupOrder = group.getOrder();
                    }

                    batch.add(serie);

                    if (batch.size() >= activity.batchSize) {
                        insertSeries(batch);
                        publishProgress(new PremiumKeyListener(
                                75 + Math.min(15, (serieCount * 15) / 500),
                                String.format(Locale.getDefault(),
                                        activity.getString(R.string.text_series_traitees),
                                        serieCount)));
                    }

                } catch (Exception e) {
                    android.util.Log.w("LoadM3UTask", "Error processing M3U serie: " + serie.title, e);
                }
            }

            if (!batch.isEmpty() && !cancelled) {
                insertSeries(batch);
            }

        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error processing M3U series batch", e);
        }
    }

    /**
     * Walks a series JSON array, letting parseSerieItem fill the shared batch lists and flushing
     * through flushSeriesBatch whenever the batch reaches activity.batchSize, then once more after
     * the loop. Entries that are not JSON objects and items that parseSerieItem rejects both count
     * as errors. Unlike the film and live loops, a rejected object still reaches the size check
     * and the progress update, while a non-object skips both.
     */
    public final void processSeriesJson(JSONArray jsonArray, HashMap groupMap) {
        if (cancelled)
            return;

        ArrayList<SerieEntity> batch = new ArrayList<>();
        ArrayList<ContentHashEntity> hashBatch = new ArrayList<>();
        int totalSeries = jsonArray.length();
        int visitedCount = 0;
        int errorCount = 0;

        for (int i = 0; i < totalSeries && !cancelled; i++) {
            visitedCount++;
            JSONObject item = jsonArray.optJSONObject(i);
            if (item == null) {
                errorCount++;
                androidx.media3.transformer.i_2.q(i, "Serie item ", " skipped: invalid JSON object", "LoadM3UTask");
            } else {
                if (!parseSerieItem(item, groupMap, i, batch, hashBatch)) {
                    errorCount++;
                }
                if (batch.size() >= activity.batchSize) {
                    flushSeriesBatch(batch, hashBatch);
                }
                // Mise à jour de l'UI tous les 1000 items
                if (i % 1000 == 0 || i == totalSeries - 1) {
                    final int current = i + 1;
                    activity.runOnUiThread(new ProgressUpdateTask(this, current, totalSeries, i, 1));
                }
            }
        }

        if (!batch.isEmpty()) {
            flushSeriesBatch(batch, hashBatch);
        }

        if (errorCount > 0) {
            // visitedCount never exceeds totalSeries, so the reported total is always totalSeries.
            android.util.Log.i("LoadM3UTask", "Series processing completed with " + errorCount + " errors out of "
                    + Math.max(visitedCount, totalSeries) + " items");
        }
    }

    /**
     * Streaming alternative for series: XtreamClient.streamSeries drives a ChunkLoadCallback that
     * receives this task, groupMap, both batch lists and both counters, so batching and counting
     * happen inside that callback. The finally block writes whatever is still queued even when
     * streaming throws, and the IOException then still reaches the caller.
     */
    public final void streamSeries(HashMap groupMap, int totalSeries) throws IOException {
        ArrayList<SerieEntity> batch = new ArrayList<>();
        ArrayList<ContentHashEntity> hashBatch = new ArrayList<>();
        AtomicInteger errorCount = new AtomicInteger(0);
        AtomicInteger itemCount = new AtomicInteger(0);
        try {
            api.streamSeries(new ChunkLoadCallback(this, groupMap, batch, hashBatch, errorCount, itemCount,
                    totalSeries));
        } finally {
            // Insert what is left even if streaming failed
            if (!batch.isEmpty()) {
                flushSeriesBatch(batch, hashBatch);
            }
        }

        if (errorCount.get() > 0) {
            int errors = errorCount.get();
            int items = itemCount.get();
            int inserted = this.serieCount;
            // The summary uses the larger of items seen and errors plus serieCount. serieCount is
            // the task-wide total, so it also includes series inserted before this call.
            android.util.Log.i("LoadM3UTask", "Series streaming completed with " + errors + " errors out of "
                    + Math.max(items, errorCount.get() + inserted) + " items");
        }
    }

    /**
     * Inserts the queued series and hashes and adds the number stored to serieCount. Both lists
     * are copied and the originals cleared before inserting, so the caller's lists are empty on
     * return whatever happens and can be refilled at once. An empty series batch also clears
     * hashBatch, keeping the two lists in step.
     */
    public final void flushSeriesBatch(ArrayList<SerieEntity> batch, ArrayList<ContentHashEntity> hashBatch) {
        if (batch.isEmpty()) {
            hashBatch.clear();
            return;
        }

        ArrayList<SerieEntity> series = new ArrayList<>(batch);
        ArrayList<ContentHashEntity> hashes = new ArrayList<>(hashBatch);
        batch.clear();
        hashBatch.clear();

        int inserted;
        try {
            // Insert series and hashes
            activity.database.runInTransaction(new ListAppendTask(this, series, hashes, 1));
            inserted = series.size();
        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error inserting series batch", e);
            inserted = 0;
            for (SerieEntity serie : series) {
                try {
                    serieDao.insertSerie(serie);
                    inserted++;
                } catch (Exception individualError) {
                    android.util.Log.w("LoadM3UTask", "Individual serie insert failed: " + serie.title,
                            individualError);
                }
            }
            for (ContentHashEntity hash : hashes) {
                try {
                    contentHashDao.insertOrUpdate(hash);
                } catch (Exception hashError) {
                    android.util.Log.w("LoadM3UTask", "Serie hash insert failed for id=" + hash.contentId,
                            hashError);
                }
            }
        }
        serieCount += inserted;
    }

    /**
     * Returns the group for an M3U group name from groupMap, creating and inserting it on first
     * use. The category id is derived from the name, so "Sports HD" gives "m3u_sports_hd", and
     * order is the map size at creation, numbering groups 0, 1, 2 in the order first met. If the
     * insert throws, the default group for the type is returned and nothing is cached, so the next
     * item with that name tries again.
     */
    public final GroupEntity getOrCreateGroup(String groupName, String type, HashMap<String, GroupEntity> groupMap) {

        GroupEntity group = groupMap.get(groupName);
        if (group == null) {
            try {
                group = new GroupEntity();
                group.playlistId = playlistId;
                group.categoryId = "m3u_" + groupName.toLowerCase().replace(" ", "_");
                group.originalName = groupName;
                group.customName = groupName;
                group.order = groupMap.size();
                group.isVisible = true;
                group.addedOn = new Date();
                group.type = type;
                group.userId = userId;

                long groupId = groupDao.insertGroup(group);
                group.id = groupId;
                groupMap.put(groupName, group);

            } catch (Exception e) {
                android.util.Log.w("LoadM3UTask", "Error creating group: " + groupName, e);
                return getOrCreateDefaultGroup(playlistId, type);
            }
        }

        return group;
    }

    /**
     * Writes a batch with channelDao.insertAll and retries only on SQLiteDatabaseLockedException:
     * attempt 1 locked waits 100 ms, attempt 2 locked waits 200 ms, and attempt 3 locked hands
     * over to insertChannelsIndividually. Any other exception goes to the one-by-one path at once.
     * The batch is always empty on return; if a cancel or an interrupt ends the loop first, it is
     * cleared without being written.
     */
    public final void insertChannels(ArrayList<ChaineTVEntity> batch) {
        int retryCount = 0;
        int maxRetries = 3;

        while (retryCount < maxRetries && !cancelled) {
            try {
                channelDao.insertAll(batch);
                channelCount += batch.size();
                batch.clear();
                return;
            } catch (SQLiteDatabaseLockedException e) {
                retryCount++;
                androidx.media3.transformer.i_2.q(retryCount, "Database locked during channels insert, retry ",
                        "/3", "LoadM3UTask");
                if (retryCount < maxRetries) {
                    try {
                        Thread.sleep(100 * retryCount);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    android.util.Log.e("LoadM3UTask",
                            "Failed to insert channels batch after retries, trying individual inserts", e);
                    insertChannelsIndividually(batch);
                    return;
                }
            } catch (Exception e) {
                android.util.Log.e("LoadM3UTask", "Error inserting channels batch", e);
                insertChannelsIndividually(batch);
                return;
            }
        }
        batch.clear();
    }

    /**
     * Same retry scheme as insertChannels, for films: up to three insertAll attempts with 100 and
     * 200 ms pauses on a locked database, then insertFilmsIndividually. On success filmCount rises
     * by the whole batch size.
     */
    public final void insertFilms(ArrayList<FilmEntity> batch) {
        int retryCount = 0;
        int maxRetries = 3;

        while (retryCount < maxRetries && !cancelled) {
            try {
                filmDao.insertAll(batch);
                filmCount += batch.size();
                batch.clear();
                return;
            } catch (SQLiteDatabaseLockedException e) {
                retryCount++;
                androidx.media3.transformer.i_2.q(retryCount, "Database locked during films insert, retry ",
                        "/3", "LoadM3UTask");
                if (retryCount < maxRetries) {
                    try {
                        Thread.sleep(100 * retryCount);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    android.util.Log.e("LoadM3UTask",
                            "Failed to insert films batch after retries, trying individual inserts", e);
                    insertFilmsIndividually(batch);
                    return;
                }
            } catch (Exception e) {
                android.util.Log.e("LoadM3UTask", "Error inserting films batch", e);
                insertFilmsIndividually(batch);
                return;
            }
        }
        batch.clear();
    }

    /**
     * Same retry scheme for series, ending in insertSeriesIndividually; on success serieCount
     * rises by the whole batch size.
     */
    public final void insertSeries(ArrayList<SerieEntity> batch) {
        int retryCount = 0;
        int maxRetries = 3;

        while (retryCount < maxRetries && !cancelled) {
            try {
                serieDao.insertAll(batch);
                serieCount += batch.size();
                batch.clear();
                return;
            } catch (SQLiteDatabaseLockedException e) {
                retryCount++;
                androidx.media3.transformer.i_2.q(retryCount, "Database locked during series insert, retry ",
                        "/3", "LoadM3UTask");
                if (retryCount < maxRetries) {
                    try {
                        Thread.sleep(100 * retryCount);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    android.util.Log.e("LoadM3UTask",
                            "Failed to insert series batch after retries, trying individual inserts", e);
                    insertSeriesIndividually(batch);
                    return;
                }
            } catch (Exception e) {
                android.util.Log.e("LoadM3UTask", "Error inserting series batch", e);
                insertSeriesIndividually(batch);
                return;
            }
        }
        batch.clear();
    }

    // Méthodes de fallback pour insertion individuelle
    public final void insertChannelsIndividually(ArrayList<ChaineTVEntity> batch) {
        // Each channel is tried on its own, so one bad row does not block the rest, and only
        // successes raise channelCount; the batch is cleared afterwards for the caller.
        for (ChaineTVEntity channel : batch) {
            try {
                channelDao.insert(channel);
                channelCount++;
            } catch (Exception e) {
                android.util.Log.w("LoadM3UTask", "Individual channel insert failed: " + channel.nom, e);
            }
        }
        batch.clear();
    }

    /**
     * Row-by-row fallback used by processFilmsJson and insertFilms. Failures are logged per film
     * without stopping the loop, and only successes raise filmCount.
     */
    public final void insertFilmsIndividually(ArrayList<FilmEntity> batch) {
        for (FilmEntity film : batch) {
            try {
                filmDao.insertFilm(film);
                filmCount++;
            } catch (Exception e) {
                android.util.Log.w("LoadM3UTask", "Individual film insert failed: " + film.nom, e);
            }
        }
        batch.clear();
    }

    /**
     * Row-by-row fallback for insertSeries. Only successful inserts are added to serieCount, and
     * the batch is left empty.
     */
    public final void insertSeriesIndividually(ArrayList<SerieEntity> batch) {
        for (SerieEntity serie : batch) {
            try {
                serieDao.insertSerie(serie);
                serieCount++;
            } catch (Exception e) {
                android.util.Log.w("LoadM3UTask", "Individual serie insert failed: " + serie.title, e);
            }
        }
        batch.clear();
    }

    /**
     * Inserts episodes through the AppDatabase singleton's episode DAO instead of the activity's
     * database field. The batch is cleared whether the insert succeeds or fails, so a failed batch
     * is logged and dropped, with no retry or row-by-row fallback.
     */
    public final void insertEpisodes(ArrayList<EpisodeEntity> batch) {
        if (batch.isEmpty()) {
            return;
        }

        try {
            AppDatabase database = AppDatabase.getInstance(activity.getApplicationContext());
            database.getEpisodeDao().insertAll(batch);
            batch.clear();
        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error inserting episodes batch", e);
            batch.clear();
        }
    }

    /**
     * Finds or creates the fallback group of a playlist, identified by the localized other-group
     * name. The lookup ignores type, so whichever type creates it first fixes its type and
     * categoryId (for example "default_live" for LIVE), and later callers of other types get that
     * same group. synchronized makes the find-then-insert atomic among threads using this task, so
     * parallel parsers cannot insert it twice. Returns null if the lookup or the insert throws.
     */
    public final synchronized GroupEntity getOrCreateDefaultGroup(long playlistId, String type) {
        GroupDao groupDao = this.groupDao;

        // Use local string for "Other" group
        String otherGroupName = activity.getString(R.string.default_other_group);

        try {
            GroupEntity group = groupDao.findByPlaylistAndName(playlistId, otherGroupName);

            if (group == null) {
                group = new GroupEntity();
                group.playlistId = playlistId;
                group.originalName = otherGroupName;
                group.customName = otherGroupName;
                group.categoryId = "default_" + type.toLowerCase();
                // 9999 is also the order used for content that has no group, so default-group
                // content sorts after groups numbered from their source position.
                group.order = 9999; // Put at the end
                group.isVisible = true;
                group.addedOn = new Date();
                group.type = type;
                group.userId = userId;
                // Garantir cohérence même si la couleur n'existe pas encore
                group.accentColor = "";

                long groupId = groupDao.insertGroup(group);
                group.id = groupId;
            } else {
                // Si le groupe existe mais sans couleur, utiliser la couleur par défaut
                if (group.accentColor == null) {
                    // The empty color is set in memory even if persisting it fails, so callers
                    // always receive a non-null accentColor.
                    group.accentColor = "";
                    try {
                        groupDao.updateGroup(group);
                    } catch (Exception e) {
                        android.util.Log.w("LoadM3UTask",
                                "Unable to persist default group accent color fallback", e);
                    }
                }
            }

            return group;

        } catch (Exception e) {
            android.util.Log.e("LoadM3UTask", "Error finding/creating default group", e);
            return null;
        }
    }

}
