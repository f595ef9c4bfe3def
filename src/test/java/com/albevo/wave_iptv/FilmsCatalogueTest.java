/*
 * Drives the films catalogue and a film's details under Robolectric on the data FilmsTestSupport
 * seeds: 45 films in one VOD group and one series in a SERIE group. Screens load off the main
 * thread, so each step polls with waitFor instead of asserting at once. Clicks go through row,
 * which lays a list out so its item views exist. The intent the catalogue starts is read from its
 * shadow and passed to a new details build, as the platform would deliver it. giveAccount has to
 * write the account before the screen or intent that reads it is built.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.albevo.wave_iptv.entity.GroupLockEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;
import com.myapp.wave.R;

import app.customgroups.CustomGroupRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Date;

import iptvserver.IptvServer;


/** The films catalogue and a film's details, on a seeded playlist. */
@RunWith(RobolectricTestRunner.class)
public class FilmsCatalogueTest extends FilmsTestSupport {
    /**
     * setup runs the full lifecycle. The wait ends once the drawer's adapter exists and the first
     * group has put films on the grid, since both load asynchronously.
     */
    private FilmsActivity startCatalogue() throws InterruptedException {
        FilmsActivity activity = Robolectric.buildActivity(FilmsActivity.class).setup().get();
        waitFor(() -> activity.groupsAdapter != null && activity.filmsAdapter.getItemCount() > 0);
        return activity;
    }

    @Test
    public void catalogueListsGroupsWithCountsAndPagesAGroup() throws Exception {
        FilmsActivity activity = startCatalogue();
        RecyclerView drawer = activity.groupsList;
        // Four drawer rows: favourites at 0 and history at 1, as the later tests click them, then
        // the two seeded groups.
        assertEquals(4, drawer.getAdapter().getItemCount());
        assertEquals("Action", text(row(drawer, 2), R.id.drawer_group_name));
        assertEquals("45", text(row(drawer, 2), R.id.drawer_group_count));
        assertEquals("Drama", text(row(drawer, 3), R.id.drawer_group_name));
        assertEquals("1", text(row(drawer, 3), R.id.drawer_group_count));
        // The first group opened with its first page; scrolling to the end reads the next page.
        assertEquals(FilmsActivity.PAGE_SIZE, activity.filmsAdapter.getItemCount());
        // After scrolling to the end of the first page, loadMore reads the remaining 45 −
        // PAGE_SIZE films, and since all 45 are then shown, hasMoreData turns false.
        activity.contentGrid.scrollToPosition(FilmsActivity.PAGE_SIZE - 1);
        activity.loadMore();
        waitFor(() -> activity.filmsAdapter.getItemCount() == 45);
        assertFalse(activity.hasMoreData);
        // The series group; its card opens the series details.
        row(drawer, 3).performClick();
        waitFor(() -> activity.filmsAdapter.getItemCount() == 1);
        // The account must be stored before the click, because the intent built on the click
        // carries its username.
        giveAccount("http://127.0.0.1:1");
        row(activity.contentGrid, 0).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.albevo.wave_iptv.SerieDetailsActivity", next.getComponent().getClassName());
        // Opened from the start (no account extras), the details get the active playlist's account for get_series_info.
        assertEquals("demo", next.getStringExtra("username"));
        SerieEntity serie = next.getParcelableExtra("selected_serie");
        // The series id and title come from the row seeded in FilmsTestSupport, passed as a
        // Parcelable extra.
        assertEquals(7, serie.seriesId);
        assertEquals("The Series", serie.title);
    }

