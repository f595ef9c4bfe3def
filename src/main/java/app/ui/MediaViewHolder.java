/*
 * RecyclerView holder for a media row with badge and logo images plus title and subtitle text; the
 * constructor does not look these up, so they stay null until assigned.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class MediaViewHolder extends RecyclerView.ViewHolder {
    public ImageView badge;
    public ImageView logo;
    public TextView title;
    public TextView subtitle;

    public MediaViewHolder(View view) {
        super(view);
    }
}
