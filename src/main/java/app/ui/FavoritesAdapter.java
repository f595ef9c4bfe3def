/*
 * Shows the favourite channels with the progress of their current programme, headed by one
 * clear-all row. submitItems turns ChannelProgramState values into FavoriteItem rows after a
 * single NoSelection row, and each row's getViewType picks the layout. Binds hand the row's state
 * plus the shared callbacks and activity to the matching holder. Partial binds carrying
 * PAYLOAD_PROGRESS_UPDATE recompute only the progress bar through ProgressWindow instead of
 * rebinding the whole row.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.myapp.wave.R;

import java.util.ArrayList;
import java.util.List;

import app.iptv.util.ProgressWindow;
import views.KeyBuilder;

public final class FavoritesAdapter extends androidx.recyclerview.widget.ListAdapter<SelectionState, androidx.recyclerview.widget.RecyclerView.ViewHolder> {
    /**
     * One DiffCallback instance is shared by every adapter of this type.
     */
    public static final DiffCallback DIFF_CALLBACK = new DiffCallback(3);

    public final Activity activity;
    public final ChannelFavManager callbacks;

    public FavoritesAdapter(@NonNull Activity activity, @NonNull ChannelFavManager callbacks) {
        super(DIFF_CALLBACK);
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions and null rows report type 1, which inflates the favourite layout.
        if (position < 0 || position >= getCurrentList().size()) return 1;
        SelectionState listRow = (SelectionState) getCurrentList().get(position);
        return listRow != null ? listRow.getViewType() : 1;
    }

    @NonNull
    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 inflates the clear-all layout; every other type, including 1, inflates
        // favorite_item.
        if (viewType == 0) {
            View view = KeyBuilder.inflate(parent, R.layout.clear_all_favorites_item, parent, false);
            return new ChannelViewHolder(view);
        } else {
            View view = KeyBuilder.inflate(parent, R.layout.favorite_item, parent, false);
            return new FavoriteChannelViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return getCurrentList().size();
    }

    /**
     * Returns the channel id for a favourite row. It returns -1 for the clear-all row, an
     * out-of-range position, or a favourite without state or channel, so several rows can share
     * -1.
     */
    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < getCurrentList().size()) {
            SelectionState listRow = (SelectionState) getCurrentList().get(position);
            if (listRow instanceof NoSelection) {
                return -1;
            } else if (listRow instanceof FavoriteItem) {
                ChannelProgramState state = ((FavoriteItem) listRow).state;
                return (state != null && state.channel != null) ? state.channel.id : -1;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        if (position < 0 || position >= getCurrentList().size()) return;

        SelectionState listRow = (SelectionState) getCurrentList().get(position);
        if (listRow == null) return;

        // Binds only when holder and row kinds match; a mismatch leaves the holder as it was.
        if (holder instanceof ChannelViewHolder && listRow instanceof NoSelection) {
            ((ChannelViewHolder) holder).bind(callbacks);
        } else if (holder instanceof FavoriteChannelViewHolder && listRow instanceof FavoriteItem) {
            ChannelProgramState state = ((FavoriteItem) listRow).state;
            ((FavoriteChannelViewHolder) holder).bind(state, callbacks, activity);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        if (position < 0 || position >= getCurrentList().size()) return;

        SelectionState listRow = (SelectionState) getCurrentList().get(position);
        if (listRow == null) return;

        if (holder instanceof FavoriteChannelViewHolder && listRow instanceof FavoriteItem) {
            ChannelProgramState state = ((FavoriteItem) listRow).state;
            FavoriteChannelViewHolder vh = (FavoriteChannelViewHolder) holder;

            if (payloads.isEmpty()) {
                vh.bind(state, callbacks, activity);
                return;
            }

            boolean isStlePartialUpdate = false;
            // One PAYLOAD_PROGRESS_UPDATE anywhere in the batch selects the progress-only path,
            // and any other payloads in that batch are then ignored.
            for (Object payload : payloads) {
                if ("PAYLOAD_PROGRESS_UPDATE".equals(payload)) {
                    isStlePartialUpdate = true;
                    break;
                }
            }

            if (isStlePartialUpdate) {
                Context context = vh.itemView.getContext();
                // Without a context the progress window cannot be computed, so the bar is just
                // hidden.
                if (context == null) {
                    vh.progressBar.setVisibility(View.GONE);
                    return;
                }

                ProgressWindow progressInfo = ProgressWindow.of(context, state.startTime, state.endTime);
                // The bar shows only when the window is active and valid, and the row is marked
                // selected while the programme runs. The percent is written back into the state so
                // a later full bind starts from it.
                if (progressInfo != null && progressInfo.active && progressInfo.isValid()) {
                    state.progress = progressInfo.percent;
                    vh.progressBar.setProgress(state.progress);
                    vh.progressBar.setVisibility(View.VISIBLE);
                    vh.programTitle.setVisibility(View.VISIBLE);
                    vh.programTime.setVisibility(View.VISIBLE);
                    vh.itemView.setSelected(true);
                } else {
                    vh.progressBar.setVisibility(View.GONE);
                    vh.itemView.setSelected(false);
                }
            } else {
                vh.bind(state, callbacks, activity);
            }
        } else if (holder instanceof ChannelViewHolder && listRow instanceof NoSelection) {
            ((ChannelViewHolder) holder).bind(callbacks);
        }
    }

    /**
     * The header row is added only when items is non-empty, and null entries are skipped: [a,
     * null, b] becomes [NoSelection, a, b], while [null] becomes just [NoSelection].
     */
    public void submitItems(@NonNull ArrayList<ChannelProgramState> items) {
        ArrayList<SelectionState> newList = new ArrayList<>();
        if (!items.isEmpty()) {
            newList.add(new NoSelection());
            for (ChannelProgramState state : items) {
                if (state != null) {
                    newList.add(new FavoriteItem(state));
                }
            }
        }
        submitList(newList);
    }
}
