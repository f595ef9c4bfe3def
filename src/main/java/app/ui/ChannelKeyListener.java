package app.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Keys on a channel row of the live player's navigator (kind 0): D-pad up on the first row and
 * down on the last are consumed, so focus stays in the channel column.
 */
public final class ChannelKeyListener implements View.OnKeyListener {
    public final ChannelNavigatorAdapter adapter;
    public final ChannelViewHolder2 holder;
    public final int kind;

    public ChannelKeyListener(ChannelNavigatorAdapter adapter, ChannelViewHolder2 holder, int kind) {
        this.adapter = adapter;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int position = holder.getBindingAdapterPosition();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return position == 0;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return position == adapter.getItemCount() - 1;
        }
        return false;
    }
}
