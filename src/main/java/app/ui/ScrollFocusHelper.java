/*
 * Serves the live player's aspect and audio dialogs as one list adapter. Every row is built in
 * code as a label plus a check mark. The constructor derives the checked row from the player's
 * current state: the resize mode for kind 0, and the selected track for any other kind. A click on
 * an aspect row updates the player view directly and redraws only the old and new checked rows. A
 * click on an audio row records the focus row and passes the rest to AudioTrackClickListener.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.myapp.wave.R;

import java.util.List;

/**
 * Single-choice list of the live player's settings dialogs, by kind. Kind 0: the aspect ratios
 * (keep ratio, fill, fixed height, fixed width); a click sets the player view's resize mode.
 * Kind 1: the audio tracks (TrackSupportInfo rows); a click goes through AudioTrackClickListener.
 * The check mark shows on selectedIndex; position is the row that gets focus.
 */
public final class ScrollFocusHelper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Resize modes in the order of the aspect-ratio rows. */
    static final int[] RESIZE_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
    };

    public final VideoPlayerActivity_TV activity;
    public final List items;
    public final RecyclerView recyclerView;
    public final int kind;
    /**
     * -1 when no audio track is selected, so that no row shows the check.
     */
    public int selectedIndex;
    public int position;

    public ScrollFocusHelper(VideoPlayerActivity_TV activity, List items, RecyclerView recyclerView, int kind) {
        this.activity = activity;
        this.items = items;
        this.recyclerView = recyclerView;
        this.kind = kind;
        this.selectedIndex = kind == 0 ? currentAspectIndex() : currentAudioIndex();
        // Clamped so focus still lands on a real row. With no selected audio track, the check is
        // hidden and focus goes to row 0.
        this.position = Math.max(0, selectedIndex);
    }

    /**
     * Maps the view's resize mode back to its row. A missing view or a mode not in RESIZE_MODES
     * falls back to row 0.
     */
    private int currentAspectIndex() {
        PlayerView view = activity.playerView;
        if (view == null) {
            return 0;
        }
        int mode = view.getResizeMode();
        for (int i = 0; i < RESIZE_MODES.length; i++) {
            if (RESIZE_MODES[i] == mode) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first row whose track the player reports as selected.
     */
    private int currentAudioIndex() {
        for (int i = 0; i < items.size(); i++) {
            TrackSupportInfo info = (TrackSupportInfo) items.get(i);
            if (info.group.isTrackSelected(info.trackIndex)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply the row positions.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Padding and the 48×48 check size are in pixels. The text takes all remaining width
        // through its weight of 1.
        row.setPadding(24, 20, 24, 20);
        row.setBackgroundResource(R.drawable.rect_item_focus_selector);
        row.setFocusable(true);
        TextView text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(16.0f);
        ImageView check = new ImageView(context);
        check.setImageResource(R.drawable.ic_check);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        row.addView(check, new LinearLayout.LayoutParams(48, 48));
        return new LayoutViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        LinearLayout row = (LinearLayout) holder.itemView;
        TextView text = (TextView) row.getChildAt(0);
        ImageView check = (ImageView) row.getChildAt(1);
        // INVISIBLE rather than GONE keeps the check's 48-pixel slot, so labels stay aligned
        // across rows.
        check.setVisibility(index == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        if (kind == 0) {
            text.setText(String.valueOf(items.get(index)));
            row.setOnClickListener(v -> {
                int previous = selectedIndex;
                selectedIndex = index;
                position = index;
                PlayerView view = activity.playerView;
                if (view != null) {
                    // The row index is used directly into RESIZE_MODES, so the aspect items must
                    // follow its order and number at most four.
                    view.setResizeMode(RESIZE_MODES[index]);
                }
                // Clears the mark on the row checked before; the guard skips the -1 case.
                if (previous >= 0) {
                    notifyItemChanged(previous);
                }
                notifyItemChanged(index);
            });
        } else {
            TrackSupportInfo info = (TrackSupportInfo) items.get(index);
            Format format = info.trackGroup.getFormat(info.trackIndex);
            // Falls back from the track label to its language to the unknown-language string. A
            // track with only the language "fr" and 6 channels shows "fr (6ch)".
            String label = format.label != null ? format.label
                    : format.language != null ? format.language
                    : activity.getString(R.string.dialog_langue_inconnue);
            if (format.channelCount > 0) {
                label = label + " (" + format.channelCount + "ch)";
            }
            text.setText(label);
            // Support 1 (a subtype the decoders lack) plays only through passthrough.
            boolean playable = info.support != 1 || activity.audioPassthroughAllowed;
            row.setOnClickListener(v -> {
                // Only the focus row is updated here; selectedIndex is left to the click listener.
                position = index;
                new AudioTrackClickListener(this, playable, index, info, recyclerView).onClick(v);
            });
        }
    }
}
