package app.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of the live player's channel navigator: logo, name and the catch-up mark, highlighted while
 * selected.
 */
public final class ChannelViewHolder2 extends RecyclerView.ViewHolder {
    public ImageView logo;
    public TextView name;
    public View timeshiftIcon;

    public ChannelViewHolder2(View itemView) {
        super(itemView);
    }

    public void setSelectedState(boolean selected) {
        itemView.setActivated(selected);
        if (name != null) {
            name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
