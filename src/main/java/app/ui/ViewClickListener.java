package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.ChaineTVEntity;

/**
 * Click on a navigator row, by kind. Kind 3: a channel of the live player's navigator plays it,
 * as OK on the focused row does.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final ChannelNavigatorAdapter adapter;
    public final ChannelViewHolder2 holder;
    public final int kind;

    public ViewClickListener(ChannelNavigatorAdapter adapter, ChannelViewHolder2 holder, int kind) {
        this.adapter = adapter;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        ChaineTVEntity channel = adapter.getChannel(position);
        if (channel != null) {
            adapter.activity.onChannelSelected(channel, position);
            adapter.activity.resetPlaybackState();
        }
    }
}
