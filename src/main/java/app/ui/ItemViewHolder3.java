/*
 * Row holder that only declares title, subtitle and root view fields; the constructor sets none of
 * them, so callers must assign them.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder3 extends RecyclerView.ViewHolder {
    public TextView titleText, subtitleText;
    public View rootView;

    public ItemViewHolder3(View itemView) {
        super(itemView);
    }
}
