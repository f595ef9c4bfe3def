/*
 * Holds the views of one playlist row for a RecyclerView.
 */
package adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder pour une item de la liste des PLAYLISTS.
 */
public final class PlaylistViewHolder extends RecyclerView.ViewHolder {
    /**
     * The constructor only hands the view to the superclass, so these fields stay null until the
     * code that creates the holder assigns them.
     */
    public TextView titleView, subtitleView, statusView, countView, dateView, infoView, descriptionView;
    public ImageButton editButton, deleteButton, moreButton;
    public ProgressBar progressBar;

    public PlaylistViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
