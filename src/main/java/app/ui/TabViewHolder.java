package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A tab title row of ListSelectionAdapter's tab list. */
public final class TabViewHolder extends RecyclerView.ViewHolder {
    public TextView tabText;

    public TabViewHolder(View view) {
        super(view);
    }
}
