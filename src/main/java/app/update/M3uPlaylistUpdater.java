/*
 * Refreshes one user's stored playlist from an M3U URL. runUpdate downloads and parses the file
 * through fetchPlaylist, then either hands persistence to the t_2 object or runs
 * persistParsedContent, which writes channels, films, series and episodes through their DAOs in
 * batches of batchSize. For each kind, the rows already stored for this userId and playlistId are
 * read first so that per-user state carries over to the matching new rows, and stored rows missing
 * from the new list are deleted after the inserts. Groups come from resolveGroup, with a cache
 * shared across the whole persist call. Progress climbs through 5, 12, 20–40, 40–60 and 60–75, and
 * progress.isActive() is polled between items and between sections.
 */
package app.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.b_2;

import app.callback.ProgressListener;
import app.callback.TaggedCallback;
import app.iptv.util.M3uParser;
import app.iptv.util.NetworkUtils;
import app.iptv.util.UrlUtils;
import app.ui.ChannelRow2;
import app.ui.ParsedList;
import app.ui.ProgramWindow;
import app.ui.SerieSnapshot;

import com.google.crypto.tink.internal.t_2;
import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVDao;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EpisodeDao;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmDao;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieDao;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class M3uPlaylistUpdater {
    private static final String TAG = "M3UPlaylistUpdater";
    /**
     * Pause before retrying a chunk that hit a locked database, giving the other holder time to
     * release it.
     */
    private static final long SMALL_PAUSE_MS = 75;
    public final Context context;
    public final FilmDao filmDao;
    public final SerieDao serieDao;
    public final EpisodeDao episodeDao;
    public final ChaineTVDao chaineTVDao;
    public final GroupDao groupDao;
    public final long userId;
    public final long playlistId;
    /**
     * Fixed at 1000 in the constructor; it sets how many entities are gathered before each flush
     * to insertInBatches.
     */
    public final int batchSize;

    /**
     * All DAOs are fetched from the database once here, and every later query and delete is scoped
     * to userId and playlistId.
     */
    public M3uPlaylistUpdater(
            Context context,
            AppDatabase database, long userId, long playlistId) {
        this.context = context;
        this.groupDao = database.getGroupDao();
        this.filmDao = database.getFilmDao();
        this.serieDao = database.getSerieDao();
        this.episodeDao = database.getEpisodeDao();
        this.chaineTVDao = database.getChaineTVDao();
        this.userId = userId;
        this.playlistId = playlistId;
        batchSize = 1000;
    }

    // Inserts in chunks; on a locked database the chunk is halved and retried after a short pause.
    public static void insertInBatches(java.util.ArrayList itemsList, TaggedCallback myCallback, String logTag) {
        // A null or empty list is a no-op, so callers can flush a leftover batch without checking
        // its size first.
        if (itemsList == null || itemsList.isEmpty()) return;
        // Works on a copy, so the caller's list is never shortened and can still be cleared by the
        // caller after success.
        java.util.ArrayList<Object> queue = new java.util.ArrayList<>(itemsList);
        // The first attempt inserts the whole list at once; chunks only get smaller after a lock
        // error, e.g. 1000 → 500 → 250, never below 1.
        int chunkSize = Math.max(1, queue.size());
        while (!queue.isEmpty()) {
            int take = Math.min(chunkSize, queue.size());
            java.util.ArrayList subList = new java.util.ArrayList<Object>(queue.subList(0, take));
            try {
                // Kind 12 goes to channels, 13 to series, 14 to episodes, and any other kind (the
                // callers use 15) goes to films.
                switch (myCallback.getKind()) {
                    case 12: {
                        ((ChaineTVDao) myCallback.getTarget()).insertAll(subList);
                        break;
                    }
                    default: {
                        ((FilmDao) myCallback.getTarget()).insertAll(subList);
                        break;
                    }
                    case 13: {
                        ((SerieDao) myCallback.getTarget()).insertAll(subList);
                        break;
                    }
                    case 14: {
                        ((EpisodeDao) myCallback.getTarget()).insertAll(subList);
                        break;
                    }
                }
                // The prefix is removed only after its insert returns, so a chunk that failed on a
                // lock is taken again, at the smaller size, on the next pass.
                queue.subList(0, take).clear();
            } catch (SQLiteDatabaseLockedException e) {
                Log.w(TAG, new StringBuilder(logTag).append(" batch locked (size=").append(subList.size()).append(")")
                        .append(", reducing chunk size").toString(), e);
                // Once halved, the size stays small for the rest of the list; it never grows back.
                chunkSize = Math.max(1, chunkSize / 2);
                try {
                    Thread.sleep(SMALL_PAUSE_MS);
                } catch (InterruptedException ingored) {
                    // Restores the interrupt flag before throwing; the callers catch Exception, so
                    // the update stops with a false result.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted during DB backoff", ingored);
                }
            }
        }
    }

    // Downloads and parses the playlist; an https URL that fails is retried once in its downgraded form.
    public final b_2 fetchPlaylist(String u, ProgressListener progress, t_2 myRunnable) throws IOException {
        String currentUrl = u;
        IOException lastError = null;
        // At most two attempts: the original URL, then once the http form of an https URL.
        for (int attempt = 0; attempt <= 1; attempt++) {
            try {
                // Both timeouts passed to NetworkUtils are 5000.
                URLConnection conn = NetworkUtils.openConnection(new URL(currentUrl), 5000, 5000, true);
                // The body goes through NetworkUtils.maybeGunzip, is decoded as UTF-8, and the
                // reader is closed by try-with-resources even when parsing throws.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(NetworkUtils.maybeGunzip(conn, conn.getInputStream()), StandardCharsets.UTF_8))) {
                    // The parser gets a wrapped listener built with 0, and myRunnable, which
                    // runUpdate sets to null when the non-streaming path is used.
                    return M3uParser.parse(reader,
                            userId, playlistId, new app.update.ProgressListener(progress, 0), myRunnable);
                }
            } catch (IOException attemptEx) {
                lastError = attemptEx;
                Log.w(TAG, "M3U download failed (attempt=" + attempt + ")", lastError);
                // Only a failed first attempt on an https URL gets a retry; a failing http URL or
                // a second failure ends the loop.
                if (attempt != 0 || !currentUrl.startsWith("https://")) break;
                String downgraded = UrlUtils.downgradeToHttp(currentUrl);
                // If downgrading returns the same URL, a retry would repeat the same request, so
                // the first error is kept instead.
                if (TextUtils.equals(downgraded, currentUrl)) break;
                currentUrl = downgraded;
            }
        }
        // The last download or parse error is rethrown to runUpdate, where it becomes the failure
        // message.
        if (lastError != null) throw lastError;
        return null;
    }

    /**
     * Persists channels, then films, then series, each only when its ImportTargets flag is set and
     * its parsed list is non-empty. It returns false on a batch error or on cancellation; a
     * cancellation seen inside an item loop returns without calling onFinished, while one seen
     * between sections reports update_cancelled.
     */
    public final boolean persistParsedContent(b_2 p, ImportTargets serverId, ProgressListener progress) {
        // Shared by all three sections, so a group title resolved for channels is reused for films
        // and series in the same call.
        HashMap<String, GroupEntity> groupCache = new HashMap<>();
        if (serverId.includeChannels) {
            int finProgress;
            // The parsed result's fields are read by position: b as channels, c as films, d as
            // series and e as episodes.
            ParsedList chainesTV = (ParsedList) p.b;
            if (!((List) chainesTV.items).isEmpty()) {
                int tipCount;
                java.util.List<ChaineTVEntity> chainesList = (List<ChaineTVEntity>) chainesTV.items;
                progress.onProgress(20, this.context.getString(R.string.update_channels_preparation));
                ChaineTVDao dao = this.chaineTVDao;
                // Existing rows give the stored per-user state keyed by stream URL. Every stored
                // URL starts out stale and is struck off as the new list matches it.
                java.util.ArrayList<ChannelRow2> existingRows = dao.getUserStates(this.userId, this.playlistId);
                HashMap<String, ChannelRow2> byUrl = new HashMap<>(existingRows.size());
                HashSet<String> stale = new HashSet<>();
                for (ChannelRow2 r : existingRows) {
                    byUrl.put(r.url, r);
                    stale.add(r.url);
                }
                java.util.ArrayList<ChaineTVEntity> batch = new java.util.ArrayList<>(this.batchSize);
                int i = 0;
                for (ChaineTVEntity tmp : chainesList) {
                    if (!progress.isActive()) {
                        return false;
                    }
                    String original = tmp.groupe;
                    GroupEntity gr = this.resolveGroup(original, "LIVE", groupCache);
                    tmp.groupId = gr.getId();
                    tmp.categoryId = gr.getCategoryId();
                    tmp.groupOrder = gr.getOrder();
                    // originalOrder always records the position in the playlist; displayOrder
                    // starts from it but is replaced by the stored order of a matching row.
                    tmp.originalOrder = tmp.displayOrder = i;
                    tmp.userId = this.userId;
                    tmp.playlistId = this.playlistId;
                    // If two new channels share a URL, both take the same stored state.
                    ChannelRow2 prev = byUrl.get(tmp.urlStream);
                    if (prev != null) {
                        tmp.isFavorite = prev.favorite;
                        tmp.customName = prev.label;
                        // The stored row keeps visibility, while the entity keeps hiddenness, so
                        // the flag is inverted here.
                        tmp.isHidden = !prev.visible;
                        tmp.displayOrder = prev.order;
                        stale.remove(tmp.urlStream);
                    }
                    batch.add(tmp);
                    finProgress = ++i;
                    // Flushes every batchSize entities so memory stays bounded on large playlists;
                    // the tail is flushed after the loop.
                    if (batch.size() >= this.batchSize) {
                        try {
                            M3uPlaylistUpdater.insertInBatches(batch, new TaggedCallback(dao, 12), "[Legacy][Channels]");
                            batch.clear();
                        } catch (Exception e) {
                            Log.e(TAG, "Error inserting channels batch", e);
                            return false;
                        }
                        String rawProgress = this.context.getString(R.string.update_channels_preparation);
                        // Maps the share of channels written onto the 20–40 band, e.g. 1000 of
                        // 2500 gives 20*1000/2500 = 8, so progress 28.
                        tipCount = Math.min(20, 20 * finProgress / Math.max(1, chainesList.size()));
                        progress.onProgress(20 + tipCount, rawProgress);
                    }
                }
                // The leftover batch is flushed without its own progress update; 40 is reported
                // after stale rows are removed.
                if (!batch.isEmpty()) {
                    try {
                        M3uPlaylistUpdater.insertInBatches(batch, new TaggedCallback(dao, 12), "[Legacy][Channels]");
                        batch.clear();
                    } catch (Exception e) {
                        Log.e(TAG, "Error inserting channels batch", e);
                        return false;
                    }
                }
                // Deletes only channels whose URL no longer appears in the playlist, and does so
                // after the inserts.
                if (!stale.isEmpty()) {
                    ArrayList<String> toRemove = new ArrayList<>(stale);
                    long uid = this.userId;
                    long pid = this.playlistId;
                    this.chaineTVDao.deleteByUrls(uid, pid, (List<String>)toRemove);
                }
                String progressStr = this.context.getString(R.string.update_channels_completed);
                progress.onProgress(40, progressStr);
            }
        }
        // Between sections, a cancellation is reported to the listener before returning.
        if (!progress.isActive()) {
            progress.onFinished(this.context.getString(R.string.update_cancelled), false);
            return false;
        }
        if (serverId.includeFilms) {
            ParsedList filmsListWrapped = (ParsedList) p.c;
            if (!((List) filmsListWrapped.items).isEmpty()) {
                int finProgress;
                java.util.List<FilmEntity> filmsList = (List<FilmEntity>) filmsListWrapped.items;
                progress.onProgress(40, this.context.getString(R.string.update_films_preparation));
                FilmDao dao = this.filmDao;
                // Same merge as for channels, keyed by stream URL, but only playback state is
                // carried over.
                java.util.ArrayList<ProgramWindow> existingRows = dao.getUserStates(this.userId, this.playlistId);
                HashMap<String, ProgramWindow> byUrl = new HashMap<>(existingRows.size());
                HashSet<String> stale = new HashSet<>();
                for (ProgramWindow r : existingRows) {
                    byUrl.put(r.url, r);
                    stale.add(r.url);
                }
                java.util.ArrayList<FilmEntity> batch = new java.util.ArrayList<>(this.batchSize);
                int i = 0;
                for (FilmEntity tmp : filmsList) {
                    if (!progress.isActive()) {
                        return false;
                    }
                    String original = tmp.groupe;
                    GroupEntity gr = this.resolveGroup(original, "VOD", groupCache);
                    tmp.groupId = gr.getId();
                    tmp.categoryId = gr.getCategoryId();
                    tmp.groupOrder = gr.getOrder();
                    tmp.userId = this.userId;
                    tmp.playlistId = this.playlistId;
                    // A film still in the playlist keeps its duration, watch position and watched
                    // flag.
                    ProgramWindow prev = byUrl.get(tmp.urlStream);
                    if (prev != null) {
                        tmp.filmDuration = prev.duration;
                        tmp.filmProgress = prev.watchPosition;
                        tmp.isWatched = prev.watched;
                        stale.remove(tmp.urlStream);
                    }
                    batch.add(tmp);
                    finProgress = ++i;
                    if (batch.size() >= this.batchSize) {
                        try {
                            M3uPlaylistUpdater.insertInBatches(batch, new TaggedCallback(dao, 15), "[Legacy][Films]");
                            batch.clear();
                        } catch (Exception e) {
                            Log.e(TAG, "Error inserting films batch", e);
                            return false;
                        }
                        String rawProgress = this.context.getString(R.string.update_films_preparation);
                        // Maps progress onto 40–55, e.g. 2000 of 4000 films gives 15*2000/4000 =
                        // 7, so 47; the section then jumps to 60 on completion.
                        int tipCount = Math.min(15, 15 * finProgress / Math.max(1, filmsList.size()));
                        progress.onProgress(40 + tipCount, rawProgress);
                    }
                }
                if (!batch.isEmpty()) {
                    try {
                        M3uPlaylistUpdater.insertInBatches(batch, new TaggedCallback(dao, 15), "[Legacy][Films]");
                        batch.clear();
                    } catch (Exception e) {
                        Log.e(TAG, "Error inserting films batch", e);
                        return false;
                    }
                }
                if (!stale.isEmpty()) {
                    ArrayList<String> toRemove = new ArrayList<>(stale);
                    long uid = this.userId;
                    long pid = this.playlistId;
                    this.filmDao.deleteByUrls(uid, pid, (List<String>)toRemove);
                }
                String progressStr = this.context.getString(R.string.update_films_completed);
                progress.onProgress(60, progressStr);
            }
        }
        if (!progress.isActive()) {
            progress.onFinished(this.context.getString(R.string.update_cancelled), false);
            return false;
        }
        if (serverId.includeSeries) {
            ParsedList seriesWrapped = (ParsedList) p.d;
            ParsedList episodesWrapped = (ParsedList) p.e;
            // The series step runs when either the series list or the episode list has entries, so
            // episodes are persisted even with no series.
            if (!(((List) seriesWrapped.items).isEmpty() && ((List) episodesWrapped.items).isEmpty())) {
                if (!this.updateSeries(
                        (List<SerieEntity>) seriesWrapped.items, (List<EpisodeEntity>) episodesWrapped.items,
                        groupCache, progress)) {
                    return false;
                }
            }
        }
        if (!progress.isActive()) {
            progress.onFinished(this.context.getString(R.string.update_cancelled), false);
            return false;
        }
        return true;
    }

    /**
     * Returns the group for a playlist group title, resolving each distinct trimmed title at most
     * once per cache.
     */
    public final GroupEntity resolveGroup(String original, String kind, HashMap<String, GroupEntity> groupCache) {
        // A null or blank title falls back to the localized default_other_group name, and other
        // titles are trimmed.
        String finalTitle = original == null || original.trim().isEmpty() ? this.context.getString(R.string.default_other_group) : original.trim();
        GroupEntity fileGr = groupCache.get(finalTitle);
        if (fileGr != null) {
            return fileGr;
        }
        // Builds the stable key passed to the DAO, e.g. " Sports HD " becomes "Sports HD" and then
        // "m3u_sports_hd".
        String baseId = "m3u_" + finalTitle.toLowerCase(Locale.US).replace(' ', '_');
        // The cache lookup above uses the title alone, so a title first resolved as LIVE returns
        // that same group when later seen as VOD or SERIE.
        GroupEntity groupEntity = this.groupDao.findOrCreateGroup(this.playlistId, baseId, finalTitle, kind, this.userId);
        if (groupEntity == null) {
            // Fall back to the shared "other" group of this type, creating it when missing.
            String fallbackName = this.context.getString(R.string.default_other_group);
            groupEntity = this.groupDao.findByPlaylistTypeAndName(this.playlistId, fallbackName, kind);
            if (groupEntity == null) {
                groupEntity = new GroupEntity();
                groupEntity.playlistId = this.playlistId;
                groupEntity.originalName = fallbackName;
                groupEntity.customName = fallbackName;
                groupEntity.categoryId = "default_" + kind.toLowerCase(Locale.US);
                // The fallback group takes order 9999 and category "default_" plus the lowercase
                // kind, e.g. "default_vod".
                groupEntity.order = 9999;
                groupEntity.isVisible = true;
                groupEntity.addedOn = new Date();
                groupEntity.type = kind;
                groupEntity.userId = this.userId;
                long rid = this.groupDao.insertGroup(groupEntity);
                // The id is set only on a positive row id; otherwise the entity keeps its default
                // id and is still cached and returned.
                if (rid > 0L) {
                    groupEntity.id = rid;
                }
            }
        }
        // The fallback result is cached under the original title too, so later items with that
        // title skip the DAO.
        groupCache.put(finalTitle, groupEntity);
        return groupEntity;
    }

    /**
     * Upserts series and episodes with state merged from stored rows, moving progress from 60 to
     * 75; returns false on cancellation or on an insert error.
     */
    public final boolean updateSeries(
            List<SerieEntity> seriesList,
            List<EpisodeEntity> episodesList,
             HashMap<String, GroupEntity> groupCache, ProgressListener progress) {
        int i;
        progress.onProgress(60, this.context.getString(R.string.update_series_analysis));
        SerieDao dao = this.serieDao;
        ArrayList<SerieSnapshot> existingRows = dao.getUserStates(this.userId, this.playlistId);
        HashMap<String, SerieSnapshot> byUrl = new HashMap<>(existingRows.size());
        HashSet<String> stale = new HashSet<>();
        for (SerieSnapshot r : existingRows) {
            byUrl.put(r.url, r);
            stale.add(r.url);
        }
        // Groups new episodes by their serie id so each series is handled as one unit below.
        HashMap<String, java.util.ArrayList<EpisodeEntity>> map = new HashMap<>();
        for (EpisodeEntity ep : episodesList) {
            String serieUrl = ep.getSerieId();
            map.computeIfAbsent(serieUrl,  o -> new java.util.ArrayList<EpisodeEntity>()).add(ep);
        }
        java.util.ArrayList<SerieEntity> batch = new java.util.ArrayList<>(this.batchSize);
        i = 0;
        for (SerieEntity s : seriesList) {
            if (!progress.isActive()) {
                return false;
            }
            String original = s.group;
            GroupEntity gr = this.resolveGroup(original, "SERIE", groupCache);
            s.groupId = gr.getId();
            s.categoryId = gr.getCategoryId();
            s.groupOrder = gr.getOrder();
            s.userId = this.userId;
            s.playlistId = this.playlistId;
            // Series are matched by their numeric seriesId turned into a string, compared against
            // the url field of the stored snapshots.
            SerieSnapshot prev = byUrl.get(String.valueOf(s.seriesId));
            if (prev != null) {
                s.createdAt = prev.createdAt;
                stale.remove(String.valueOf(s.seriesId));
            }
            batch.add(s);
            int progI = ++i;
            if (batch.size() >= this.batchSize) {
                try {
                    M3uPlaylistUpdater.insertInBatches(batch, new TaggedCallback(dao, 13), "[Legacy][Series]");
                    batch.clear();
                } catch (Exception e) {
                    Log.e(TAG, "Error inserting series batch", e);
                    return false;
                }
                String rawProgress = this.context.getString(R.string.update_series_analysis);
                progress.onProgress(60 + Math.min(15, 15 * progI / Math.max(1, seriesList.size())), rawProgress);
            }
        }
        if (!batch.isEmpty()) {
            try {
                M3uPlaylistUpdater.insertInBatches(batch, new TaggedCallback(dao, 13), "[Legacy][Series]");
                batch.clear();
            } catch (Exception e) {
                Log.e(TAG, "Error inserting series batch", e);
                return false;
            }
        }
        if (!stale.isEmpty()) {
            ArrayList<Integer> toRemove = new ArrayList<>();
            // Stale keys are turned back into integers because series are deleted by remote id,
            // not by URL.
            for (String key : stale) toRemove.add(Integer.valueOf(key));
            long uid = this.userId;
            long pid = this.playlistId;
            this.serieDao.deleteByRemoteIds(uid, pid, toRemove);
        }
        // Only series that have episodes in the new playlist are touched; stored episodes of other
        // series stay as they are.
        if (!map.isEmpty()) {
            for (Map.Entry<String, java.util.ArrayList<EpisodeEntity>> me : map.entrySet()) {
                if (!progress.isActive()) {
                    return false;
                }
                String serieUrl = me.getKey();
                java.util.List<EpisodeEntity> eps = me.getValue();
                HashMap<String, EpisodeEntity> prevEpisodes = new HashMap<>();
                // Previous episodes are read before the delete below, since that delete would
                // otherwise wipe the state copied from them.
                for (EpisodeEntity e : this.episodeDao.getEpisodesBySeries(this.userId, this.playlistId, serieUrl)) {
                    prevEpisodes.put(e.id, e);
                }
                java.util.ArrayList<EpisodeEntity> list = new java.util.ArrayList<>(eps.size());
                for (EpisodeEntity ep : eps) {
                    ep.userId = this.userId;
                    ep.playlistId = this.playlistId;
                    EpisodeEntity pe = prevEpisodes.get(ep.id);
                    if (pe != null) {
                        ep.episodeDuration = pe.episodeDuration;
                        ep.episodeProgress = pe.episodeProgress;
                        ep.isWatched = pe.isWatched;
                    }
                    list.add(ep);
                }
                // All stored episodes of this series are replaced: deleted here, then the new list
                // is inserted.
                this.episodeDao.deleteBySerie(this.userId, this.playlistId, serieUrl);
                // A series left with no episodes in the new list keeps none, because the delete
                // above already ran.
                if (list.isEmpty()) continue;
                try {
                    EpisodeDao episodeDao = this.episodeDao;
                    Objects.requireNonNull(episodeDao);
                    M3uPlaylistUpdater.insertInBatches(list, new TaggedCallback(episodeDao, 14), "[Legacy][Episodes]");
                }
                catch (Exception e) {
                    Log.e(TAG, "Error inserting episodes for serie ".concat(serieUrl), e);
                    return false;
                }
            }
        }
        progress.onProgress(75, this.context.getString(R.string.update_series_completed));
        return true;
    }

    /**
     * Entry point: returns true only when fetch, persistence and completion all succeed, and
     * reports the outcome to progress.onFinished on each path except a persistence false, where
     * the persist step reports it.
     */
    public final boolean runUpdate(String playlistM3uUrl, ImportTargets id, ProgressListener progress) {
        if (TextUtils.isEmpty(playlistM3uUrl)) {
            progress.onFinished(this.context.getString(R.string.update_error_invalid_playlist), false);
            return false;
        }
        try {
            progress.onProgress(5, this.context.getString(R.string.text_traitement_du_fichier_m3u));
            t_2 myRunnable = new t_2(this, id, progress);
            // Streaming is chosen when any of the t_2 fields c, d or e is non-null; only then is
            // the t_2 object passed to the parser.
            boolean useStreaming = myRunnable.c != null || myRunnable.d != null || myRunnable.e != null;
            b_2 parsed = this.fetchPlaylist(playlistM3uUrl, progress, useStreaming ? myRunnable : null);
            if (parsed == null) {
                progress.onFinished(this.context.getString(R.string.error_m3u_processing), false);
                return false;
            }
            if (!progress.isActive()) {
                progress.onFinished(this.context.getString(R.string.update_cancelled), false);
                return false;
            }
            progress.onProgress(12, this.context.getString(R.string.update_films_preparation));
            // In streaming mode the t_2 object's b() decides success and persistParsedContent is
            // not called.
            boolean persisted = useStreaming ? myRunnable.b() : this.persistParsedContent(parsed, id, progress);
            if (!persisted) {
                return false;
            }
            // Pruning unused groups runs after a successful persist; its failure is logged and
            // does not turn the result into a failure.
            try {
                this.groupDao.deleteUnusedGroupsForPlaylist(this.userId, this.playlistId);
            } catch (Exception e) {
                Log.w(TAG, "deleteUnusedGroupsForPlaylist failed", e);
            }
            progress.onFinished(this.context.getString(R.string.update_completed_success), true);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "M3U update failed", e);
            // An exception's message is shown as is; when it has none, the generic
            // update_error_critical text is used.
            String msg = e.getMessage() != null ? e.getMessage() : this.context.getString(R.string.update_error_critical);
            progress.onFinished(msg, false);
            return false;
        }
    }
}
