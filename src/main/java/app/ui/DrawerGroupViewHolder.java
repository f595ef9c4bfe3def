/*
 * Holds one group row's views, looked up once by id in the constructor, so binding code can set
 * the group's name, its count and its accent view without searching the row again.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;

/** A row of the films group drawer (drawer_group_item_tv). */
public final class DrawerGroupViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView countView;
    public final View accentView;

    public DrawerGroupViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.drawer_group_name);
        countView = itemView.findViewById(R.id.drawer_group_count);
        accentView = itemView.findViewById(R.id.drawer_group_accent);
    }
}
