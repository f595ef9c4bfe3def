package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** One row of the player's related-content panel: poster, title and the "now playing" mark. */
public final class RelatedItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView poster;
    public TextView title;
    public View indicator;

    public RelatedItemViewHolder(View itemView) {
        super(itemView);
    }
}
