package app.ui;

import app.iptv.util.SearchOptimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The search kinds of FavoritesTask (still pending, its other kinds need the favourites panel):
 * hands a page of results to the optimizer's listener on the main thread. Kind 2 is a cache hit,
 * kind 3 a fresh result.
 */
public final class ResultDispatchTask implements Runnable {
    public final SearchOptimizer optimizer;
    public final List payload;
    public final int position;
    public final long time;
    public final int kind;

    public ResultDispatchTask(SearchOptimizer optimizer, List list, int position, long time, int kind) {
        this.optimizer = optimizer;
        this.payload = list;
        this.position = position;
        this.time = time;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ArrayList copy = new ArrayList(payload);
        // hasMore is inferred from the page size: 20 or more results gives true.
        boolean hasMore = copy.size() >= 20;
        // Position 0 marks the first page of a new search.
        optimizer.listener.onResults(time, copy, hasMore, position == 0);
    }
}
