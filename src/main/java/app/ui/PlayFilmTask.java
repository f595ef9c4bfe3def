package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.GlobalSearchActivity;

import app.data.SessionManager2;

/**
 * Background task chosen by kind. Kind 1: one page of a global search (the adapter's current
 * page) through the activity's SearchOptimizer, whose listener gets the results; a request that
 * is no longer the current search is not sent.
 */
public final class PlayFilmTask implements Runnable {
    public final Object owner;
    public final long requestId;
    public final long playlistId;
    public final String query;
    public final String filter;
    public final String mode;
    public final int kind;

    public PlayFilmTask(GlobalSearchActivity activity, long requestId, long playlistId, String query, String filter, String mode, int kind) {
        this.owner = activity;
        this.requestId = requestId;
        this.playlistId = playlistId;
        this.query = query;
        this.filter = filter;
        this.mode = mode;
        this.kind = kind;
    }

    @Override
    public void run() {
        GlobalSearchActivity activity = (GlobalSearchActivity) owner;
        if (!activity.isCurrentSearch(requestId)) {
            Log.d("GlobalSearchActivity", "Recherche périmée non lancée (requestId=" + requestId + ")");
            return;
        }
        long userId = SessionManager2.getInstance(activity).getUserId();
        activity.searchManager.search(requestId, userId, playlistId, query, filter, activity.resultsAdapter.currentPage, requestId, mode);
    }
}
