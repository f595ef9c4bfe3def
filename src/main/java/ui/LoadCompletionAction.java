package ui;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * On the main thread once both loads are done (kind 7): keeps the seasons and the progress, then
 * builds the season list and the start/resume button from them.
 */
public final class LoadCompletionAction implements Consumer {
    public final SerieDetailsActivity activity;
    public final CompletableFuture episodes;
    public final CompletableFuture progress;
    public final int kind;

    public LoadCompletionAction(SerieDetailsActivity activity, CompletableFuture episodes, CompletableFuture progress, int kind) {
        this.activity = activity;
        this.episodes = episodes;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object unused) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.episodesBySeason = (HashMap<Integer, List<EpisodeEntity>>) episodes.join();
        activity.episodeProgressMap.putAll((HashMap<String, EpisodeProgressEntity>) progress.join());
        activity.setupSeasonAdapter();
        activity.setupStartResumeButton();
    }
}
