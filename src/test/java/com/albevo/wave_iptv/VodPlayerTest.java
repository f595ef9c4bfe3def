package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.myapp.wave.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import iptvserver.IptvServer;
import player.PlaybackTestSupport;

/** Job 20: the VOD player plays the stand-in's files, for real, through Robolectric's codecs. */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerTest extends FilmsTestSupport {
    private IptvServer server;

    @Before
    public void startServer() throws Exception {
        PlaybackTestSupport.addDecoders();
        server = IptvServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private VideoPlayerActivity playing(ActivityController<VideoPlayerActivity> controller) throws Exception {
        VideoPlayerActivity activity = controller.get();
        waitFor(() -> activity.player != null);
        assertTrue(PlaybackTestSupport.runUntil(activity.player, () -> activity.player.isPlaying(), 15000));
        return activity;
    }

    @Test
    public void filmFromItsDetailsPlaysSavesItsPositionOnExitAndResumesThere() throws Exception {
        offRun(() -> {
            FilmEntity film = db.getFilmDao().findOneInRange(3, user, playlist);
            film.urlStream = server.url() + "/movie/demo/demo/201.mp4";
            db.getFilmDao().updateFilm(film);
        });
        Intent open = new Intent(context(), FilmDetailsActivity.class).putExtra("filmId", 3);
        FilmDetailsActivity details = Robolectric.buildActivity(FilmDetailsActivity.class, open).setup().get();
        waitFor(() -> details.film != null);
        details.findViewById(R.id.btnWatchMovie).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();

        ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        VideoPlayerActivity player = playing(first);
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.getCurrentPosition() >= 700, 15000));
        player.player.pause();
        long stoppedAt = player.player.getCurrentPosition();
        first.pause().stop().destroy();
        waitFor(() -> {
            try {
                FilmProgressEntity saved = off(() -> db.getFilmProgressDao().getFilmProgress(3, user, playlist));
                return saved != null && saved.progress == stoppedAt;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Back on the details: the film resumes where the player stopped.
        details.onResume();
        View resume = details.findViewById(R.id.film_details_resume);
        waitFor(() -> resume.getVisibility() == View.VISIBLE);
        resume.performClick();
        Intent again = shadowOf(details).getNextStartedActivity();
        assertEquals(stoppedAt, again.getLongExtra("start_position", -1));
        VideoPlayerActivity resumed = playing(Robolectric.buildActivity(VideoPlayerActivity.class, again).setup());
        assertTrue(resumed.player.getCurrentPosition() >= stoppedAt);
    }
}
