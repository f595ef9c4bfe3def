package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.app.AlertDialog;
import androidx.lifecycle.LiveData;

import app.iptv.util.ObjectHolder;
import app.ui.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ui.SearchController;

/** Job 21: the search screen over the seeded playlist: 3+ letters, filters, paging, history, opening a result. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest extends FilmsTestSupport {

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void threeLettersListResultsThatPageAndOpenAndTheKeywordIsKeptAndCleared() throws Exception {
        ObjectHolder.instance = null;
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();

        activity.searchView.setQuery("Fi", false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(0, activity.resultsAdapter.items.size());

        activity.searchView.setQuery("film", true);
        await(() -> activity.resultsAdapter.items.size() == 20 && !activity.inProgress);
        assertTrue(activity.resultsAdapter.hasMore);
        assertEquals("film", activity.resultsAdapter.items.get(0).type);
        assertEquals(List.of("film"), ((LiveData<?>) activity.viewModel.secondary).getValue());

        new SearchController(activity).onLoadMore(1);
        await(() -> activity.resultsAdapter.items.size() > 20 && !activity.inProgress);

        activity.filterSeriesButton.performClick();
        activity.searchView.setQuery("series", true);
        await(() -> !activity.resultsAdapter.items.isEmpty() && "serie".equals(activity.resultsAdapter.items.get(0).type));
        row(activity.resultsList, 0).performClick();
        assertEquals(SerieDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.filterMoviesButton.performClick();
        activity.searchView.setQuery("Film 07", true);
        await(() -> !activity.resultsAdapter.items.isEmpty() && "film".equals(activity.resultsAdapter.items.get(0).type));
        SearchResult first = activity.resultsAdapter.items.get(0);
        row(activity.resultsList, 0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Integer.parseInt(first.id), opened.getIntExtra("filmId", -1));

        new SearchController(activity).onClearAllClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((List<?>) ((LiveData<?>) activity.viewModel.secondary).getValue()).isEmpty());
    }
}
