/*
 * Insets every result card equally on all four sides.
 */
package ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Space around each search result card (6 dp). */
public final class SearchItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Converts dp to pixels: at density 2.0 this gives 12 px, and at 1.5 it gives 9 px.
        int space = Math.round(6 * view.getResources().getDisplayMetrics().density);
        outRect.set(space, space, space, space);
    }
}
