/*
 * Shows each list element as a focusable text row using its String.valueOf form, with the row at
 * currentIndex in bold. A click reports the holder's current adapter position to the
 * TrackSelectListener.
 */
package ui;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** A list of track labels, the current one in bold; a click hands its row to the listener. */
public final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List items;
    public final int currentIndex;
    public final TrackSelectListener listener;

    public TrackAdapter(List items, int currentIndex, TrackSelectListener listener, byte unused) {
        this.items = items;
        this.currentIndex = currentIndex;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setFocusable(true);
        view.setPadding(24, 16, 24, 16);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        // String.valueOf turns a null element into the text "null" instead of throwing.
        view.setText(String.valueOf(items.get(position)));
        view.setTypeface(null, position == currentIndex ? Typeface.BOLD : Typeface.NORMAL);
        // The position is read at click time rather than captured at bind, so it follows moved
        // rows. It can be -1 (NO_POSITION) during a layout change.
        view.setOnClickListener(v -> listener.onTrackSelected(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
