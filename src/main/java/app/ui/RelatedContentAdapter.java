/*
 * Adapter for a row of related films and episodes in the player screen. Each entry shows a title,
 * a poster loaded with Glide, and an indicator on the entry that matches the current item.
 * updateData replaces the list, stores the series poster URL used for every episode, and finds the
 * matching index by class and id before a full refresh. onCreateViewHolder inflates the row and
 * finds its views, and onBindViewHolder fills them and attaches click and focus listeners. The
 * activity and items fields are not set here, so they must be assigned before use.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import logging.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RelatedContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public VideoPlayerActivity activity;
    /**
     * The item passed to updateData; here it is only used to compute selectedIndex.
     */
    public Object currentItem;
    public ArrayList items;
    /**
     * Position of the current item in items, or -1 when nothing matches.
     */
    public int selectedIndex;
    /**
     * Series poster shown on every episode row; film rows use their own logoUrl instead.
     */
    public String posterUrl;
    public VideoPlayerActivity playerActivity;

    public final void updateData(List newItems, Object currentItem, String posterUrl) {
        // Throws NullPointerException for a null newItems before any state is touched.
        DebugLog.appendAndLog(new StringBuilder("[RelatedContentAdapter] updateData appel\u00e9e. Nouveaux items: ").append(newItems.size()).append(", Item actuel: ").append(currentItem).append(", Poster URL: "),posterUrl, "RelatedContentAdapter");
        this.items.clear();
        // Reset before the search, so a list without the current item shows no indicator.
        this.selectedIndex = -1; 
        this.posterUrl = posterUrl; 
        this.items.addAll(newItems);
        this.currentItem = currentItem;

        if (currentItem != null) {
            for (int i = 0; i < this.items.size(); i++) {
                Object item = this.items.get(i);
                boolean itemsAreSame = false;

                // Comparaison par classe puis par identifiant
                if (item != null && currentItem != null && item.getClass() == currentItem.getClass()) {
                    // Classes must already be equal, so a film never matches an episode. Film ids
                    // are compared with ==, and episode ids with Objects.equals, so two null
                    // episode ids count as a match.
                    if (item instanceof FilmEntity && ((FilmEntity) item).id == ((FilmEntity) currentItem).id) {
                        itemsAreSame = true;
                    } else if (item instanceof EpisodeEntity && java.util.Objects.equals(((EpisodeEntity) item).id, ((EpisodeEntity) currentItem).id)) {
                        itemsAreSame = true;
                    }
                }

                if (itemsAreSame) {
                    selectedIndex = i;
                    // The first match wins, so later duplicates get no indicator.
                    break;
                }
            }
        }
        // Full refresh, because both the list and the selection can change.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        int count = items.size();
        DebugLog.logWithValue(count, "[RelatedContentAdapter] getItemCount: ", "RelatedContentAdapter");
        return count;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RelatedItemViewHolder viewHolder = (RelatedItemViewHolder) holder;
        DebugLog.logWithValue(position, "[RelatedContentAdapter] onBindViewHolder pour position: ", "RelatedContentAdapter");
        Object item = items.get(position);
        // Items that are neither a film nor an episode keep this unknown-title string and get no
        // poster.
        String title = activity.getString(R.string.text_titre_inconnu);
        String currentPosterUrl = null;

        if (item instanceof FilmEntity) {
            title = ((FilmEntity) item).nom;
            currentPosterUrl = ((FilmEntity) item).logoUrl;
        } else if (item instanceof EpisodeEntity) {
            // Example: season 1, episode 5, title 'Pilot' gives 'S01E05: Pilot'; numbers above 99
            // simply take more digits.
            title = String.format(Locale.getDefault(), "S%02dE%02d: %s",
                    ((EpisodeEntity) item).season, ((EpisodeEntity) item).episodeNum, ((EpisodeEntity) item).getTitle()); 
            currentPosterUrl = this.posterUrl; 
            Log.d("RelatedContentAdapter", "[RelatedContentAdapter] Utilisation URL poster s\u00e9rie pour \u00e9pisode: " + currentPosterUrl);
        }

        viewHolder.title.setText(title);
        ImageView imageView = viewHolder.poster;

        // A null or empty URL skips Glide and shows the grey colour directly.
        if (currentPosterUrl != null && !currentPosterUrl.isEmpty()) {
            RequestBuilder request = Glide.with(imageView.getContext())
                    .load(currentPosterUrl);
            DrawableTransitionOptions options = new DrawableTransitionOptions();
            // A 300 ms cross-fade from the grey placeholder to the loaded image; the same grey is
            // shown if loading fails.
            options.crossFade(300);

            ((RequestBuilder) ((RequestBuilder) request.transition(options)
                    .placeholder(new ColorDrawable(ContextCompat.getColor(imageView.getContext(), android.R.color.darker_gray))))
                    .error(new ColorDrawable(ContextCompat.getColor(imageView.getContext(), android.R.color.darker_gray))))
                    .into(imageView);
        } else {
            ColorDrawable placeholder = new ColorDrawable(ContextCompat.getColor(imageView.getContext(), android.R.color.darker_gray));
            imageView.setImageDrawable(placeholder);
        }

        // Visibility is set in both branches because a recycled row can still carry the indicator
        // from an earlier position.
        if (position == selectedIndex) {
            viewHolder.indicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.indicator.setVisibility(View.GONE);
        }

        viewHolder.itemView.setBackgroundResource(R.drawable.related_item_background_selector);
        // Listeners are created again on every bind, so each one captures the item at this
        // position.
        viewHolder.itemView.setOnClickListener(new ActionClickListener3(this, item, 2));
        viewHolder.itemView.setOnFocusChangeListener(new FocusAnimationListener(7));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the activity as context and attachToRoot false, since RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(RelatedContentAdapter.this.activity).inflate(R.layout.related_item_layout, parent, false);
        RelatedItemViewHolder viewHolder = new RelatedItemViewHolder(view);
        viewHolder.poster = view.findViewById(R.id.relatedItemPoster);
        viewHolder.title = view.findViewById(R.id.relatedItemTitle);
        viewHolder.indicator = view.findViewById(R.id.currentItemIndicator);
        return viewHolder;
    }
}
