/*
 * RecyclerView holder for a group row. The constructor leaves titleView and iconView null, so
 * binding code must assign them before use.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class GroupViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public ImageView iconView;

    public GroupViewHolder(View view) {
        super(view);
    }
}
