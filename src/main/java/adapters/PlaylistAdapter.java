/*
 * Shows the playlist management list: one row per PlaylistItem, then a footer row that always
 * exists. submitPlaylists diffs the old and new lists and dispatches the changes. Binding wires
 * each row to the activity: set-active submits a PlaylistLoadTask to the activity's viewModel, and
 * edit and delete go through PlaylistMenuClickListener with kinds 0 and 1. The footer button calls
 * activity.addPlaylist.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.PlaylistManagementActivity;
import com.myapp.wave.R;

import java.util.ArrayList;
import java.util.List;

import viewmodel.PlaylistItem;
import viewmodel.PlaylistLoadTask;

/** Rows of the playlist management list, then one footer row that adds a playlist. */
public final class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_PLAYLIST = 1;
    public static final int VIEW_TYPE_FOOTER = 2;

    public final PlaylistManagementActivity activity;
    /**
     * The list is only changed in place by submitPlaylists, so its contents always match what was
     * last dispatched.
     */
    public final ArrayList<PlaylistItem> items = new ArrayList<>();

    public PlaylistAdapter(PlaylistManagementActivity activity) {
        this.activity = activity;
    }

    /** Replaces the rows, with the playlist diff (kind 3) deciding what changed. */
    public void submitPlaylists(List<PlaylistItem> playlists) {
        // Both lists are copied before items is cleared so the diff compares old against new. The
        // order is compute, then replace, then dispatch, so the adapter already holds the new rows
        // when the notifications run.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new androidx.leanback.widget.d0(3, new ArrayList<>(items), new ArrayList<>(playlists)));
        items.clear();
        items.addAll(playlists);
        result.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        // There is always one more row than playlists, so an empty list still shows the footer (0
        // playlists give 1 row).
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position items.size() is the footer: with 2 playlists, positions 0 and 1 are rows and 2
        // is the footer.
        return position < items.size() ? VIEW_TYPE_PLAYLIST : VIEW_TYPE_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The footer's click does not depend on position, so it is wired once when the holder is
        // created.
        if (viewType == VIEW_TYPE_FOOTER) {
            View footer = inflater.inflate(R.layout.item_playlist_footer, parent, false);
            footer.findViewById(R.id.btnAddPlaylistFooter).setOnClickListener(v -> activity.addPlaylist());
            // The footer holder's view fields stay unset, which is why onBindViewHolder returns
            // early for that type.
            return new PlaylistViewHolder(footer);
        }
        View row = inflater.inflate(R.layout.item_playlist_management, parent, false);
        PlaylistViewHolder holder = new PlaylistViewHolder(row);
        // The row views are looked up once per holder rather than on every bind.
        holder.titleView = row.findViewById(R.id.tvPlaylistName);
        holder.subtitleView = row.findViewById(R.id.tvPlaylistUrl);
        holder.statusView = row.findViewById(R.id.tvPlaylistExpiration);
        holder.editButton = row.findViewById(R.id.btnEditPlaylist);
        holder.deleteButton = row.findViewById(R.id.btnDeletePlaylist);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) != VIEW_TYPE_PLAYLIST) {
            return;
        }
        PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
        PlaylistItem item = items.get(position);
        holder.titleView.setText(item.playlist.getName());
        holder.subtitleView.setText(item.playlist.getServerUrl());
        holder.statusView.setText(item.expirationText);
        // Unlike the other views, this button is looked up again on every bind.
        View setActive = holder.itemView.findViewById(R.id.btnSetActive);
        // Hidden for the playlist that is already selected.
        setActive.setVisibility(item.isSelected ? View.GONE : View.VISIBLE);
        // The task carries the item's owner and playlist ids with kind 1.
        setActive.setOnClickListener(v -> activity.viewModel.submitTask(
                new PlaylistLoadTask(activity.viewModel, item.playlist.getUserOwnerId(), item.playlist.getPlaylistId(), 1)));
        // Kind 0 is passed to the edit button and kind 1 to the delete button.
        holder.editButton.setOnClickListener(new PlaylistMenuClickListener(activity, item, 0));
        holder.deleteButton.setOnClickListener(new PlaylistMenuClickListener(activity, item, 1));
    }
}
