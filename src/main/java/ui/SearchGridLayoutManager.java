package ui;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/** The results grid of the search screen; its span count follows the screen width. */
public final class SearchGridLayoutManager extends GridLayoutManager {
    public SearchGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
