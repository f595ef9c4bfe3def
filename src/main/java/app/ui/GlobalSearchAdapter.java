package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.myapp.wave.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Results grid of the global search: one card per result (type 0) and, while a further page
 * loads, a footer that spans the row (type 2). The footer's last bind asks for the next page.
 */
public final class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Opens a result. */
    public interface OnItemClickListener {
        void onItemClick(SearchResult result);
    }

    /** A long press on a result; true when handled. */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(SearchResult result);
    }

    /** Asks for the next page of the current search. */
    public interface OnLoadMoreListener {
        void onLoadMore(int nextPage);
    }

    public final GlobalSearchActivity activity;
    /** Every result of the current search, in order. */
    public final List<SearchResult> items = new ArrayList<>();
    /** The results shown (the same as items; kept apart for the row lookups). */
    public final List<SearchResult> visibleItems = new ArrayList<>();
    /** Ids already listed, so a page repeating a result does not show it twice. */
    public final HashSet<String> itemIds = new HashSet<>();
    /** The results of the last page received. */
    public final List<SearchResult> pageItems = new ArrayList<>();
    public int currentPage = 0;
    public boolean hasMore = false;
    public boolean loadingMore = false;
    public boolean loading = false;
    public String query = "";
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;
    public OnLoadMoreListener loadMoreListener;

    public GlobalSearchAdapter(GlobalSearchActivity activity) {
        this.activity = activity;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** The whole list of the current search (the first page, or all pages so far). */
    public void setResults(List<?> results) {
        items.clear();
        visibleItems.clear();
        itemIds.clear();
        pageItems.clear();
        for (Object o : results) {
            SearchResult result = (SearchResult) o;
            if (itemIds.add(result.type + ":" + result.id)) {
                items.add(result);
                visibleItems.add(result);
            }
        }
        loading = false;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void showLoadingFooter(boolean show) {
        loadingMore = show;
        notifyDataSetChanged();
    }

    /** The favourite films, series or channels changed: the cards are bound again. */
    public void showFilmResults(Object favoriteIds) {
        notifyDataSetChanged();
    }

    public void showSeriesResults(Object favoriteIds) {
        notifyDataSetChanged();
    }

    public void showLocalResults(Object favoriteIds) {
        notifyDataSetChanged();
    }

    public void onItemClicked(Object item) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick((SearchResult) item);
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size() + (hasMore && !visibleItems.isEmpty() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < visibleItems.size() ? 0 : 2;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 2) {
            ProgressBar footer = new ProgressBar(parent.getContext());
            return new RecyclerView.ViewHolder(footer) { };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 2) {
            // The footer comes into view: the next page is asked for once.
            if (!loadingMore && loadMoreListener != null) {
                loadingMore = true;
                holder.itemView.post(() -> loadMoreListener.onLoadMore(currentPage + 1));
            }
            return;
        }
        SearchResult result = visibleItems.get(position);
        ((TextView) holder.itemView.findViewById(R.id.searchResultType)).setText(typeLabel(result.type));
        ((TextView) holder.itemView.findViewById(R.id.searchResultTitle)).setText(result.title);
        TextView subtitle = holder.itemView.findViewById(R.id.searchResultSubtitle);
        subtitle.setText(result.subtitle);
        subtitle.setVisibility(result.subtitle == null || result.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> onItemClicked(result));
        holder.itemView.setOnLongClickListener(v -> itemLongClickListener != null && itemLongClickListener.onItemLongClick(result));
    }

    private int typeLabel(String type) {
        switch (String.valueOf(type)) {
            case "film": return R.string.pref_search_filter_movies;
            case "serie": return R.string.pref_search_filter_series;
            case "channel": return R.string.pref_search_filter_channels;
            default: return R.string.pref_search_filter_programs;
        }
    }
}
