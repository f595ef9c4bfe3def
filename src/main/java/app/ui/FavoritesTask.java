/*
 * Carries an owner, a payload, a position and a time, and acts on them by kind. Kind 0 treats the
 * owner as a ChannelFavManager and the payload as a favourites list. It shows that list or the
 * empty view, scrolls to the saved position and hands a copy of the list to the manager's executor
 * for EPG loading, logging timings along the way. Kind 2 and the default branch treat the owner as
 * a SearchOptimizer and pass a copy of the payload to its listener as one page of results.
 */
package app.ui;

import app.iptv.util.SearchOptimizer;
import com.albevo.wave_iptv.GroupListFragment;

import java.util.ArrayList;
import java.util.List;
import android.view.View;

/**
 * Runnable with several kinds:
 *   0: shows the loaded favorites and starts loading their EPG data
 *   1: updates a group in the database, then reports the result on the UI thread
 *   2 and others: hands a page of search results to the search listener
 */
public final class FavoritesTask implements Runnable {

    public final int kind;
    public final Object target;
    /**
     * For kind 0, time is the load start used in the total timing log. In the search branches it
     * is the sequence number handed to the listener.
     */
    public final long time;
    public final Object payload;
    public final int position;

    /**
     * Owner and list are stored untyped and cast in run according to kind, so the owner's type
     * must match the branch its kind selects.
     */
    public FavoritesTask(Object owner, List list, int position, long time, int kind) {
        this.kind = kind;
        this.target = owner;
        this.payload = list;
        this.position = position;
        this.time = time;
    }

    /**
     * Always sets kind 1, storing the category string as the payload and the target time in time.
     */
    public FavoritesTask(GroupListFragment owner, long targetTimeMs, String category, int position) {
        this.kind = 1;
        this.target = owner;
        this.time = targetTimeMs;
        this.payload = category;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChannelFavManager manager = (ChannelFavManager) target;
                ArrayList list = (ArrayList) payload;
                int pos = position;
                long startTime = time;
                long epgStart = System.currentTimeMillis();
                // Returns before touching any view if the activity is finishing or destroyed, so a
                // late task does not update a dead screen.
                if (manager.activity.isFinishing() || manager.activity.isDestroyed()) {
                    return;
                }
                if (manager.loadingView != null) {
                    manager.loadingView.setVisibility(View.GONE);
                }
                // For an empty list, shows the empty view and hides the list. handleEmptyFavorites
                // runs only when emptyHandlingEnabled is set.
                if (list.isEmpty()) {
                    if (manager.emptyView != null) {
                        manager.emptyView.setVisibility(View.VISIBLE);
                    }
                    manager.recyclerView.setVisibility(View.GONE);
                    if (manager.emptyHandlingEnabled) {
                        manager.handleEmptyFavorites();
                    }
                } else {
                    if (manager.emptyView != null) {
                        manager.emptyView.setVisibility(View.GONE);
                    }
                    manager.recyclerView.setVisibility(View.VISIBLE);
                }
                // Items are submitted even when the list is empty, and initialLoadDone is set
                // after this first submission either way.
                manager.adapter.submitItems(list);
                manager.initialLoadDone = true;
                long step1UI = System.currentTimeMillis();
                android.util.Log.d("ChannelFavManager", "[PERF] Phase 1 UI: Affichage initial favoris (placeholders): " + (step1UI - epgStart) + "ms");
                // A visibility of 0 is View.VISIBLE. The scroll to pos is posted 100 ms later
                // rather than run now. When the list is hidden and the empty view shows, focus
                // goes to the empty view instead.
                if (manager.recyclerView.getVisibility() == 0 && manager.adapter.getItemCount() > 0) {
                    manager.recyclerView.postDelayed(new ScrollToPositionTask(manager, pos, 0), 100L);
                } else if (list.isEmpty() && manager.emptyView != null && manager.emptyView.getVisibility() == 0) {
                    manager.emptyView.requestFocus();
                }
                if (!list.isEmpty()) {
                    long step2 = System.currentTimeMillis();
                    // The executor gets its own ArrayList copy, a separate object from the list
                    // just submitted to the adapter.
                    ArrayList copy = new ArrayList(list);
                    manager.executor.execute(new ChannelSyncTask(manager, copy, 1));
                    long step2Done = System.currentTimeMillis();
                    android.util.Log.d("ChannelFavManager", "[PERF] Phase 2: Lancement chargement EPG d\u00e9taill\u00e9 (appel): " + (step2Done - step2) + "ms");
                }
                long totalTime = System.currentTimeMillis();
                // The total is measured from the caller-supplied time, not from epgStart, so it
                // includes whatever happened before this task ran.
                android.util.Log.d("ChannelFavManager", "[PERF] TOTAL loadFavoritesData (jusqu'au lancement EPG): " + (totalTime - startTime) + "ms");
                return;


            case 2:
                SearchOptimizer optimizer = (SearchOptimizer) target;
                long seq = time;
                ArrayList copy = new ArrayList((List) payload);
                // A page of 20 or more results sets hasMore, so 20 results give true and 19 give
                // false. A position of 0 marks a new search rather than a further page.
                boolean hasMore = copy.size() >= 20;
                boolean isNewSearch = position == 0;
                optimizer.listener.onResults(seq, copy, hasMore, isNewSearch);
                return;

            default:
                SearchOptimizer optimizer2 = (SearchOptimizer) target;
                long seq2 = time;
                // Same as kind 2, except that the payload is cast to ArrayList before it is
                // copied.
                ArrayList copy2 = new ArrayList((ArrayList) payload);
                boolean hasMore2 = copy2.size() >= 20;
                boolean isNewSearch2 = position == 0;
                optimizer2.listener.onResults(seq2, copy2, hasMore2, isNewSearch2);
                return;
        }
    }
}
