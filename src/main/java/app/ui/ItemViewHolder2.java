/*
 * Wraps one row view for a RecyclerView; the constructor only passes that view to the base holder,
 * so all seven view fields start null.
 */
package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public TextView nameView, countView, descriptionView, extraView, statusView, timeView;
    public ProgressBar progressBar;

    public ItemViewHolder2(View itemView) {
        super(itemView);

    }
}
