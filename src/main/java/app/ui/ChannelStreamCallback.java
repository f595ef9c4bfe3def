/*
 * Turns each chunk of a streamed Xtream list into database work during an update, choosing the
 * path by kind. Every collection and one-element int array comes from the caller and is changed in
 * place, so pending rows, group lookups, seen ids and the added, updated, unchanged and processed
 * counts carry over from chunk to chunk and stay readable by the caller afterwards. Film and
 * series chunks go wholly to UpdateService. Live channels are hashed, grouped and queued here, and
 * the queue is written whenever it reaches batchSize. A stop is signalled by throwing
 * CancellationException out of the callback.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CancellationException;

import api.ListCallback;
import app.iptv.util.IptvUtils;
import app.update.DbSaveTask;

/**
 * Receives the chunks of a streamed Xtream list during UpdateService's manual update. Kind 2 (the
 * 16-argument form) sorts live channels by their hash into new, changed and unchanged, in their
 * category's group, and saves them by lots of batchSize; kind 1 hands film chunks and kind 0 series
 * chunks to UpdateService.processFilmEntries / processSeriesEntries. A stopped update ends the
 * stream.
 */
public final class ChannelStreamCallback implements ListCallback {
    public final UpdateService service;
    public final HashMap<String, String> categoryNames;
    /**
     * Stored hash per stream id from earlier updates; a channel with no entry here goes to
     * toInsert.
     */
    public final Map<Integer, String> existingHashes;
    public final HashMap<String, GroupEntity> groups;
    /**
     * Keys already looked up in this run; groups holds only those whose lookup returned a saved
     * group with a positive id.
     */
    public final HashSet<String> groupKeys;
    public final HashSet<Integer> seenIds;
    /**
     * Raw lists: ChaineTVEntity for kind 2, FilmEntity or SerieEntity for kinds 1 and 0, as the
     * casts below expect.
     */
    public final ArrayList toInsert;
    public final ArrayList toUpdate;
    public final ArrayList<ContentHashEntity> hashes;
    /**
     * One-element arrays used as counters shared with the caller; index 0 is the only slot touched
     * here.
     */
    public final int[] added;
    public final int[] updated;
    public final int[] unchanged;
    public final int[] processed;
    public final int batchSize;
    public final ContentHashDao hashDao;
    public final int kind;

    /** Live channels (kind 2). */
    public ChannelStreamCallback(UpdateService service, HashMap<String, String> categoryNames, HashSet<String> groupKeys,
                                 HashMap<String, GroupEntity> groups, HashSet<Integer> seenIds, int[] processed,
                                 Map<Integer, String> existingHashes, ArrayList<ChaineTVEntity> toInsert, int[] added,
                                 ArrayList<ChaineTVEntity> toUpdate, int[] updated, ArrayList<ContentHashEntity> hashes,
                                 int[] unchanged, int batchSize, ContentHashDao hashDao, UpdateService owner) {
        this(service, categoryNames, existingHashes, groups, groupKeys, seenIds, toInsert, toUpdate, hashes, added,
                updated, unchanged, processed, batchSize, hashDao, owner, 2);
    }

    /** Films (kind 1) or series (kind 0). */
    public ChannelStreamCallback(UpdateService service, HashMap<String, String> categoryNames, Map<Integer, String> existingHashes,
                                 HashMap<String, GroupEntity> groups, HashSet<String> groupKeys, HashSet<Integer> seenIds,
                                 ArrayList toInsert, ArrayList toUpdate, ArrayList<ContentHashEntity> hashes, int[] added,
                                 int[] updated, int[] unchanged, int[] processed, int batchSize, ContentHashDao hashDao,
                                 UpdateService owner, int kind) {
        this.service = service;
        this.categoryNames = categoryNames;
        this.existingHashes = existingHashes;
        this.groups = groups;
        this.groupKeys = groupKeys;
        this.seenIds = seenIds;
        this.toInsert = toInsert;
        this.toUpdate = toUpdate;
        this.hashes = hashes;
        this.added = added;
        this.updated = updated;
        this.unchanged = unchanged;
        this.processed = processed;
        this.batchSize = batchSize;
        this.hashDao = hashDao;
        this.kind = kind;
    }

