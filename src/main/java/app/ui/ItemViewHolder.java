/*
 * Bare RecyclerView holder whose title, nested list and image fields start null and must be set by
 * whoever binds it.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public RecyclerView recyclerView;

    public ImageView imageView;

    public ItemViewHolder(View view) {
        super(view);
    }
}
