package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Day chip of the live player's programme panel: the row view is the day's TextView. */
public final class DayViewHolder extends RecyclerView.ViewHolder {
    public final Context context;
    public final TextView textView;

    public DayViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        this.textView = (TextView) itemView;
    }
}
