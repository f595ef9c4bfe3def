package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The favourites panel's clear-all row: a click deletes every favourite of the profile and playlist. */
public final class ChannelViewHolder extends RecyclerView.ViewHolder {

    public ChannelViewHolder(View view) {
        super(view);
    }

    public void bind(final ChannelFavManager entity) {
        // Listeners are set on every bind and replace those left by the entry the recycled view
        // showed before.
        itemView.setOnClickListener(v -> entity.clearAllFavorites());
        itemView.setOnFocusChangeListener(new FocusAnimationListener(3));
        itemView.setOnKeyListener(new KeyConsumeListener(2));
    }
}
