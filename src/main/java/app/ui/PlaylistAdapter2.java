/*
 * Backs the live player's dialog lists with plain TextView rows built in code. Each bound row's
 * click first dismisses the dialog. For kind 3 it then switches the player to the row's alternate
 * channel feed; for any other kind it runs the Runnable paired with the row's string resource. The
 * item type must match the kind, since binding casts each item without checking.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.myapp.wave.R;

import java.util.List;

import kotlin.Pair;

/**
 * Action list of the live player's dialogs, by kind. Kind 2: the settings menu, rows of (string
 * resource, action); a click closes the dialog and runs the action. Kind 3: the quality chooser,
 * the channel's alternate feeds; a click closes the dialog and plays that feed.
 */
public final class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final VideoPlayerActivity_TV activity;
    public final List items;
    public final Dialog dialog;
    public final int kind;

    public PlaylistAdapter2(VideoPlayerActivity_TV activity, List items, Dialog dialog, int kind) {
        this.activity = activity;
        this.items = items;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // setPadding takes raw pixels, not dp; the text size of 16 is in sp.
        row.setPadding(24, 20, 24, 20);
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(16.0f);
        row.setBackgroundResource(R.drawable.rect_item_focus_selector);
        // The row is made focusable and clickable so it can take focus, which the focus selector
        // background shows, and so it receives clicks.
        row.setFocusable(true);
        row.setClickable(true);
        return new LayoutViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        Object item = items.get(position);
        if (kind == 3) {
            ChaineTVEntity channel = (ChaineTVEntity) item;
            row.setText(channel.getDisplayName());
            row.setOnClickListener(v -> {
                // Dismissing first means the dialog is closed before the new feed starts.
                dialog.dismiss();
                activity.switchToChannel(channel);
            });
        } else {
            Pair pair = (Pair) item;
            // The pair's first value is the string resource id used as the label; its second is
            // the Runnable that the row runs.
            row.setText(activity.getString((Integer) pair.getFirst()));
            row.setOnClickListener(v -> {
                dialog.dismiss();
                ((Runnable) pair.getSecond()).run();
            });
        }
    }
}
