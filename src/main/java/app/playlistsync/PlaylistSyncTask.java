/*
 * Runs one of three playlist sync jobs, chosen by the mode passed at construction, and is executed
 * through call(). Mode 0 reads a "remoteMapping" map from a finished callable result and upserts
 * one PlaylistSyncMappingEntity per local playlist id, returning a RemoteMappingHolder. Mode 1
 * reads a "playlists" list into PlaylistPayload objects, then makes sure the local user exists,
 * updates or inserts each playlist by its remote uuid mapping, and saves its favorites and watch
 * history, returning null. Any other mode gathers every playlist of the user with its favorites
 * and history, turns them into plain maps, and returns the Task of the "pushPlaylists" callable
 * chained with a PlaylistSyncStep.
 */
package app.playlistsync;

import android.util.Log;

import androidx.emoji2.text.t_2;
import androidx.leanback.widget.k2;
import androidx.media3.transformer.i_2;

import app.cloudsync.PlaylistSyncState;
import logging.DebugLog;
import stringutil.KeyBuilder;
import syncrepo.RefreshListener;
import syncservice.RepositoryHolder;
import syncsnapshot.SnapshotHolder;

import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.MovieFavoriteDao;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.PlaylistSyncMappingDao;
import com.albevo.wave_iptv.dao.SerieFavoriteDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.dao.WatchHistoryDao;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.PlaylistSyncMappingEntity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class PlaylistSyncTask implements Callable {

    /**
     * Selects the branch in call(): 0 and 1 each have their own case, and every other value runs
     * the build-and-push branch.
     */
    public final int mode;
    /**
     * Cast to t_2 in modes 0 and 1 and to CloudPlaylistSync in the push branch, so the caller must
     * pass the type that matches the mode.
     */
    public final Object context;
    /**
     * A completed Task whose result is an HttpsCallableResult in modes 0 and 1, and the session id
     * String in the push branch.
     */
    public final Object input;
    /**
     * Stamped on every mapping, user, playlist owner, favorite and history row this task writes,
     * and used to filter every read in the push branch.
     */
    public final long userId;

    public PlaylistSyncTask(Object context, Object input, long userId, int mode) {
        this.mode = mode;
        this.context = context;
        this.input = input;
        this.userId = userId;
    }

    @Override
    public final Object call() {
        Object input = this.input;
        Object context = this.context;
        // mode 0: store the remote mapping returned by a push, 1: merge pulled playlists, otherwise: build and push
        switch (this.mode) {
            case 0: {
                t_2 remoteRepo = (t_2) context;
                // Task.getResult throws if the task failed or has not completed, so a failed call
                // ends call() with an exception before anything is stored.
                HttpsCallableResult result = (HttpsCallableResult) ((Task) input).getResult();
                RemoteMappingHolder holder = new RemoteMappingHolder();
                // A null result, or data that is not a Map, leaves holder.remoteMapping null:
                // nothing is saved and the log reports mapped=0.
                Object resultMap = result != null ? result.getData() : null;
                Map dataMap = resultMap instanceof Map ? (Map) resultMap : null;
                if (dataMap != null) {
                    Object remoteObj = dataMap.get("remoteMapping");
                    Map remote = remoteObj instanceof Map ? (Map) remoteObj : null;
                    if (remote != null) {
                        HashMap parsed = new HashMap();
                        for (Map.Entry e : (Set<Map.Entry>) remote.entrySet()) {
                            // Each key goes through t_2.q0 and each value through t_2.r0; the loop
                            // below casts keys to Long and values to String.
                            parsed.put(t_2.q0(e.getKey()), t_2.r0(e.getValue()));
                        }
                        holder.remoteMapping = parsed;
                    }
                }
                HashMap mapping = holder.remoteMapping;
                if (mapping != null) {
                    for (Map.Entry e : (Set<Map.Entry>) mapping.entrySet()) {
                        long playlistId = (Long) e.getKey();
                        String remoteUuid = (String) e.getValue();
                        // The DAO is read from remoteRepo.d on every entry rather than once before
                        // the loop.
                        PlaylistSyncMappingDao dao = (PlaylistSyncMappingDao) ((RefreshListener) remoteRepo.d).mappingDao;
                        PlaylistSyncMappingEntity entity = dao.getMappingByPlaylistId(playlistId);
                        // An existing row for the playlist is reused and only overwritten, so a
                        // remote entry {12 -> "abc"} turns a stored uuid for playlist 12 into
                        // "abc" instead of adding a second row.
                        if (entity == null) {
                            entity = new PlaylistSyncMappingEntity(playlistId, remoteUuid, this.userId);
                        }
                        // Also set on reused rows, so the remote uuid and the current user always
                        // win over what was stored.
                        entity.remotePlaylistUuid = remoteUuid;
                        entity.userId = this.userId;
                        dao.saveSyncMapping(entity);
                    }
                }
                java.lang.StringBuilder r = new java.lang.StringBuilder();
                r.append("pushPlaylists() success, mapped=");
                HashMap parsed = holder.remoteMapping;
                KeyBuilder.logWithCount(r, parsed != null ? parsed.size() : 0, "PlaylistSyncRemoteRepo");
                // The holder is returned even when no mapping was parsed, so callers must
                // null-check remoteMapping.
                return holder;
            }
            case 1: {
                t_2 remoteRepo = (t_2) context;
                // Same rule as in mode 0: a failed or unfinished Task throws here and nothing is
                // merged.
                HttpsCallableResult result = (HttpsCallableResult) ((Task) input).getResult();
                ArrayList payloadList = new ArrayList();
                Object resultList = result != null ? result.getData() : null;
                Map list = resultList instanceof Map ? (Map) resultList : null;
                // Data that is not a Map, or has no "playlists" list, yields an empty payload
                // list; the merge still runs and still creates the local user.
                if (list != null) {
                    Object playlistsObj = list.get("playlists");
                    List playlistsList = playlistsObj instanceof List ? (List) playlistsObj : null;
                    if (playlistsList != null) {
                        for (Map p : (List<Map>) playlistsList) {
                            PlaylistPayload payload = new PlaylistPayload();
                            // The keys read here match the keys the push branch writes, so a
                            // pushed playlist can be read back with the same field names.
                            payload.localPlaylistId = t_2.q0(p.get("localPlaylistId"));
                            payload.remotePlaylistUuid = t_2.r0(p.get("remotePlaylistUuid"));
                            payload.name = t_2.r0(p.get("name"));
                            payload.type = t_2.r0(p.get("type"));
                            payload.serverUrl = t_2.r0(p.get("serverUrl"));
                            payload.username = t_2.r0(p.get("username"));
                            payload.password = t_2.r0(p.get("password"));
                            payload.epgUrl = t_2.r0(p.get("epgUrl"));
                            payload.isActive = t_2.p0(p.get("isActive"));
                            payload.lastUpdatedAt = t_2.q0(p.get("lastUpdatedAt"));
                            Object tmp = p.get("favorites");
                            List fav = tmp instanceof List ? (List) tmp : null;
                            // A missing or non-list "favorites" or "history" entry is skipped, and
                            // the playlist is merged without those records.
                            if (fav != null) {
                                for (Map f : (List<Map>) fav) {
                                    PlaylistRecord rec = new PlaylistRecord();
                                    rec.contentId = t_2.r0(f.get("contentId"));
                                    rec.contentType = t_2.r0(f.get("contentType"));
                                    rec.addedAt = t_2.q0(f.get("addedAt"));
                                    // Only a Number is kept, narrowed to int: 3.0 becomes 3, while
                                    // a string "3" or a missing key gives null.
                                    rec.displayOrder = f.get("displayOrder") instanceof Number
                                            ? Integer.valueOf(((Number) f.get("displayOrder")).intValue()) : null;
                                    payload.favorites.add(rec);
                                }
                            }
                            Object hTmp = p.get("history");
                            List history = hTmp instanceof List ? (List) hTmp : null;
                            if (history != null) {
                                for (Map h : (List<Map>) history) {
                                    SyncStatus rec = new SyncStatus();
                                    rec.contentId = t_2.r0(h.get("contentId"));
                                    rec.contentType = t_2.r0(h.get("contentType"));
                                    rec.watchedAt = t_2.q0(h.get("watchedAt"));
                                    rec.durationWatched = t_2.q0(h.get("durationWatched"));
                                    rec.totalDuration = t_2.q0(h.get("totalDuration"));
                                    rec.finished = t_2.p0(h.get("finished"));
                                    payload.history.add(rec);
                                }
                            }
                            payloadList.add(payload);
                        }
                    }
                }
                RepositoryHolder holder = (RepositoryHolder) remoteRepo.c;
                Log.d("PlaylistSyncService", "applyPayload() userId=" + this.userId + " playlists=" + payloadList.size());
                // The merger's fields a to f and j are each cast to one DAO: playlists, sync
                // mappings, movie, serie and channel favorites, history, users.
                k2 merger = (k2) holder.merger;
                List list2 = payloadList;
                Log.d("PlaylistSyncMerger", "merge() start userId=" + this.userId + " playlists=" + payloadList.size());
                UserDao userDao = (UserDao) merger.j;
                UserEntity existingUser = userDao.getUserById(this.userId);
                // An absent user is inserted with the placeholder name "User" and both timestamps
                // set to now, before any playlist is written for that id.
                if (existingUser == null) {
                    Log.d("PlaylistSyncMerger", "ensureLocalUser() creating userId=" + this.userId);
                    existingUser = new UserEntity();
                    existingUser.userId = this.userId;
                    existingUser.name = "User";
                    existingUser.createdAt = new Date();
                    existingUser.lastActiveAt = new Date();
                    userDao.insertUser(existingUser);
                }
                Iterator it = list2.iterator();
                while (it.hasNext()) {
                    PlaylistPayload remote = (PlaylistPayload) it.next();
                    PlaylistEntity playlist = null;
                    long playlistId;
                    // Without a remote uuid no lookup is made, so such a playlist always takes the
                    // insert path and gets no mapping, and it is inserted again on every pull.
                    PlaylistSyncMappingEntity mapping = remote.remotePlaylistUuid != null ? ((PlaylistSyncMappingDao) merger.b).getMappingByRemoteUuid(remote.remotePlaylistUuid) : null;
                    if (mapping != null) {
                        // A mapping whose playlist id no longer exists gives null here, so a new
                        // playlist is inserted and a new mapping is saved for the same uuid.
                        playlist = ((PlaylistDao) merger.a).getPlaylistById(mapping.playlistId);
                    }
                    if (playlist != null) {
                        DebugLog.appendAndLog(new StringBuilder("ensureLocalPlaylist() updating playlistId=")
                                .append(playlist.getPlaylistId()).append(" remoteUuid="), remote.remotePlaylistUuid, "PlaylistSyncMerger");
                        playlist.setName(remote.name);
                        playlist.setType(remote.type);
                        playlist.setServerUrl(remote.serverUrl);
                        playlist.setUsername(remote.username);
                        playlist.setPassword(remote.password);
                        playlist.setEpgUrl(remote.epgUrl);
                        playlist.setActive(remote.isActive);
                        // The pushed value is 0 when the local date was null, so such a playlist
                        // comes back dated at the epoch.
                        playlist.setLastUpdateDate(new Date(remote.lastUpdatedAt));
                        ((PlaylistDao) merger.a).updatePlaylist(playlist);
                        // Only a true flag calls setActivePlaylist; a false flag leaves the user's
                        // current active playlist as it is.
                        if (remote.isActive) {
                            ((PlaylistDao) merger.a).setActivePlaylist(this.userId, playlist.getPlaylistId());
                            Log.d("PlaylistSyncMerger", "ensureLocalPlaylist() set active playlistId=" + playlist.getPlaylistId());
                        }
                        playlistId = playlist.getPlaylistId();
                    } else {
                        PlaylistEntity newPlaylist = new PlaylistEntity();
                        newPlaylist.setUserOwnerId(this.userId);
                        newPlaylist.setName(remote.name);
                        newPlaylist.setType(remote.type);
                        newPlaylist.setServerUrl(remote.serverUrl);
                        newPlaylist.setUsername(remote.username);
                        newPlaylist.setPassword(remote.password);
                        newPlaylist.setEpgUrl(remote.epgUrl);
                        newPlaylist.setActive(remote.isActive);
                        newPlaylist.setLastUpdateDate(new Date(remote.lastUpdatedAt));
                        // The id returned by the insert is the key used below for the mapping, the
                        // favorites and the history rows.
                        playlistId = ((PlaylistDao) merger.a).insertPlaylist(newPlaylist);
                        DebugLog.appendAndLog(KeyBuilder.builderWithLong(playlistId, "ensureLocalPlaylist() inserted playlistId=", " remoteUuid="),
                                remote.remotePlaylistUuid, "PlaylistSyncMerger");
                        if (remote.isActive) {
                            ((PlaylistDao) merger.a).setActivePlaylist(this.userId, playlistId);
                            Log.d("PlaylistSyncMerger", "ensureLocalPlaylist() set active playlistId=" + playlistId);
                        }
                        // Mappings are written only on the insert path; an update leaves the
                        // existing mapping row unchanged.
                        if (remote.remotePlaylistUuid != null) {
                            ((PlaylistSyncMappingDao) merger.b).saveSyncMapping(new PlaylistSyncMappingEntity(playlistId, remote.remotePlaylistUuid, this.userId));
                        }
                    }
                    DebugLog.appendAndLog(new StringBuilder("merge() mapped remoteUuid=").append(remote.remotePlaylistUuid).append(" -> localId=")
                            .append(playlistId).append(" name=").append(remote.name).append(" type="), remote.type,
                            "PlaylistSyncMerger");
                    Iterator it2 = remote.favorites.iterator();
                    int moviesSaved = 0;
                    int seriesSaved = 0;
                    int favoritesSaved = 0;
                    while (it2.hasNext()) {
                        PlaylistRecord fav = (PlaylistRecord) it2.next();
                        String up;
                        // A null type becomes "", which matches no case in the second switch, so
                        // the favorite is dropped.
                        if (fav.contentType == null) {
                            up = "";
                        } else {
                            // Locale.US keeps the uppercasing independent of the device language;
                            // " series " becomes "SERIES" and then "SERIE", and "tv" becomes
                            // "LIVE".
                            up = fav.contentType.trim().toUpperCase(Locale.US);
                            // normalize content type aliases
                            switch (up) {
                                case "MOVIE": {
                                    up = "MOVIE";
                                    break;
                                }
                                case "SERIES":
                                case "SERIE": {
                                    up = "SERIE";
                                    break;
                                }
                                case "LIVE":
                                case "CHANNEL":
                                case "TV": {
                                    up = "LIVE";
                                    break;
                                }
                                // Unknown types keep their uppercased text and are skipped by the
                                // switch below, so no count changes for them.
                                default:
                                    break;
                            }
                        }

                        switch (up) {
                            case "MOVIE":
                                // A contentId of "abc" or null fails to parse and is saved as id
                                // 0, the same as the other two content types.
                                int movieId = 0;
                                try {
                                    movieId = Integer.parseInt(fav.contentId);
                                }
                                catch (Exception ignored) {
                                    // non-numeric ids fall back to 0
                                }
                                MovieFavoriteEntity movieFavorite = new MovieFavoriteEntity(this.userId, playlistId, movieId);
                                // A timestamp of 0 or less, which the push branch sends for a
                                // missing date, gives a null addedDate rather than an epoch date.
                                movieFavorite.addedDate = fav.addedAt > 0L ? new Date(fav.addedAt) : null;
                                ((MovieFavoriteDao) merger.c).saveFavoriteMovie(movieFavorite);
                                ++moviesSaved;
                                break;
                            case "SERIE":
                                int serieId = 0;
                                try {
                                    serieId = Integer.parseInt(fav.contentId);
                                }
                                catch (Exception ignored) {
                                }
                                SerieFavoriteEntity serieFavorite = new SerieFavoriteEntity(this.userId, playlistId, serieId);
                                serieFavorite.addedDate = fav.addedAt > 0L ? new Date(fav.addedAt) : null;
                                ((SerieFavoriteDao) merger.d).saveFavoriteSerie(serieFavorite);
                                ++seriesSaved;
                                break;
                            case "LIVE":
                                int chainId = 0;
                                try {
                                    chainId = Integer.parseInt(fav.contentId);
                                }
                                catch (Exception ignored) {
                                }
                                ChaineFavoriteEntity chainFavorite = new ChaineFavoriteEntity(this.userId, playlistId, chainId);
                                chainFavorite.addedDate = fav.addedAt > 0L ? new Date(fav.addedAt) : null;
                                // Only channel favorites carry displayOrder; for movies and series
                                // the pulled value is ignored.
                                chainFavorite.displayOrder = fav.displayOrder;
                                ((ChaineFavoriteDao) merger.e).saveFavoriteChannel(chainFavorite);
                                ++favoritesSaved;
                            default:
                                break;
                        }
                    }
                    // The three counters start again at zero for each playlist, so the log shows
                    // counts per playlist.
                    Log.d("PlaylistSyncMerger", "upsertFavorites() playlistId=" + playlistId + " movies=" + moviesSaved + " series=" + seriesSaved + " lives=" + favoritesSaved);
                    int historySaved = 0;
                    // Each pulled entry is inserted as a new row without looking for an existing
                    // one, and the playlist id is the local one found or created above.
                    for (SyncStatus h : (ArrayList<SyncStatus>) remote.history) {
                        WatchHistoryEntity recordEntity = new WatchHistoryEntity();
                        recordEntity.userId = this.userId;
                        recordEntity.playlistId = playlistId;
                        recordEntity.contentType = h.contentType;
                        recordEntity.contentId = h.contentId;
                        // A missing or non-positive watch time is replaced by the current time
                        // rather than left null.
                        recordEntity.watchedAt = h.watchedAt > 0L ? new Date(h.watchedAt) : new Date();
                        recordEntity.durationWatched = h.durationWatched;
                        recordEntity.totalDuration = h.totalDuration;
                        recordEntity.isFinished = h.finished;
                        ((WatchHistoryDao) merger.f).insertWatchEntry(recordEntity);
                        ++historySaved;
                    }
                    Log.d("PlaylistSyncMerger", "upsertHistory() playlistId=" + playlistId + " entries=" + historySaved);
                }
                Log.d("PlaylistSyncMerger", "merge() completed for userId=" + this.userId);
                Log.d("PlaylistSyncRemoteRepo", "pullPlaylists() applied, playlists=" + payloadList.size());
                // Mode 1 returns null; its result is only the database writes above.
                return null;
            }
            default: {
                t_2 remoteRepo = ((CloudPlaylistSync) context).remoteRepo;
                String sessionId = (String) input;
                i_2.v(new StringBuilder("pushPlaylists() start sessionId=").append(sessionId).append(" userId="), this.userId, "PlaylistSyncRemoteRepo");
                // Same holder field as in mode 1; here its snapshotHolder supplies the collector
                // whose fields a to f are cast to the same six DAOs.
                RepositoryHolder holder = (RepositoryHolder) remoteRepo.c;
                Log.d("PlaylistSyncService", "buildPayload() userId=" + this.userId);
                com.google.crypto.tink.internal.t_2 collector = (com.google.crypto.tink.internal.t_2) ((SnapshotHolder) holder.snapshotHolder).collector;
                ArrayList playlists = ((PlaylistDao) collector.a).getPlaylistsByUser(this.userId);
                ArrayList build = new ArrayList();
                Log.d("PlaylistSyncSnapshot",
                        KeyBuilder.builderWithLong(this.userId, "collectSnapshot() userId=", " playlists=").append(playlists.size()).toString());
                for (PlaylistEntity entity : (ArrayList<PlaylistEntity>) playlists) {
                    long playlistId = entity.playlistId;
                    PlaylistSyncMappingEntity mapping = ((PlaylistSyncMappingDao) collector.b).getMappingByPlaylistId(playlistId);
                    // The empty lists are replaced by DAO results below; only remoteUuid stays
                    // null when the playlist has never been mapped.
                    PlaylistSyncState state = new PlaylistSyncState();
                    state.movieFavorites = new ArrayList();
                    state.serieFavorites = new ArrayList();
                    state.channelFavorites = new ArrayList();
                    state.history = new ArrayList();
                    state.playlist = entity;
                    state.remoteUuid = mapping != null ? mapping.remotePlaylistUuid : null;
                    state.movieFavorites = ((MovieFavoriteDao) collector.c).getFavoriteMovieEntries(this.userId, entity.playlistId);
                    state.serieFavorites = ((SerieFavoriteDao) collector.d).getFavoriteSerieEntries(this.userId, entity.playlistId);
                    state.channelFavorites = ((ChaineFavoriteDao) collector.e).getFavoriteChannelIds(this.userId, entity.playlistId);
                    long historyPlaylistId = entity.playlistId;
                    // The first argument is passed as 500 together with the user and playlist ids.
                    state.history = ((WatchHistoryDao) collector.f).getWatchHistory(500, this.userId, historyPlaylistId);
                    Log.d("PlaylistSyncSnapshot",
                            "Snapshot playlist id=" + entity.playlistId + " movies=" + state.movieFavorites.size() + " series="
                            + state.serieFavorites.size() + " channels=" + state.channelFavorites.size() + " history=" + state.history.size()
                            + " remoteUuid=" + state.remoteUuid);
                    build.add(state);
                }
                ArrayList playlistPayload = new ArrayList();
                Log.d("PlaylistSyncPayload",
                        KeyBuilder.builderWithLong(this.userId, "build() userId=", " playlists=").append(build.size()).toString());
                Iterator it = build.iterator();
                while (it.hasNext()) {
                    PlaylistSyncState state = (PlaylistSyncState) it.next();
                    PlaylistPayload playlistData = new PlaylistPayload();
                    playlistData.localPlaylistId = state.playlist.playlistId;
                    playlistData.remotePlaylistUuid = state.remoteUuid;
                    // Name and type are sent as "" when null, while the URLs, username, password
                    // and EPG URL may be sent as null.
                    playlistData.name = state.playlist.name == null ? "" : state.playlist.name;
                    playlistData.type = state.playlist.type == null ? "" : state.playlist.type;
                    playlistData.serverUrl = state.playlist.serverUrl;
                    playlistData.username = state.playlist.username;
                    playlistData.password = state.playlist.password;
                    playlistData.epgUrl = state.playlist.epgUrl;
                    playlistData.isActive = state.playlist.isActive;
                    // A null date is sent as 0, which mode 1 turns back into new Date(0).
                    playlistData.lastUpdatedAt = state.playlist.lastUpdateDate != null ? state.playlist.lastUpdateDate.getTime() : 0L;
                    for (MovieFavoriteEntity movie : (List<MovieFavoriteEntity>) state.movieFavorites) {
                        PlaylistRecord favorite = new PlaylistRecord();
                        favorite.contentId = String.valueOf(movie.movieId);
                        favorite.contentType = "MOVIE";
                        // A null addedDate is sent as 0, which mode 1 turns back into a null
                        // addedDate, so missing dates survive a push and pull.
                        favorite.addedAt = movie.addedDate != null ? movie.addedDate.getTime() : 0L;
                        playlistData.favorites.add(favorite);
                    }
                    for (SerieFavoriteEntity serie : (List<SerieFavoriteEntity>) state.serieFavorites) {
                        PlaylistRecord favorite = new PlaylistRecord();
                        favorite.contentId = String.valueOf(serie.serieId);
                        favorite.contentType = "SERIE";
                        favorite.addedAt = serie.addedDate != null ? serie.addedDate.getTime() : 0L;
                        playlistData.favorites.add(favorite);
                    }
                    // Channel favorites are stored as ids only: they are sent with addedAt 0 and
                    // without a displayOrder from this loop.
                    for (Integer channelId : (List<Integer>) state.channelFavorites) {
                        PlaylistRecord favorite = new PlaylistRecord();
                        favorite.contentId = String.valueOf(channelId);
                        favorite.contentType = "LIVE";
                        favorite.addedAt = 0L;
                        playlistData.favorites.add(favorite);
                    }
                    for (WatchHistoryEntity h : (List<WatchHistoryEntity>) state.history) {
                        SyncStatus history = new SyncStatus();
                        // Null ids and types become "" and a null watch time becomes 0, which mode
                        // 1 replaces with the current time on pull.
                        history.contentId = h.contentId == null ? "" : h.contentId;
                        history.contentType = h.contentType == null ? "" : h.contentType;
                        history.watchedAt = h.watchedAt != null ? h.watchedAt.getTime() : 0L;
                        history.durationWatched = h.durationWatched;
                        history.totalDuration = h.totalDuration;
                        history.finished = h.isFinished;
                        playlistData.history.add(history);
                    }
                    playlistPayload.add(playlistData);
                    java.lang.StringBuilder localPlaylistId = new java.lang.StringBuilder();
                    localPlaylistId.append("build() playlistId=");
                    localPlaylistId.append(state.playlist.playlistId);
                    localPlaylistId.append(" favorites=");
                    localPlaylistId.append(playlistData.favorites.size());
                    localPlaylistId.append(" history=");
                    localPlaylistId.append(playlistData.history.size());
                    localPlaylistId.append(" remoteUuid=");
                    DebugLog.appendAndLog(localPlaylistId, playlistData.remotePlaylistUuid, "PlaylistSyncPayload");
                }
                Log.d("PlaylistSyncRemoteRepo", "pushPlaylists() payload playlists=" + playlistPayload.size());
                // The request is {sessionId, payload: {playlists: [...]}}, and each playlist map
                // carries nested "favorites" and "history" lists of maps.
                HashMap request = new HashMap();
                request.put("sessionId", sessionId);
                HashMap payload = new HashMap();
                ArrayList playlistsMap = new ArrayList();
                Iterator it3 = playlistPayload.iterator();
                while (it3.hasNext()) {
                    PlaylistPayload playlist = (PlaylistPayload) it3.next();
                    HashMap mapped = new HashMap();
                    mapped.put("localPlaylistId", playlist.localPlaylistId);
                    mapped.put("remotePlaylistUuid", playlist.remotePlaylistUuid);
                    mapped.put("name", playlist.name);
                    mapped.put("type", playlist.type);
                    mapped.put("serverUrl", playlist.serverUrl);
                    mapped.put("username", playlist.username);
                    mapped.put("password", playlist.password);
                    mapped.put("epgUrl", playlist.epgUrl);
                    mapped.put("isActive", playlist.isActive);
                    mapped.put("lastUpdatedAt", playlist.lastUpdatedAt);
                    ArrayList favoritesMap = new ArrayList();
                    for (PlaylistRecord fav : (ArrayList<PlaylistRecord>) playlist.favorites) {
                        HashMap pm = new HashMap();
                        pm.put("contentId", fav.contentId);
                        pm.put("contentType", fav.contentType);
                        pm.put("addedAt", fav.addedAt);
                        // displayOrder is copied as it stands and may be null, which mode 1 reads
                        // back as null.
                        pm.put("displayOrder", fav.displayOrder);
                        favoritesMap.add(pm);
                    }
                    mapped.put("favorites", favoritesMap);
                    ArrayList historyMap = new ArrayList();
                    for (SyncStatus history : (ArrayList<SyncStatus>) playlist.history) {
                        HashMap pm = new HashMap();
                        pm.put("contentId", history.contentId);
                        pm.put("contentType", history.contentType);
                        pm.put("watchedAt", history.watchedAt);
                        pm.put("durationWatched", history.durationWatched);
                        pm.put("totalDuration", history.totalDuration);
                        pm.put("finished", history.finished);
                        historyMap.add(pm);
                    }
                    mapped.put("history", historyMap);
                    playlistsMap.add(mapped);
                }
                payload.put("playlists", playlistsMap);
                request.put("payload", payload);
                // The Task is returned without waiting for it; its result is handed to a
                // PlaylistSyncStep built with the same remote repo, user id and the value 1.
                return ((FirebaseFunctions) remoteRepo.b).getHttpsCallable("pushPlaylists").call(request).continueWithTask(new PlaylistSyncStep(remoteRepo, this.userId, 1));
            }
        }
    }
}
