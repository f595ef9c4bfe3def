/*
 * Sorts each live-channel JSON object of a streamed list by comparing the hash computed from it
 * with the hash stored for its stream_id. The object then becomes a pending insert, a pending
 * update, or only a count. Every collection and one-element counter array comes from the caller
 * and is kept by reference, so pending lots, seen ids, group lookups and counts carry over from
 * chunk to chunk. Any lot still smaller than batchSize stays in toInsert, toUpdate and hashes when
 * the stream ends. A stop is raised as a CancellationException from inside the callback.
 */
package app.update;

import android.util.Log;

import com.albevo.wave_iptv.ChaineTVEntity;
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
import app.tasks.ProgressCallback;

/**
 * Sorts each channel that get_live_streams streams (by chunks) by its hash: unchanged, new (to insert) or
 * changed (to update), in its category's group (created once per category), and saves the
 * pending channels with their hashes by lots of batchSize. A stopped update ends the stream.
 */
public final class ChannelStreamHandler implements ListCallback {
    public final ContentImporter importer;
    public final ProgressCallback callback;
    public final HashMap<String, String> categoryNames;
    public final HashSet<String> triedGroupKeys;
    public final HashMap<String, GroupEntity> groups;
    public final HashSet<Integer> seenIds;
    /**
     * Each one-element array is a counter shared with the caller: only index 0 is used, and it is
     * changed in place so the caller sees the totals.
     */
    public final int[] processed;
    public final Map<Integer, String> existingHashes;
    public final ArrayList<ChaineTVEntity> toInsert;
    public final int[] added;
    public final ArrayList<ChaineTVEntity> toUpdate;
    public final int[] updated;
    public final ArrayList<ContentHashEntity> hashes;
    public final int[] unchanged;
    public final int batchSize;
    public final ContentHashDao hashDao;

    public ChannelStreamHandler(ContentImporter importer, ProgressCallback callback, HashMap<String, String> categoryNames,
                                HashSet<String> triedGroupKeys, HashMap<String, GroupEntity> groups, HashSet<Integer> seenIds,
                                int[] processed, Map<Integer, String> existingHashes, ArrayList<ChaineTVEntity> toInsert, int[] added,
                                ArrayList<ChaineTVEntity> toUpdate, int[] updated, ArrayList<ContentHashEntity> hashes, int[] unchanged,
                                int batchSize, ContentHashDao hashDao) {
        this.importer = importer;
        this.callback = callback;
        this.categoryNames = categoryNames;
        this.triedGroupKeys = triedGroupKeys;
        this.groups = groups;
        this.seenIds = seenIds;
        this.processed = processed;
        this.existingHashes = existingHashes;
        this.toInsert = toInsert;
        this.added = added;
        this.toUpdate = toUpdate;
        this.updated = updated;
        this.hashes = hashes;
        this.unchanged = unchanged;
        this.batchSize = batchSize;
        this.hashDao = hashDao;
    }

    @Override
    public void onListResult(ArrayList items, int statusCode, int totalItems) {
        // Every item is cast to JSONObject, so a list holding anything else fails with a
        // ClassCastException.
        for (Object item : items) {
            onChannel((JSONObject) item);
        }
    }

    private void onChannel(JSONObject item) {
        // The check runs for each channel, so a stop takes effect in the middle of a chunk, and
        // the exception unwinds out of onListResult.
        if (!callback.isActive()) {
            throw new CancellationException("Channel update stopped");
        }
        int streamId = item.optInt("stream_id", -1);
        // An entry without stream_id gets the default -1 and is skipped: it is not counted as
        // processed and not marked as seen.
        if (streamId == -1) return;
        // The id is recorded before the hash test, so unchanged channels are marked as seen too.
        seenIds.add(streamId);
        processed[0]++;
        String hash = IptvUtils.computeChannelHash(item);
        String existingHash = existingHashes.get(streamId);
        // Only a channel whose hash differs from the stored one goes on; the rest add one to
        // unchanged and stop here.
        if (!IptvUtils.differs(existingHash, hash)) {
            unchanged[0]++;
            return;
        }
        String categoryId = ContentImporter.getCategoryId(item);
        // A missing category id becomes "", which keeps the text "null" out of the group key and
        // the lookup.
        if (categoryId == null) categoryId = "";
        String categoryName = categoryNames.getOrDefault(categoryId, "Autres");
        // For example, playlist 3 with category "12" named "Sport" gives "3_12_Sport_LIVE"; an id
        // with no known name falls back to "Autres".
        String groupKey = importer.playlistId + "_" + categoryId + "_" + categoryName + "_LIVE";
        // The add returns true only on the first sight of a key. The database is asked once per
        // key per run, even when that call threw or returned no usable group; later channels of
        // that category then get a null group id.
        if (triedGroupKeys.add(groupKey)) {
            try {
                GroupEntity group = importer.database.getGroupDao().findOrCreateGroup(importer.playlistId, categoryId, categoryName, "LIVE", importer.userId);
                if (group != null && group.id > 0) groups.put(groupKey, group);
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Chaînes] Exception lors de la gestion du groupe: " + groupKey, e);
            }
        }
        GroupEntity group = groups.get(groupKey);
        ChaineTVEntity channel = importer.buildChannel(item, categoryNames, importer.playlistId, importer.userId, group != null ? group.id : null);
        // No stored hash means a new channel; a stored but different hash means an update.
        if (existingHash == null) {
            toInsert.add(channel);
            added[0]++;
        } else {
            toUpdate.add(channel);
            updated[0]++;
        }
        // The hash record is queued next to its channel so that both go into the same saved lot.
        ContentHashEntity hashEntity = new ContentHashEntity();
        hashEntity.contentType = "channel";
        hashEntity.contentId = streamId;
        hashEntity.userId = importer.userId;
        hashEntity.playlistId = importer.playlistId;
        hashEntity.hash = hash;
        hashEntity.lastChecked = System.currentTimeMillis();
        hashes.add(hashEntity);
        // A save is triggered by the combined size of the two lists. With batchSize 500, for
        // example, 300 inserts plus 200 updates trigger it.
        if (toInsert.size() + toUpdate.size() >= batchSize) {
            try {
                importer.database.runInTransaction(new DbSaveTask(toInsert, importer.database, toUpdate, hashes, hashDao, 1));
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors de la sauvegarde du lot", e);
                // After a failed save, the lot's entries are taken back out of added and updated,
                // so those counters reflect only lots whose save did not throw.
                added[0] -= toInsert.size();
                updated[0] -= toUpdate.size();
            }
            // The lists are cleared whether the save succeeded or failed, so a failed lot is
            // dropped rather than retried, and the next lot starts empty.
            toInsert.clear();
            toUpdate.clear();
            hashes.clear();
        }
    }
}
