/*
 * Handles the search screen's list callbacks by reading and writing state kept on the host
 * activity. A page request does nothing while a search is running or when the adapter reports no
 * more results. Otherwise it marks the search as busy, records the page and runs a PlayFilmTask on
 * the activity's search executor with the active playlist and the current query, filter and mode.
 * Keyword taps resubmit through the search view, and the long-press and clear-all paths only open
 * dialogs.
 */
package ui;

import com.albevo.wave_iptv.GlobalSearchActivity;

import java.util.concurrent.CompletableFuture;

import adapter.SearchKeywordsHolder;
import app.data.SessionManager2;
import app.ui.GlobalSearchAdapter;
import app.ui.PlayFilmTask;
import app.ui.SearchResult;

/**
 * The search screen's list callbacks: the next page of results, a long press on a result (its
 * description), a kept keyword (searched again) and clearing the kept keywords.
 */
public final class SearchController implements GlobalSearchAdapter.OnLoadMoreListener, GlobalSearchAdapter.OnItemLongClickListener,
        SearchKeywordsHolder.OnKeywordClickListener, SearchKeywordsHolder.OnClearAllClickListener {
    public final GlobalSearchActivity host;

    public SearchController(GlobalSearchActivity host) {
        this.host = host;
    }

    @Override
    public void onLoadMore(int nextPage) {
        GlobalSearchActivity activity = host;
        // Both early exits clear the adapter's loadingMore flag, so the request is not left marked
        // as pending.
        if (activity.inProgress || !activity.resultsAdapter.hasMore) {
            activity.resultsAdapter.loadingMore = false;
            return;
        }
        // The flag is set before the task is queued, so repeat calls return at the guard above.
        activity.inProgress = true;
        activity.resultsAdapter.currentPage = nextPage;
        long playlistId = SessionManager2.getInstance(activity).getActivePlaylistId();
        CompletableFuture.runAsync(new PlayFilmTask(activity, activity.activeSearchId, playlistId, activity.query,
                activity.searchFilter, activity.searchMode, 1), activity.searchExecutor);
    }

    @Override
    public boolean onItemLongClick(SearchResult result) {
        new android.app.AlertDialog.Builder(host).setTitle(result.title)
                .setMessage(result.description != null ? result.description : result.subtitle)
                .setPositiveButton(com.myapp.wave.R.string.btn_ok, null).show();
        return true;
    }

    @Override
    public void onKeywordClick(String keyword) {
        // Passing true asks the search view to submit the query as well as fill in its text.
        host.searchView.setQuery(keyword, true);
    }

    @Override
    public void onClearAllClick() {
        // OK hands off to DialogClickHandler with kind 0, and Cancel has no listener, so it only
        // dismisses the dialog.
        new android.app.AlertDialog.Builder(host)
                .setMessage(com.myapp.wave.R.string.search_keywords_clear_confirm)
                .setPositiveButton(com.myapp.wave.R.string.btn_ok, new app.ui.DialogClickHandler(host, 0))
                .setNegativeButton(com.myapp.wave.R.string.text_annuler, null)
                .show();
    }
}
