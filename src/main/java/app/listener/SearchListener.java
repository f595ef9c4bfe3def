package app.listener;

import java.util.ArrayList;

/**
 * Receives SearchOptimizer's answers on the main thread: a page of results for a request, or the
 * error that ended it.
 */
public interface SearchListener {
    void onResults(long requestId, ArrayList results, boolean hasMore, boolean isNewSearch);

    void onSearchError(long requestId, Exception error);
}
