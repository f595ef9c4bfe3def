/*
 * RecyclerView adapter for the TV player's track picker. It lists audio tracks (kind 1) or
 * subtitle tracks (kind 0) and marks one row with a check icon. The constructors set
 * selectedPosition from the player's current selection. Rows are built in code and bound from
 * trackList, and each row's click goes to a PositionClickListener with that row's position. For
 * subtitles, position 0 is an extra "off" row, so track i appears at position i + 1.
 */
package app.ui;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;

public final class TrackSelectionAdapter extends RecyclerView.Adapter {
    public final VideoPlayerActivity_TV activity;
    public final ArrayList trackList;
    public final RecyclerView recyclerView;
    /**
     * Adapter position of the checked row. For subtitles, 0 means the "off" row.
     */
    public int selectedPosition;
    /** 0: the subtitle list (Pairs, with the "off" row); 1: the audio list (TrackSupportInfo, no "off" row). */
    public final int kind;

    public TrackSelectionAdapter(VideoPlayerActivity_TV activity, ArrayList trackList, RecyclerView recyclerView, int kind) {
        this.activity = activity;
        this.trackList = trackList;
        this.recyclerView = recyclerView;
        this.kind = kind;
        // Every element is cast to TrackSupportInfo here. If several report being selected, the
        // last one wins; if none does, selectedPosition stays 0.
        for (int i = 0; i < trackList.size(); i++) {
            TrackSupportInfo info = (TrackSupportInfo) trackList.get(i);
            if (info.group.isTrackSelected(info.trackIndex)) {
                this.selectedPosition = i;
            }
        }
    }

    public TrackSelectionAdapter(VideoPlayerActivity_TV activity, Tracks tracks, ArrayList trackList, RecyclerView recyclerView) {
        this.kind = 0;
        this.activity = activity;
        this.trackList = trackList;
        this.recyclerView = recyclerView;
        // Position 0 is the "off" entry, so track positions are shifted by one.
        this.selectedPosition = VideoPlayerActivity_TV.findSelectedSubtitleIndex(activity, tracks, trackList) + 1;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemCount() {
        // Example: 3 subtitle tracks give 4 rows, while 3 audio tracks give 3 rows.
        return kind == 1 ? this.trackList.size() : this.trackList.size() + 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LinearLayout linearLayout = new LinearLayout(viewGroup.getContext());
        // Orientation 0 is horizontal. The padding and the 48x48 icon size are in pixels.
        linearLayout.setOrientation(0);
        linearLayout.setPadding(24, 20, 24, 20);
        linearLayout.setBackgroundResource(R.drawable.rect_item_focus_selector);
        linearLayout.setFocusable(true);
        TextView textView = new TextView(viewGroup.getContext());
        // -1 is the ARGB value 0xFFFFFFFF, which is opaque white.
        textView.setTextColor(-1);
        textView.setTextSize(16.0f);
        // The child views stay unfocusable so that D-pad focus lands on the whole row, which
        // carries the focus selector background.
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        ImageView imageView = new ImageView(viewGroup.getContext());
        imageView.setImageResource(R.drawable.ic_check);
        imageView.setAlpha(0.85f);
        imageView.setFocusable(false);
        imageView.setFocusableInTouchMode(false);
        // Width 0 with weight 1 lets the text fill the space to the left of the icon.
        // onBindViewHolder relies on this order: child 0 is the text and child 1 is the icon.
        linearLayout.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout.addView(imageView, new LinearLayout.LayoutParams(48, 48));
        return new LayoutViewHolder(linearLayout);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArrayList trackList = this.trackList;
        LinearLayout linearLayout = (LinearLayout) holder.itemView;
        // Any exception while binding, such as an element of the wrong type, is swallowed and
        // leaves the row as it was.
        try {
            TextView textView = (TextView) linearLayout.getChildAt(0);
            ImageView imageView = (ImageView) linearLayout.getChildAt(1);
            Context context = this.activity;
            if (kind == 1) {
                TrackSupportInfo info = (TrackSupportInfo) trackList.get(position);
                String language = info.trackGroup.getFormat(info.trackIndex).language;
                textView.setText(language == null ? context.getString(R.string.dialog_langue_inconnue) : language);
            } else if (position == 0) {
                textView.setText(context.getString(R.string.dialog_subtitles_off));
            } else {
                // Subtitle row n reads the pair at index n - 1. Its first value is the TrackGroup
                // and its second is the track index within that group, so row 2 shows the language
                // of trackList[1].
                String language = ((TrackGroup) ((Pair) trackList.get(position - 1)).first).getFormat(((Integer) ((Pair) trackList.get(position - 1)).second).intValue()).language;
                if (language == null) {
                    language = context.getString(R.string.dialog_langue_inconnue);
                }
                textView.setText(language);
            }
            // 0 is VISIBLE and 4 is INVISIBLE, so unchecked rows keep the icon's space and the
            // texts stay aligned.
            imageView.setVisibility(position == this.selectedPosition ? 0 : 4);
            RecyclerView recyclerView = this.recyclerView;
            // Uses action 1 for audio and 4 for subtitles. The listener is replaced on every bind,
            // so it always carries the row's current position.
            linearLayout.setOnClickListener(new PositionClickListener(this, position, recyclerView, kind == 1 ? 1 : 4));
        } catch (Exception ignored) {
        }
    }
}
