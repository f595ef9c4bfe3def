package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.l_2;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {

    public ChannelViewHolder(View view) {
        super(view);
    }

    public void bind(final ChannelEntry entity) {
        // Listeners are set on every bind and replace those left by the entry the recycled view
        // showed before.
        itemView.setOnClickListener(new l_2(entity, 5));
        itemView.setOnFocusChangeListener(new FocusAnimationListener(3));
        itemView.setOnKeyListener(new KeyConsumeListener(2));
    }
}
