/*
 * Handles the result of a count reload for FilmsActivity and refreshes only the category rows
 * whose counts changed. The result is a Pair of two ConcurrentHashMaps, which
 * FilmsActivity.changedIds compares with the idMapA and idMapB snapshots. The six prevMin values
 * are compared with the current CountCache counters to add the fixed ids -2, -1 and -1000. The
 * collected ids drive the CategoryAdapter and the groups adapter; then the loading flags are reset
 * and a reload requested meanwhile is started.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelUpdateCallback implements cc.ResultConsumer {
    public final FilmsActivity activity;
    public final HashMap idMapA;
    public final HashMap idMapB;
    public final int prevMinA;
    public final int prevMinB;
    public final int prevMinC;
    public final int prevMinD;
    public final int prevMinE;
    public final int prevMinF;

    public ChannelUpdateCallback(FilmsActivity activity, HashMap idMapA, HashMap idMapB, int prevMinA, int prevMinB, int prevMinC, int prevMinD, int prevMinE, int prevMinF) {
        this.activity = activity;
        this.idMapA = idMapA;
        this.idMapB = idMapB;
        this.prevMinA = prevMinA;
        this.prevMinB = prevMinB;
        this.prevMinC = prevMinC;
        this.prevMinD = prevMinD;
        this.prevMinE = prevMinE;
        this.prevMinF = prevMinF;
    }

    public final void accept(Object obj) {
        FilmsActivity filmsActivity = this.activity;
        HashMap idMapA = this.idMapA;
        HashMap idMapB = this.idMapB;
        int prevMinA = this.prevMinA;
        int prevMinB = this.prevMinB;
        int prevMinC = this.prevMinC;
        int prevMinD = this.prevMinD;
        int prevMinE = this.prevMinE;
        int prevMinF = this.prevMinF;
        Pair pair = (Pair) obj;
        filmsActivity.getClass();
        ConcurrentHashMap first = (ConcurrentHashMap) pair.first;
        ConcurrentHashMap second = (ConcurrentHashMap) pair.second;
        HashSet hashSet = new HashSet();
        hashSet.addAll(FilmsActivity.changedIds(idMapA, first));
        hashSet.addAll(FilmsActivity.changedIds(idMapB, second));
        // Current counters are clamped at 0 before the compare, so a stored 0 against a cache
        // value of -1 counts as unchanged, while 0 against 3 adds -2.
        if (prevMinA != Math.max(0, CountCache.favoritesCount) || prevMinB != Math.max(0, CountCache.favoritesTotal)) {
            hashSet.add(-2L);
        }
        if (prevMinC != Math.max(0, CountCache.historyCount) || prevMinD != Math.max(0, CountCache.historyTotal)) {
            hashSet.add(-1L);
        }
        if (prevMinE != Math.max(0, CountCache.recentCount) || prevMinF != Math.max(0, CountCache.recentTotal)) {
            hashSet.add(-1000L);
        }
        RecyclerView recyclerView = filmsActivity.categoriesView;
        if (recyclerView != null && (recyclerView.getAdapter() instanceof CategoryAdapter)) {
            CategoryAdapter adapter = (CategoryAdapter) filmsActivity.categoriesView.getAdapter();
            if (adapter != null) {
                // With no changed id every category is refreshed. Otherwise a UiActionRunnable
                // with mode 26 carries the ids; it runs on the UI thread when the adapter's
                // context is an Activity, and directly on the current thread otherwise.
                if (hashSet.isEmpty()) {
                    adapter.refreshAll();
                } else if (hashSet.isEmpty()) {
                    adapter.refreshAll();
                } else {
                    UiActionRunnable uiActionRunnable = new UiActionRunnable(adapter, hashSet, 26);
                    Context context = adapter.context;
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(uiActionRunnable);
                    } else {
                        uiActionRunnable.run();
                    }
                }
            }
        }
        // With no changed id the groups adapter receives both new maps. Otherwise only the rows
        // whose id indexOf finds are notified, and ids reported with a negative index are skipped.
        if (filmsActivity.groupsAdapter != null) {
            if (hashSet.isEmpty()) {
                filmsActivity.groupsAdapter.updateCounts(first, second);
            } else {
                FilmsGroupsAdapter filmsGroupsAdapter = filmsActivity.groupsAdapter;
                filmsGroupsAdapter.getClass();
                if (hashSet.isEmpty()) {
                    filmsGroupsAdapter.updateCounts(null, null);
                } else {
                    Iterator it = hashSet.iterator();
                    while (it.hasNext()) {
                        Long id = (Long) it.next();
                        if (id != null) {
                            int index = filmsGroupsAdapter.indexOf(id);
                            if (index >= 0) {
                                filmsGroupsAdapter.notifyItemChanged(index);
                            }
                        }
                    }
                }
            }
        }
        filmsActivity.countsLoaded = true;
        filmsActivity.countsLoading = false;
        // The pending flag is cleared before reloadCounts runs, so a request made during that
        // reload can set it again and is not lost.
        if (filmsActivity.countsReloadPending) {
            filmsActivity.countsReloadPending = false;
            filmsActivity.reloadCounts();
        }
    }
}
