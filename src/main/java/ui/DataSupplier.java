package ui;

import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * The series details' background loads, on its executor: kind 0 the seasons and episodes (cache,
 * else get_series_info), kind 1 the profile's progress of this series' episodes, by episode id.
 */
public final class DataSupplier implements Supplier {
    public final SerieDetailsActivity activity;
    public final int kind;

    public DataSupplier(SerieDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public HashMap get() {
        if (kind == 0) return activity.loadEpisodesFromCacheOrApiSync(activity.serieId);
        HashMap<String, EpisodeProgressEntity> progress = new HashMap<>();
        for (Object o : activity.database.getEpisodeProgressDao().getEpisodeProgressList(activity.userId, activity.playlistId, String.valueOf(activity.serieId))) {
            EpisodeProgressEntity p = (EpisodeProgressEntity) o;
            progress.put(p.getEpisodeId(), p);
        }
        return progress;
    }
}