    @Test
    public void filmDetailsPlayFromStartThenResumeAndFavourite() throws Exception {
        giveAccount("http://127.0.0.1:1");
        FilmsActivity catalogue = startCatalogue();
        // Position 2 of the Action group's first page is expected to be Film 03.
        row(catalogue.contentGrid, 2).performClick();
        waitFor(() -> shadowOf(catalogue).peekNextStartedActivity() != null);
        Intent open = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), open.getComponent().getClassName());

        // Builds the details from the intent the catalogue started, then waits for the film to
        // load before reading its views.
        FilmDetailsActivity details = Robolectric.buildActivity(FilmDetailsActivity.class, open).setup().get();
        waitFor(() -> details.film != null);
        assertEquals("Film 03", text(details.getWindow().getDecorView(), R.id.tvFilmName));
        assertEquals("About film 3", text(details.getWindow().getDecorView(), R.id.film_details_description));
        details.findViewById(R.id.btnWatchMovie).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals("com.albevo.wave_iptv.VideoPlayerActivity", play.getComponent().getClassName());
        // With no progress stored, play starts at 0 and the player gets the film's stored
        // urlStream unchanged.
        assertEquals(0L, play.getLongExtra("start_position", -1));
        assertEquals("http://127.0.0.1/movie/u/p/3.mp4", play.getStringExtra("videoUrl"));
        // The account goes on to the player, which reads get_vod_info with it.
        assertEquals("demo", play.getStringExtra("username"));
        // A long press on Play lists the players (LongClickHandler 1): the app's own, then each app for a video of the film's URL.
        Uri url = Uri.parse("http://127.0.0.1:1/movie/demo/demo/3.mp4");
        // A made-up app that the package manager reports for a video intent on the URL above. That
        // URL is built from the account's server, username and password plus the film id, not from
        // the stored urlStream.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.example.player";
        other.nonLocalizedLabel = "Other player";
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(url, "video/*"), other);
        assertTrue(details.findViewById(R.id.btnWatchMovie).performLongClick());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView players = (RecyclerView) shadowOf(chooser).getView();
        // Two rows: the app's own player first, then the registered app.
        assertEquals(2, players.getAdapter().getItemCount());
        assertEquals("Other player", text(row(players, 1), R.id.tvPlayerLabel));
        // Choosing the other app starts an intent carrying the film's URL and aimed at that
        // package, and closes the chooser.
        row(players, 1).performClick();
        Intent external = shadowOf(details).getNextStartedActivity();
        assertEquals(url, external.getData());
        assertEquals("org.example.player", external.getPackage());
        assertFalse(chooser.isShowing());

        // The player saved a position: back on the details, the film resumes from it.
        offRun(() -> {
            FilmProgressEntity p = new FilmProgressEntity();
            p.userId = user;
            p.playlistId = playlist;
            p.filmId = 3;
            p.progress = 61_000;
            p.duration = 5_400_000;
            p.lastWatchedDate = new Date();
            db.getFilmProgressDao().saveFilmProgress(p);
        });
        // onResume is called directly to stand for coming back from the player, so the details
        // read progress again and show the resume button.
        details.onResume();
        View resume = details.findViewById(R.id.film_details_resume);
        waitFor(() -> resume.getVisibility() == View.VISIBLE);
        resume.performClick();
        Intent again = shadowOf(details).getNextStartedActivity();
        assertEquals(61_000L, again.getLongExtra("start_position", -1));
        assertTrue(again.getBooleanExtra("should_resume", false));

        // Favourite: the button flips and the favourites group lists the film.
        details.findViewById(R.id.btnFavorite).performClick();
        // Waits for the button's label to change to the "remove from favourites" text, which shows
        // the save finished.
        waitFor(() -> details.getString(R.string.text_retirer_des_favoris).equals(text(details.getWindow().getDecorView(), R.id.btnFavorite)));
        assertTrue(off(() -> db.getMovieFavoriteDao().isFavoriteMovie(3, user, playlist)));
        // Row 0 of the catalogue's drawer is the favourites group; it must list only the film just
        // added.
        row(catalogue.groupsList, 0).performClick();
        waitFor(() -> catalogue.filmsAdapter.getItemCount() == 1);
        assertEquals("Film 03", ((FilmEntity) catalogue.filmsAdapter.mediaList.get(0)).nom);
        // Taken out of the favourites on the details: the open favourites list drops it.
        details.findViewById(R.id.btnFavorite).performClick();
        // The catalogue is not clicked again, yet its open favourites list must drop the film and
        // show the empty view.
        waitFor(() -> !details.isFavorite && catalogue.filmsAdapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, catalogue.emptyView.getVisibility());
    }

    @Test
    public void filmDetailsShowTheProvidersInformationThenWhatThePlayerStored() throws Exception {
        // Serves provider answers from the stubs directory; it is stopped in finally so a failed
        // assertion does not leave it running.
        IptvServer server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        try {
            giveAccount(server.url());
            // The provider's film 201 as the import leaves it: name and rating, no information.
            FilmEntity film = new FilmEntity();
            film.id = 201;
            film.userId = user;
            film.playlistId = playlist;
            film.groupId = actionGroup;
            film.nom = "The Last Harbour";
            film.note = "7.4";
            // Inserted after giveAccount and before the catalogue starts, so the details can query
            // the server for this film.
            offRun(() -> db.getFilmDao().insertAll(java.util.List.of(film)));
            FilmsActivity catalogue = startCatalogue();
            // Opens film 201 directly rather than through a grid row; the intent it starts feeds
            // the details build.
            catalogue.openFilm(film);
            waitFor(() -> shadowOf(catalogue).peekNextStartedActivity() != null);
            ActivityController<FilmDetailsActivity> controller = Robolectric.buildActivity(FilmDetailsActivity.class,
                    shadowOf(catalogue).getNextStartedActivity()).setup();
            View root = controller.get().getWindow().getDecorView();
            // On the first open: what get_vod_info answers, then stored.
            waitFor(() -> text(root, R.id.film_details_description).equals("A harbour pilot races a storm to bring the last ship home."));
            assertEquals("Action, Drama · 01:39:00 · 7.4 · Ana Ruiz · Tom Hale, Mia Sorensen", text(root, R.id.film_details_info));
            assertEquals("2021-03-12", text(root, R.id.film_details_date));
            assertEquals("Ana Ruiz", off(() -> db.getFilmDao().getFilmById(201).realisateur));
            // Back from the player, which stored the film's information again: the details show it.
            offRun(() -> {
                FilmEntity stored = db.getFilmDao().getFilmById(201);
                stored.description = "A pilot, a storm, a ship.";
                db.getFilmDao().updateFilm(stored);
            });
            // pause then resume must show a description changed in the database after the first
            // load, so resuming reads the stored row again.
            controller.pause().resume();
            waitFor(() -> text(root, R.id.film_details_description).equals("A pilot, a storm, a ship."));
        } finally {
            server.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyListsWhatWasWatchedAndIsCleared() throws Exception {
        // contentId is a string; "5" points at the seeded film with id 5.
        offRun(() -> {
            WatchHistoryEntity h = new WatchHistoryEntity();
            h.userId = user;
            h.playlistId = playlist;
            h.contentType = "film";
            h.contentId = "5";
            db.getWatchHistoryDao().insertWatchEntry(h);
        });
        FilmsActivity activity = startCatalogue();
        // Row 1 of the drawer is the history group; isHistoryGroup confirms the screen switched to
        // it.
        row(activity.groupsList, 1).performClick();
        waitFor(() -> activity.isHistoryGroup && activity.filmsAdapter.getItemCount() == 1);
        assertEquals("Film 05", ((FilmEntity) activity.filmsAdapter.mediaList.get(0)).nom);
        // At the screen's own size (a phone's), text measured for real: the long group name leaves the grid room for its card.
        waitFor(() -> activity.contentGrid.getChildCount() == 1 && activity.contentGrid.getChildAt(0).getHeight() > 0);
        // Fewer columns than on a TV: the card is wide enough for its poster and title.
        assertTrue(activity.contentGrid.getChildAt(0).getWidth() >= 80 * activity.getResources().getDisplayMetrics().density);
        // The filter dialog's clear button empties the history: the grid goes to 0 and so does the
        // stored history, queried with a limit of 10.
        activity.findViewById(R.id.films_filter_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.films_filter_clear).performClick();
        waitFor(() -> activity.filmsAdapter.getItemCount() == 0);
        assertEquals(0, off(() -> db.getWatchHistoryDao().getWatchHistory(10, user, playlist)).size());
    }

    @Test
    public void lockedGroupAsksForThePin() throws Exception {
        // Locks the Drama series group and stores an active PIN of 1234 for the user.
        offRun(() -> {
            GroupLockEntity lock = new GroupLockEntity();
            lock.userId = user;
            lock.playlistId = playlist;
            lock.groupId = dramaSeries;
            db.getGroupLockDao().saveGroupLock(lock);
            ParentalCodeEntity code = new ParentalCodeEntity();
            code.userId = user;
            code.pinCode = "1234";
            code.isActive = true;
            db.getParentalCodeDao().saveParentalCode(code);
        });
        FilmsActivity activity = startCatalogue();
        // Row 3 is Drama. A wrong PIN gives the error toast and leaves the grid on the Action
        // group's first page.
        row(activity.groupsList, 3).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("0000");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.error_pin_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(FilmsActivity.PAGE_SIZE, activity.filmsAdapter.getItemCount());

        // A second click opens a new PIN dialog; waiting until the latest dialog is not the first
        // one avoids typing into the old one.
        row(activity.groupsList, 3).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != pin);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(second).getView()).setText("1234");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right PIN opens the group: one card, the series, and the title reads Drama.
        waitFor(() -> activity.filmsAdapter.getItemCount() == 1);
        assertEquals("Drama", activity.groupTitleView.getText().toString());
    }

    @Test
    public void aCustomGroupWhoseFirstFilmIsGoneShowsEachOtherFilmOnce() throws Exception {
        // The Weekend group gets 46 entries: film 99 first, though no film with that id is seeded,
        // then films 1 to 45.
        offRun(() -> {
            CustomGroupRepository groups = new CustomGroupRepository(db);
            long weekend = groups.createGroup(user, playlist, "VOD", "Weekend", null).id;
            groups.addItemToCustomGroup(weekend, 99, playlist, "VOD", user);
            for (int i = 1; i <= 45; i++) groups.addItemToCustomGroup(weekend, i, playlist, "VOD", user);
        });
        FilmsActivity activity = startCatalogue();
        // The custom group adds a fifth drawer row, at index 4.
        waitFor(() -> activity.groupsAdapter.getItemCount() == 5);
        row(activity.groupsList, 4).performClick();
        // The first page shows 39 cards, fewer than its entries, since the entry for film 99
        // yields no card.
        waitFor(() -> "Weekend".equals(activity.groupTitleView.getText().toString()) && activity.filmsAdapter.getItemCount() == 39);
        activity.loadMore();
        waitFor(() -> activity.filmsAdapter.getItemCount() == 45);
        // All 45 films appear, each exactly once, so the second page neither repeats nor skips a
        // film because of the missing entry.
        assertEquals(45, activity.filmsAdapter.mediaList.stream().mapToInt(f -> ((FilmEntity) f).id).distinct().count());
        assertFalse(activity.hasMoreData);
    }
}