    @Override
    public void onListResult(ArrayList items, int statusCode, int totalItems) {
        boolean goOn;
        if (kind == 1) {
            // The film path returns whether to go on, and that answer stands in for the stop check
            // the channel path makes below.
            goOn = service.processFilmEntries(items, categoryNames, existingHashes, groups, groupKeys, seenIds,
                    (ArrayList<FilmEntity>) toInsert, (ArrayList<FilmEntity>) toUpdate, hashes, added, updated, unchanged,
                    processed, -1, batchSize, service.database, hashDao, service, service.playlistId, service.userId);
        } else if (kind == 0) {
            goOn = service.processSeriesEntries(items, categoryNames, existingHashes, groups, groupKeys, seenIds,
                    (ArrayList<SerieEntity>) toInsert, (ArrayList<SerieEntity>) toUpdate, hashes, added, updated, unchanged,
                    processed, -1, batchSize, service.database, hashDao, service, service.playlistId, service.userId);
        } else {
            // Each item is cast to JSONObject, so the channel path needs the stream to deliver raw
            // JSON objects.
            for (Object item : items) {
                onChannel((JSONObject) item);
            }
            // Checked again after the whole chunk, so a stop requested after the last item's own
            // check still ends the stream.
            goOn = service.shouldContinueUpdate();
        }
        // Throwing is how the callback ends the stream; rows not yet flushed stay in the lists.
        if (!goOn) {
            throw new CancellationException("Update stopped");
        }
    }

    private void onChannel(JSONObject item) {
        // Checked before every channel, so a stop takes effect mid-chunk rather than at its end.
        if (!service.shouldContinueUpdate()) {
            throw new CancellationException("Channel update stopped");
        }
        // Entries without stream_id are dropped before they are counted or marked seen.
        int streamId = item.optInt("stream_id", -1);
        if (streamId == -1) return;
        // Marked seen and counted even when unchanged, so seenIds ends up holding every valid id
        // in the stream.
        seenIds.add(streamId);
        processed[0]++;
        String hash = IptvUtils.computeChannelHash(item);
        String existingHash = existingHashes.get(streamId);
        // Same hash as stored means nothing to write; only the unchanged count moves.
        if (!IptvUtils.differs(existingHash, hash)) {
            unchanged[0]++;
            return;
        }
        long playlistId = service.playlistId;
        long userId = service.userId;
        String categoryId = item.optString("category_id", "");
        String categoryName = categoryNames.getOrDefault(categoryId, "Autres");
        // Example: playlist 3 and category "12" named "Sport" give "3_12_Sport_LIVE"; a channel
        // with no category gets categoryId "" and, unless "" is in the map, "3__Autres_LIVE".
        String groupKey = playlistId + "_" + categoryId + "_" + categoryName + "_LIVE";
        // add returns true only the first time, so each key is looked up at most once per run; a
        // failed or empty lookup is not retried, and later channels with that key get no group id.
        if (groupKeys.add(groupKey)) {
            try {
                GroupEntity group = service.database.getGroupDao().findOrCreateGroup(playlistId, categoryId, categoryName, "LIVE", userId);
                if (group != null && group.id > 0) groups.put(groupKey, group);
            } catch (Exception e) {
                Log.e("UpdateService", "[Chaînes] Exception lors de la gestion du groupe: " + groupKey, e);
            }
        }
        GroupEntity group = groups.get(groupKey);
        // processed[0], already incremented, passes the running count including this channel.
        ChaineTVEntity channel = service.buildChannelEntity(item, userId, playlistId, group != null ? group.id : null, processed[0]);
        // No stored hash means a new row; a different stored hash means an update of the existing
        // one.
        if (existingHash == null) {
            toInsert.add(channel);
            added[0]++;
        } else {
            toUpdate.add(channel);
            updated[0]++;
        }
        ContentHashEntity hashEntity = new ContentHashEntity();
        hashEntity.contentType = "channel";
        hashEntity.contentId = streamId;
        hashEntity.userId = userId;
        hashEntity.playlistId = playlistId;
        hashEntity.hash = hash;
        hashEntity.lastChecked = System.currentTimeMillis();
        hashes.add(hashEntity);
        // Inserts and updates count together: with batchSize 500, 300 inserts plus 200 updates
        // write one lot of 500 in one transaction.
        if (toInsert.size() + toUpdate.size() >= batchSize) {
            try {
                service.database.runInTransaction(new DbSaveTask(toInsert, service.database, toUpdate, hashes, hashDao, 3));
            } catch (Exception e) {
                Log.e("UpdateService", "[Chaînes] Erreur lors de la sauvegarde du lot", e);
            }
            // The lists are cleared whether the save succeeded or threw, so the next lot always
            // starts empty.
            toInsert.clear();
            toUpdate.clear();
            hashes.clear();
        }
    }
}
