package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holder of a choice row built in code; the adapter reads the row's children when it binds. */
public final class LayoutViewHolder extends RecyclerView.ViewHolder {
    public LayoutViewHolder(View itemView) {
        super(itemView);
    }
}
