/*
 * Drives the search screen on the seeded playlist through one long test in which each step relies
 * on the one before. Kept keywords pile up ("film", "series", ...) until a long press removes one
 * and clear-all empties the list. Searches finish off the main thread, so await polls the main
 * looper until the adapter and the inProgress flag settle. A recognizer is registered before the
 * activity is built, and voice input is driven through Robolectric's speech recognizer shadow.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import android.app.AlertDialog;
import androidx.lifecycle.LiveData;

import app.iptv.util.ObjectHolder;
import app.ui.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import ui.SearchController;

/** The search screen over the seeded playlist: 3+ letters, filters, paging, history, opening a result, voice. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest extends FilmsTestSupport {

    /**
     * Unlike waitFor, it allows up to 20 s, advances the looper 20 ms a round, and fails through
     * assertTrue rather than with a message.
     */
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
        // ObjectHolder.instance is static and so outlives a single test; it is nulled before the
        // activity is built.
        ObjectHolder.instance = null;
        // A voice recognizer on the device shows the voice entry.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "voice";
        recognizer.activityInfo.name = "voice.Recognizer";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();

        // Two letters must not start a search, even after 500 ms of main-looper time.
        activity.searchView.setQuery("Fi", false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(0, activity.resultsAdapter.items.size());

        // Submitting "film" fills a first page of 20 results with more to come, and keeps "film"
        // as a keyword.
        activity.searchView.setQuery("film", true);
        await(() -> activity.resultsAdapter.items.size() == 20 && !activity.inProgress);
        assertTrue(activity.resultsAdapter.hasMore);
        assertEquals("film", activity.resultsAdapter.items.get(0).type);
        assertEquals(List.of("film"), ((LiveData<?>) activity.viewModel.secondary).getValue());

        // A separate SearchController built on the activity asks for page 1 and must add results
        // beyond the first 20.
        new SearchController(activity).onLoadMore(1);
        await(() -> activity.resultsAdapter.items.size() > 20 && !activity.inProgress);

        // With the series filter on, the first result is a series, and opening it starts the
        // series details.
        activity.filterSeriesButton.performClick();
        activity.searchView.setQuery("series", true);
        await(() -> !activity.resultsAdapter.items.isEmpty() && "serie".equals(activity.resultsAdapter.items.get(0).type));
        row(activity.resultsList, 0).performClick();
        assertEquals(SerieDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With the movies filter on, the opened film's id comes from the result's id string parsed
        // as an int.
        activity.filterMoviesButton.performClick();
        activity.searchView.setQuery("Film 07", true);
        await(() -> !activity.resultsAdapter.items.isEmpty() && "film".equals(activity.resultsAdapter.items.get(0).type));
        SearchResult first = activity.resultsAdapter.items.get(0);
        row(activity.resultsList, 0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Integer.parseInt(first.id), opened.getIntExtra("filmId", -1));

        // A long press on a kept keyword offers to delete it alone.
        int chip = ((List<?>) ((LiveData<?>) activity.viewModel.secondary).getValue()).indexOf("series");
        row(activity.keywordsList, chip).performLongClick();
        activity.keywordAdapter.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(!((List<?>) ((LiveData<?>) activity.viewModel.secondary).getValue()).contains("series"));
        assertTrue(((List<?>) ((LiveData<?>) activity.viewModel.secondary).getValue()).contains("film"));

        // Voice: the microphone permission first, then the words heard are searched.
        activity.voiceSearchButton.performClick();
        // With no microphone permission, the first click only asks for it, with request code 1002;
        // once it is granted, the second click starts listening.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.voiceSearchButton.performClick();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Film 12")));
        // Hands the recognizer the words "Film 12"; the screen must search them and put Film 12
        // first.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        await(() -> !activity.inProgress && "Film 12".equals(activity.resultsAdapter.items.get(0).title));

        // Clear-all asks for confirmation; once it is accepted and the looper is idle, no kept
        // keyword remains.
        new SearchController(activity).onClearAllClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((List<?>) ((LiveData<?>) activity.viewModel.secondary).getValue()).isEmpty());
    }
}
