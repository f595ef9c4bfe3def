/*
 * Adds a fixed right-hand gap after every item except the last, so spacing appears only between
 * neighbours.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public SpacingItemDecoration(int i) {
        this.spacing = i;
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position (-1) get no gap.
        if (position != -1 && position < parent.getAdapter().getItemCount() - 1) {
            rect.right = this.spacing;
        }
    }
}
