package app.ui;

import android.view.View;

/**
 * Focus on a channel row of the live player's navigator (kind 0): the name scrolls (marquee) only
 * while the row has focus.
 */
public final class ChannelFocusListener implements View.OnFocusChangeListener {
    public final ChannelNavigatorAdapter adapter;
    public final ChannelViewHolder2 holder;
    public final int kind;

    public ChannelFocusListener(ChannelNavigatorAdapter adapter, ChannelViewHolder2 holder, int kind) {
        this.adapter = adapter;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (holder.name != null) {
            holder.name.setSelected(hasFocus);
        }
    }
}
