/*
 * Builds one focusable white text row in code for each episode of the season and labels it with
 * the episode_title_format string, filled with the season, the episode number and the title.
 * Progress is looked up in progressMap by episode id. The list and the map are kept as passed and
 * no change notices are sent here, so the caller refreshes the adapter when they change.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.myapp.wave.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The episodes of the selected season on the series details: "S1 E2 - title", with the watched
 * share when started (bold while in progress, "✓" once watched); a click opens the player on it.
 */
public final class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<EpisodeEntity> episodes;
    public final Map<String, EpisodeProgressEntity> progressMap;
    public SerieDetailsActivity listener;

    public EpisodeAdapter(List<EpisodeEntity> episodes, Map<String, EpisodeProgressEntity> progressMap, SerieDetailsActivity listener) {
        this.episodes = episodes;
        this.progressMap = progressMap;
        this.listener = listener;
    }

    /** A thumbnail is loaded only into a view that is still attached to a window. */
    public static boolean canLoad(ImageView view) {
        return view != null && view.isAttachedToWindow();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setFocusable(true);
        row.setClickable(true);
        row.setPadding(24, 16, 24, 16);
        row.setTextColor(0xFFFFFFFF);
        row.setBackgroundResource(R.drawable.related_item_background_selector);
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EpisodeEntity episode = episodes.get(position);
        TextView row = (TextView) holder.itemView;
        String text = String.format(Locale.getDefault(), row.getContext().getString(R.string.episode_title_format),
                episode.season, episode.episodeNum, episode.getTitle());
        EpisodeProgressEntity progress = progressMap.get(episode.id);
        // Started means some progress but not marked watched, so a watched episode is never bold
        // and shows only the check mark.
        boolean started = progress != null && progress.progress > 0 && !progress.isWatched;
        if (progress != null && progress.isWatched) {
            text += " ✓";
        } else if (started && progress.duration > 0) {
            // The share is an integer percentage, truncated: progress 600 of duration 2400 gives
            // 600*100/2400 = 25, shown as (25%); a zero duration shows no share.
            text += String.format(Locale.getDefault(), " (%d%%)", progress.progress * 100 / progress.duration);
        }
        row.setText(text);
        row.setTypeface(null, started ? Typeface.BOLD : Typeface.NORMAL);
        // A new listener is set on each bind, so a recycled row opens the episode it now shows,
        // not the one it held before.
        row.setOnClickListener(new ClickWrapperListener(this, episode, 9));
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }
}
