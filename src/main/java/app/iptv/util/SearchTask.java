/*
 * Runs one search request off the main thread and delivers its result three ways. run picks an
 * optimizer search by the type label, accepting a French or an English label for each kind and
 * falling back to searching everything. It then stores the list in the optimizer's result cache,
 * completes the shared future, and notifies any listener on the main thread. A failure instead
 * completes the future exceptionally and reports the error to the listener.
 */
package app.iptv.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public final class SearchTask implements Runnable {
    public final SearchOptimizer optimizer;
    public final String type;
    public final long minValue;
    public final long maxValue;
    public final String query;
    public final int limit;
    public final String filter;
    public final String cacheKey;
    public final CompletableFuture future;
    public final long requestId;

    public SearchTask(SearchOptimizer optimizer, String type, long minValue, long maxValue, String query, int limit, long requestId, String filter, String cacheKey, CompletableFuture future, long requestId2) {
        this.optimizer = optimizer;
        this.type = type;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.query = query;
        this.limit = limit;
        this.filter = filter;
        this.cacheKey = cacheKey;
        this.future = future;
        this.requestId = requestId2;
    }

    @Override
    public final void run() {
        try {
            ArrayList list;
            // A null type throws here, and the catch below turns that into an exceptional future
            // like any other failure.
            switch (type) {
                case "tout":
                case "all":
                    Log.d("SearchOptimizer", "Recherche progressive (tous types)");
                    list = optimizer.searchAll(query, limit, minValue, maxValue, filter);
                    break;
                case "films":
                case "movies":
                    Log.d("SearchOptimizer", "Recherche de films uniquement");
                    list = optimizer.searchFilms(query, limit, minValue, maxValue, filter);
                    break;
                case "s\u00e9ries":
                case "series":
                    list = optimizer.searchSeries(minValue, maxValue, query, limit, 20, filter);
                    break;
                case "cha\u00eenes tv":
                case "channels":
                    list = optimizer.searchChannels(minValue, maxValue, query, limit, 20, filter);
                    break;
                case "programmes tv":
                case "programs":
                    Log.d("SearchOptimizer", "Recherche de programmes uniquement");
                    list = optimizer.searchPrograms(limit, query, filter, maxValue);
                    break;
                default:
                    list = optimizer.searchAll(query, limit, minValue, maxValue, filter);
                    break;
            }
            // The cache is filled before the future completes, so code reacting to completion
            // finds the entry.
            optimizer.resultCache.put(cacheKey, list);
            future.complete(list);
            // The listener is checked once, at completion time; a result produced while none is
            // set reaches only the cache and the future.
            if (optimizer.listener != null) {
                new Handler(Looper.getMainLooper()).post(new app.ui.ResultDispatchTask(optimizer, list, limit, requestId, 3));
            }
        } catch (Exception e) {
            Log.e("SearchOptimizer", "Erreur lors de la recherche", e);
            future.completeExceptionally(e);
            if (optimizer.listener != null) {
                // Errors go through the optimizer's own handler, while results above use a new
                // main-looper Handler.
                optimizer.mainHandler.post(() -> optimizer.listener.onSearchError(requestId, e));
            }
        }
    }
}
