package app.onboarding;

import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.ContentHashEntity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import api.SeriesStreamListener;

/** Takes the streamed series one by one into the batch, flushing it when full. */
public final class SeriesStreamCallback implements SeriesStreamListener {
    private final LoadM3UTask task;
    private final HashMap groupMap;
    private final ArrayList<SerieEntity> batch;
    private final ArrayList<ContentHashEntity> hashBatch;
    private final AtomicInteger errorCount;
    private final AtomicInteger itemCount;
    private final int total;

    public SeriesStreamCallback(LoadM3UTask task, HashMap groupMap, ArrayList<SerieEntity> batch, ArrayList<ContentHashEntity> hashBatch,
                                AtomicInteger errorCount, AtomicInteger itemCount, int total) {
        this.task = task;
        this.groupMap = groupMap;
        this.batch = batch;
        this.hashBatch = hashBatch;
        this.errorCount = errorCount;
        this.itemCount = itemCount;
        this.total = total;
    }

    @Override
    public void onSeries(JSONObject series, int position) {
        if (task.cancelled) {
            return;
        }
        itemCount.incrementAndGet();
        if (!task.parseSerieItem(series, groupMap, position, batch, hashBatch)) {
            errorCount.incrementAndGet();
        }
        if (batch.size() >= task.activity.batchSize || position == total - 1) {
            task.flushSeriesBatch(batch, hashBatch);
        }
    }
}
