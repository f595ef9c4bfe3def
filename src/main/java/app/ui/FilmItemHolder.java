/*
 * Backs the films grid with one mixed list of FilmEntity and SerieEntity items. The list is
 * replaced or appended under listLock and followed by the matching RecyclerView change
 * notification. Each bound card shows the item's title and poster, forwards clicks to
 * itemClickListener and focus changes to itemFocusListener, and remembers the last focused card
 * until dismissActions clears it.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.bumptech.glide.Glide;
import com.myapp.wave.R;

import java.util.ArrayList;
import java.util.List;

/** The films screen's grid adapter: film and series cards; a click goes to the item listener. */
public class FilmItemHolder extends RecyclerView.Adapter<FilmItemHolder.CardHolder> {

    /** Receives the clicked film or series. */
    public interface ItemClickListener {
        void onItemClicked(Object item);
    }

    public final Context context;
    public final Object actionListener;
    public final ArrayList<Object> mediaList = new ArrayList<>();
    /**
     * Guards the changes to mediaList made by setItems and appendItems and the scan in
     * findPosition.
     */
    public final Object listLock = new Object();
    public final Object eventLock = new Object();
    public final java.util.HashSet<String> recentEvents = new java.util.HashSet<>();
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Read at click time rather than at bind time, so a listener set after binding still receives
     * clicks.
     */
    public ItemClickListener itemClickListener;
    public View.OnFocusChangeListener itemFocusListener;
    /**
     * Set by the card focus listener and cleared only by dismissActions.
     */
    public View lastFocusedView;

    public FilmItemHolder(Context context, Object actionListener) {
        this.context = context;
        this.actionListener = actionListener;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.itemFocusListener = listener;
    }

    /**
     * Replaces the whole list and redraws every card. The notify call must run on the main thread,
     * as RecyclerView requires.
     */
    public void setItems(List<?> items) {
        synchronized (listLock) {
            mediaList.clear();
            mediaList.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void appendItems(List<?> items) {
        int start;
        synchronized (listLock) {
            // The old size is read inside the lock before adding, so the inserted range is exact:
            // 20 items plus 10 appended gives notifyItemRangeInserted(20, 10).
            start = mediaList.size();
            mediaList.addAll(items);
        }
        notifyItemRangeInserted(start, items.size());
    }

    public void clear() {
        // Clearing is a replacement with an empty list, so it also redraws the whole grid.
        setItems(new ArrayList<>());
    }

    /** Position of the film or series with this id, or -1. */
    public int findPosition(long id, boolean isSerie) {
        // Linear scan that returns the first match. Series are matched on seriesId and films on
        // id, and the isSerie flag keeps a film and a series with the same number from matching
        // each other.
        synchronized (listLock) {
            for (int i = 0; i < mediaList.size(); i++) {
                Object o = mediaList.get(i);
                if (isSerie && o instanceof SerieEntity && ((SerieEntity) o).seriesId == id) return i;
                if (!isSerie && o instanceof FilmEntity && ((FilmEntity) o).id == id) return i;
            }
        }
        return -1;
    }

    /** The actions shown over a card are closed (none are kept open on this grid). */
    public void dismissActions() {
        lastFocusedView = null;
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_film_card, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        Object item = mediaList.get(position);
        String title;
        String poster;
        // Any item that is not a FilmEntity is cast to SerieEntity, so the list must hold only
        // these two types.
        if (item instanceof FilmEntity) {
            title = ((FilmEntity) item).nom;
            poster = ((FilmEntity) item).logoUrl;
        } else {
            title = ((SerieEntity) item).title;
            poster = ((SerieEntity) item).posterUrl;
        }
        holder.titleView.setText(title);
        // The default image shows while the poster loads and also when the load fails.
        Glide.with(holder.posterView).load(poster).placeholder(R.drawable.default_image).error(R.drawable.default_image).into(holder.posterView);
        // The click listener captures the item bound at this position, so a later rebind installs
        // a fresh listener.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onItemClicked(item);
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Only gaining focus is recorded; losing focus leaves lastFocusedView unchanged, and
            // both events are passed to the outer listener.
            if (hasFocus) lastFocusedView = v;
            if (itemFocusListener != null) itemFocusListener.onFocusChange(v, hasFocus);
        });
    }

    public static class CardHolder extends RecyclerView.ViewHolder {
        public final ImageView posterView;
        public final TextView titleView;

        public CardHolder(View itemView) {
            super(itemView);
            posterView = itemView.findViewById(R.id.film_card_poster);
            titleView = itemView.findViewById(R.id.film_card_title);
        }
    }
}
