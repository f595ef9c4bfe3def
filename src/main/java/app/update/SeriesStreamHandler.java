/*
 * Adapts each chunk of the streamed get_series list to one ContentImporter.processSeries call. All
 * of the caller's shared state is passed through unchanged, along with the importer's database,
 * playlistId and userId. A false result from that call is turned into a CancellationException,
 * which ends the stream from inside the callback.
 */
package app.update;

import com.albevo.wave_iptv.SerieEntity;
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
import app.tasks.ProgressCallback;

/**
 * Hands each series that get_series streams to ContentImporter.processSeries, which sorts it
 * (new, changed or unchanged by its hash) and saves the pending series by lots of batchSize.
 * A stopped update ends the stream.
 */
public final class SeriesStreamHandler implements ListCallback {
    /**
     * The maps, sets, pending lists and one-element counter arrays are held by reference and
     * handed unchanged to every processSeries call. Seen ids, looked-up groups, pending lots and
     * counts therefore accumulate across chunks, and the caller reads them once the stream is
     * done.
     */
    public final ContentImporter importer;
    public final ProgressCallback progress;
    public final HashMap<String, String> categoryNames;
    public final Map<Integer, String> existingHashes;
    public final HashMap<String, GroupEntity> groups;
    public final HashSet<String> groupKeys;
    public final HashSet<Integer> seenIds;
    public final ArrayList<SerieEntity> toInsert;
    public final ArrayList<SerieEntity> toUpdate;
    public final ArrayList<ContentHashEntity> hashes;
    public final int[] added;
    public final int[] updated;
    public final int[] unchanged;
    public final int[] processed;
    public final int batchSize;
    public final ContentHashDao hashDao;
    public final int kind;

    public SeriesStreamHandler(ContentImporter importer, ProgressCallback progress, HashMap<String, String> categoryNames,
                               Map<Integer, String> existingHashes, HashMap<String, GroupEntity> groups, HashSet<String> groupKeys,
                               HashSet<Integer> seenIds, ArrayList<SerieEntity> toInsert, ArrayList<SerieEntity> toUpdate,
                               ArrayList<ContentHashEntity> hashes, int[] added, int[] updated, int[] unchanged, int[] processed,
                               int batchSize, ContentHashDao hashDao, int kind) {
        this.importer = importer;
        this.progress = progress;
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
        // The raw list is copied into a typed list for processSeries. The copy is unchecked, so
        // its elements are taken to be JSONObjects.
        ArrayList<JSONObject> chunk = new ArrayList<JSONObject>(items);
        // The database, playlistId and userId are read from the importer on each call rather than
        // kept in this handler.
        if (!importer.processSeries(chunk, categoryNames, existingHashes, groups, groupKeys, seenIds, toInsert, toUpdate, hashes,
                added, updated, unchanged, processed, 0, batchSize, importer.database, hashDao, progress,
                importer.playlistId, importer.userId)) {
            // A false return is treated as a stop. Throwing here is the only way to stop the
            // stream early, and the caller gets it as a CancellationException.
            throw new CancellationException("Series update stopped");
        }
    }
}
