/*
 * Routes values from several observed sources into the global search screen, with the mode given
 * at construction choosing the handling. Modes 0 and 2 hand a non-null list to the results adapter
 * and redraw it. Mode 1 fills the keyword adapter and slides the keyword list in or out. Mode 3,
 * mode 4 and any other mode pass a non-null value to the adapter's film, series or local result
 * display. Every branch works on fields of the one activity passed in, and modes 0 to 2 use its
 * adapters without a null check, so those must be set before values arrive.
 */
package app.ui;

import android.view.View;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.GlobalSearchActivity;
import adapter.SearchKeywordsHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * One observer serves several LiveData sources. The mode decides how the value is cast and where
 * it goes. Each mode needs one payload type: a List for 0–2 and the favourite ids for the rest.
 * Any other type throws ClassCastException.
 */
public final class GlobalSearchObserver implements Observer<Object> {
    /**
     * Selects the branch in onChanged: 0 and 2 behave alike, 1 drives the keyword list, 3 and 4
     * show film and series results, and any other value shows local results.
     */
    public final int mode;
    public final com.albevo.wave_iptv.GlobalSearchActivity activity;

    public GlobalSearchObserver(com.albevo.wave_iptv.GlobalSearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object result) {
        GlobalSearchActivity activity = this.activity;
        switch (mode) {
            case 0:
                List results = (List) result;

                if (results != null) {
                    activity.resultsAdapter.setResults(results);

                    // Redraws every row after the list swap, since no per-item change is reported.
                    activity.resultsAdapter.notifyDataSetChanged();

                }
                return;
            case 1:
                List keywords = (List) result;

                // Null and empty are treated alike: both hide the keyword list.
                if (keywords == null || keywords.isEmpty()) {
                    if (activity.keywordsList.getVisibility() == View.VISIBLE) {
                        // The listener is set on the shared slide-out animation right after
                        // starting it, replacing any listener set on that animation object
                        // earlier.
                        activity.keywordsList.startAnimation(activity.slideOutAnimation);
                        activity.slideOutAnimation.setAnimationListener(new AnimationCallback(activity, 2));
                    } else {
                        // Covers both INVISIBLE and GONE: the list is switched to GONE without
                        // animating, and the activity is still told that visibility changed.
                        activity.keywordsList.setVisibility(View.GONE);
                        activity.onKeywordsVisibilityChanged();
                    }

                } else {
                    SearchKeywordsHolder keywordAdapter = activity.keywordAdapter;
                    // Copies the list so later changes to the observed list do not alter the
                    // adapter's data.
                    keywordAdapter.keywords = new ArrayList<>(keywords);
                    keywordAdapter.notifyDataSetChanged();
                    // The slide-in plays only on the move from hidden to visible, so repeated
                    // keyword updates while the list is shown do not restart the animation.
                    if (activity.keywordsList.getVisibility() != View.VISIBLE) {
                        activity.keywordsList.setVisibility(View.VISIBLE);
                        activity.keywordsList.startAnimation(activity.slideInAnimation);
                        activity.onKeywordsVisibilityChanged();
                    }
                }
                return;
            case 2:
                List resultss = (List) result;

                if (resultss != null) {
                    activity.resultsAdapter.setResults(resultss);

                    activity.resultsAdapter.notifyDataSetChanged();

                }
                return;
            case 3:
                Object filmResults = result;

                if (filmResults != null) {
                    // Unlike modes 0 and 2, this adapter reference is null-checked before use.
                    GlobalSearchAdapter currentAdapter = activity.resultsAdapter;
                    if (currentAdapter != null) currentAdapter.showFilmResults(filmResults);

                }
                return;
            case 4:
                Object seriesResults = result;

                if (seriesResults != null) {
                    GlobalSearchAdapter currentAdapter = activity.resultsAdapter;
                    if (currentAdapter != null) currentAdapter.showSeriesResults(seriesResults);

                }
                return;
            // Any mode other than 0 to 4 lands here.
            default:
                Object localResults = result;

                if (localResults != null) {
                    GlobalSearchAdapter currentAdapter = activity.resultsAdapter;
                    if (currentAdapter != null)
                        currentAdapter.showLocalResults(localResults);

                }
                return;
        }
    }
}
