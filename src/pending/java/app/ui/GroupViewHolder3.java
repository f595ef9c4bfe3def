/*
 * Holds the views of one group row: a name label, an item-count label and a selection marker,
 * found once by id when the holder is built, plus the adapter that made it.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;

public final class GroupViewHolder3 extends RecyclerView.ViewHolder {
    public final FavoriteChannelsAdapter owner;
    public final TextView groupName;
    public final TextView itemCount;
    public final View selectedMarker;

    public GroupViewHolder3(final FavoriteChannelsAdapter owner, View itemView) {
        super(itemView);
        this.owner = owner;
        groupName = itemView.findViewById(R.id.tvGroupName);
        itemCount = itemView.findViewById(R.id.tvItemCount);
        selectedMarker = itemView.findViewById(R.id.viewSelected);
    }
}
