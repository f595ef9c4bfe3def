/*
 * Plain RecyclerView holder for a row with root, title, subtitle and time views; the constructor
 * leaves every field null, so the creator must assign them before binding.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class InfoViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public TextView subtitleView;
    public TextView timeView;
    public TextView titleView;

    public InfoViewHolder(View view) {
        super(view);
    }
}
