/*
 * Takes chunks of series JSON items from a list loader and turns each one into entries in the
 * shared batch through the host task. The batch is flushed whenever it reaches the activity's
 * batch size, and progress is then reported under "series". The batch, pending list and both
 * counters come from the caller, so the caller sees every change. Nothing runs once the host's
 * cancelled flag is set.
 */
package app.onboarding;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import api.ListCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class ChunkLoadCallback implements ListCallback {


    private final int limit;
    private final ArrayList batch;
    private final HashMap categoryMap;
    private final ArrayList pending;


    private final LoadM3UTask host;


    private final AtomicInteger errorCount;
    private final AtomicInteger loadedCount;


    public ChunkLoadCallback(LoadM3UTask host, HashMap categoryMap, ArrayList batch, ArrayList pending, AtomicInteger errorCount, AtomicInteger loadedCount, int limit) {
        this.host = host;
        this.categoryMap = categoryMap;
        this.batch = batch;
        this.pending = pending;
        this.errorCount = errorCount;
        this.loadedCount = loadedCount;
        this.limit = limit;
    }


    @Override
    public void onListResult(ArrayList items, int currentProgress, int total) {
        LoadM3UTask myHost = this.host;
        HashMap catMap = this.categoryMap;
        ArrayList currentBatch = this.batch;
        ArrayList currentPending = this.pending;
        AtomicInteger errors = this.errorCount;
        AtomicInteger loaded = this.loadedCount;
        int maxItems = this.limit;

        if (!myHost.cancelled) {
            // Treats total as the running count including this chunk, so the first item's absolute
            // index is total minus chunk size; e.g. total 300 with 100 items gives indices 200 to
            // 299, and Math.max keeps it at 0 if the chunk is larger than total.
            int baseIndex = Math.max(0, total - items.size());

            for (int i = 0; i < items.size(); i++) {
                // A false result from parseSerieItem only bumps the shared error counter; the loop
                // carries on and the batch-size check below still runs.
                if (!myHost.parseSerieItem((JSONObject) items.get(i), catMap, baseIndex + i, currentBatch, currentPending)) {
                    errors.incrementAndGet();
                }
                // Checking inside the loop keeps the batch from growing much past batchSize within
                // one large chunk.
                if (currentBatch.size() >= myHost.activity.batchSize) {
                    myHost.flushSeriesBatch(currentBatch, currentPending);
                }
            }

            loaded.set(total);
            // With a positive limit, the progress denominator is the larger of limit and total, so
            // the count never exceeds it; e.g. limit 500 and total 620 gives 620, and a limit of 0
            // gives total.
            int effectiveLimit = maxItems > 0 ? Math.max(maxItems, total) : total;

            AppIntroActivity.updateProgress(myHost.activity, "series", total, effectiveLimit, false);
        }
    }
}
