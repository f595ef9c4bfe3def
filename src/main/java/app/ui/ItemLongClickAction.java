package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.myapp.wave.R;

/**
 * Long press on a row, by kind. Kind 0: a channel of the live player's watch history opens a small
 * popup under the row whose button removes that channel from the history (ChannelHistoryClickListener2
 * kind 1, which also closes the popup).
 */
public final class ItemLongClickAction implements View.OnLongClickListener {
    public final ChannelHistoryAdapter adapter;
    public final ChannelHistoryItem item;
    public final int kind;

    public ItemLongClickAction(ChannelHistoryAdapter adapter, ChannelHistoryItem item, int kind) {
        this.adapter = adapter;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View view) {
        adapter.dismissPopup();
        Button remove = new Button(view.getContext());
        remove.setText(R.string.btn_supprimer);
        remove.setOnClickListener(new ChannelHistoryClickListener2(adapter, item, 1));
        PopupWindow popup = new PopupWindow(remove, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        adapter.popupWindow = popup;
        popup.showAsDropDown(view);
        remove.requestFocus();
        return true;
    }
}
