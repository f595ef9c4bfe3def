/*
 * Builds one text tab per season from the map's keys, sorted ascending, and selects the first
 * season at construction, or -1 when the map is empty. The selected tab is drawn in bold. A tab
 * click updates the selection, rebinds every tab and rebuilds the activity's episode list. That
 * list gets a fresh EpisodeAdapter, with the season's episodes sorted and the current progress
 * map, whenever a season is expanded, the listener is set or the progress changes.
 */
package ui;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.EpisodeAdapter;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.myapp.wave.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The series details' season row (one tab per season, in order); the selected season's episodes,
 * by number, fill the episode list below it.
 */
public final class SeasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final SerieDetailsActivity activity;
    public final Map<Integer, List<EpisodeEntity>> episodesBySeason;
    public final String coverUrl;
    public final ArrayList<Integer> seasons;
    public HashMap<String, EpisodeProgressEntity> progressMap;
    /**
     * Handed to each EpisodeAdapter. It stays null until setOnEpisodeClickListener runs.
     */
    public SerieDetailsActivity listener;
    public RecyclerView recyclerView;
    public int selectedSeason;

    public SeasonAdapter(SerieDetailsActivity activity, Map<Integer, List<EpisodeEntity>> episodesBySeason, String coverUrl,
                         HashMap<String, EpisodeProgressEntity> progressMap) {
        this.activity = activity;
        this.episodesBySeason = episodesBySeason;
        this.coverUrl = coverUrl;
        this.progressMap = progressMap;
        this.seasons = new ArrayList<>(episodesBySeason.keySet());
        Collections.sort(seasons);
        selectedSeason = seasons.isEmpty() ? -1 : seasons.get(0);
    }

    public void setOnEpisodeClickListener(SerieDetailsActivity listener) {
        this.listener = listener;
        // The first episode list is drawn here rather than in the constructor, so its
        // EpisodeAdapter receives the listener just set.
        expandSeason(selectedSeason);
    }

    public void selectSeason(int season) {
        selectedSeason = season;
        notifyDataSetChanged();
    }

    /** Shows the season's episodes in the episode list. */
    public void expandSeason(int season) {
        RecyclerView episodesList = activity.episodesRecycler;
        List<EpisodeEntity> episodes = episodesBySeason.get(season);
        // Nothing happens if the activity has no episode list yet or the season has no entry, for
        // example -1 from an empty map.
        if (episodesList == null || episodes == null) return;
        // Sorting a copy leaves the map's own list in its original order.
        ArrayList<EpisodeEntity> sorted = new ArrayList<>(episodes);
        Collections.sort(sorted, new androidx.media3.datasource.cache.a_2(18));
        // An existing layout manager is kept, so each expand only swaps the adapter.
        if (episodesList.getLayoutManager() == null) episodesList.setLayoutManager(new LinearLayoutManager(activity));
        episodesList.setAdapter(new EpisodeAdapter(sorted, progressMap, listener));
    }

    public void updateProgressMap(HashMap<String, EpisodeProgressEntity> progress) {
        // Copies the argument, so later changes by the caller do not reach this adapter, then
        // redraws the selected season with it.
        progressMap = new HashMap<>(progress);
        expandSeason(selectedSeason);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tab = new TextView(parent.getContext());
        tab.setFocusable(true);
        tab.setClickable(true);
        // Padding is given in raw pixels, not dp.
        tab.setPadding(32, 16, 32, 16);
        tab.setTextColor(0xFFFFFFFF);
        tab.setBackgroundResource(R.drawable.related_item_background_selector);
        return new RecyclerView.ViewHolder(tab) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int season = seasons.get(position);
        TextView tab = (TextView) holder.itemView;
        tab.setText(activity.getString(R.string.serie_season_label, season));
        // Each bind rechecks the selection, which is why selectSeason notifies the whole data set.
        tab.setTypeface(null, season == selectedSeason ? Typeface.BOLD : Typeface.NORMAL);
        tab.setOnClickListener(v -> {
            selectSeason(season);
            expandSeason(season);
        });
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }
}
