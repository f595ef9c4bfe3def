/*
 * Binds playlist rows for a selection list. The row whose id equals playlistId is marked selected
 * and gets a checked radio icon, and each row's click is routed to the callback through a
 * ViewClickHandler.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.List;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    public final List items;
    public final PlaylistSelectionCallback clickListener;
    /**
     * Fixed at construction, so tapping a row does not move the checkmark inside this adapter.
     */
    public final long playlistId;

    public PlaylistAdapter(List items, long playlistId, PlaylistSelectionCallback clickListener) {
        this.items = items;
        this.playlistId = playlistId;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The title and indicator views are looked up once here and cached in the holder, so
        // binding does no view searches.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_playlist, parent, false);
        GroupViewHolder holder = new GroupViewHolder(view);
        holder.titleView = (TextView) view.findViewById(R.id.tvPlaylistItemName);
        holder.iconView = (ImageView) view.findViewById(R.id.ivPlaylistSelectedIndicator);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder group = (GroupViewHolder) holder;
        PlaylistEntity item = (PlaylistEntity) this.items.get(position);
        // Exact id comparison; a row is selected only when its id matches playlistId.
        boolean isSelected = item.getPlaylistId() == this.playlistId;
        group.titleView.setText(item.getName());
        // The view's selected state is set together with the icon, so state-based backgrounds
        // agree with the radio image.
        group.itemView.setSelected(isSelected);
        ImageView indicator = group.iconView;
        if (isSelected) {
            indicator.setImageResource(R.drawable.ic_radio_button_checked_wave);
        } else {
            indicator.setImageResource(R.drawable.ic_radio_button_unchecked_wave);
        }
        // A new listener is attached on every bind, because recycled holders are reused for other
        // positions and must point at the current item.
        group.itemView.setOnClickListener(new ViewClickHandler(this.clickListener, item, 28));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
