package app.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Row of the live player's group navigator: the group name, highlighted while selected. */
public final class GroupViewHolder4 extends RecyclerView.ViewHolder {
    public TextView groupName;

    public GroupViewHolder4(View itemView) {
        super(itemView);
    }

    public void setSelectedState(boolean selected) {
        itemView.setActivated(selected);
        if (groupName != null) {
            groupName.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
