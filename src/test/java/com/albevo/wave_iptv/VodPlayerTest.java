/*
 * Drives the VOD player end to end against a local IPTV server started before each test and
 * stopped after it, with decoders registered so files really play under Robolectric. Most tests
 * open VideoPlayerActivity from an intent, either built by hand through film() or captured from
 * the details screen that would start it. They then wait through playing() until playback runs
 * before asserting on position, tracks, saved progress, history or UI state. A few tests call the
 * activity's static helpers directly: the decoder fallback and the HDR track choice. Database rows
 * are read and written through the inherited off and offRun helpers.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;
import com.google.common.collect.ImmutableList;
import com.myapp.wave.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.data.BillingHelper;
import app.iptv.util.IptvUtils;
import iptvserver.IptvServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import player.PlaybackTestSupport;

/** The VOD player plays the stand-in's files, for real, through Robolectric's codecs. */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerTest extends FilmsTestSupport {
    /**
     * Set fresh in startServer before every test; every test URL is built from its url().
     */
    private IptvServer server;

    @Before
    public void startServer() throws Exception {
        // Decoders are registered before any player is built so that the MP4 and MKV files can be
        // decoded.
        PlaybackTestSupport.addDecoders();
        server = IptvServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Blocks until the activity has created its player and that player reports playing, failing
     * the test if playback has not begun within the 15000 budget; it returns the activity so
     * callers can work on the started player.
     */
    private VideoPlayerActivity playing(ActivityController<VideoPlayerActivity> controller) throws Exception {
        VideoPlayerActivity activity = controller.get();
        // The player field is filled asynchronously after setup, so it is polled before runUntil
        // dereferences it.
        waitFor(() -> activity.player != null);
        assertTrue(PlaybackTestSupport.runUntil(activity.player, () -> activity.player.isPlaying(), 15000));
        return activity;
    }

    @Test
    public void filmFromItsDetailsPlaysSavesItsPositionOnExitAndResumesThere() throws Exception {
        offRun(() -> {
            // Film 3 is pointed at an MP4 on the local server so the details screen's play button
            // starts a real stream.
            FilmEntity film = db.getFilmDao().findOneInRange(3, user, playlist);
            film.urlStream = server.url() + "/movie/demo/demo/201.mp4";
            db.getFilmDao().updateFilm(film);
        });
        Intent open = new Intent(context(), FilmDetailsActivity.class).putExtra("filmId", 3);
        FilmDetailsActivity details = Robolectric.buildActivity(FilmDetailsActivity.class, open).setup().get();
        // The film loads in the background; clicking before it arrives would start nothing.
        waitFor(() -> details.film != null);
        details.findViewById(R.id.btnWatchMovie).performClick();
        // The click only records an intent under Robolectric; the player is built from that intent
        // so the extras the details screen sets are the ones tested.
        Intent play = shadowOf(details).getNextStartedActivity();

        ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        VideoPlayerActivity player = playing(first);
        // Waiting past 700 ms gives a non-zero position to save, so the later equality check
        // cannot pass on a default value.
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.getCurrentPosition() >= 700, 15000));
        // Pausing freezes the position; without it stoppedAt would drift from what the activity
        // saves during teardown.
        player.player.pause();
        long stoppedAt = player.player.getCurrentPosition();
        // Pause, stop and destroy run the same lifecycle as leaving the player; the progress is
        // written asynchronously, hence the poll that follows.
        first.pause().stop().destroy();
        waitFor(() -> {
            try {
                FilmProgressEntity saved = off(() -> db.getFilmProgressDao().getFilmProgress(3, user, playlist));
                // Requires an exact match: for example stoppedAt 812 and a stored 812 pass, while
                // a stored 830 would show playback kept running after the pause.
                return saved != null && saved.progress == stoppedAt;
            } catch (Exception e) {
                // Rethrowing as AssertionError fails the test at once instead of letting waitFor
                // retry a broken query.
                throw new AssertionError(e);
            }
        });

        // Back on the details: the film resumes where the player stopped.
        details.onResume();
        View resume = details.findViewById(R.id.film_details_resume);
        // The resume button appears only once the details screen has reread the saved progress
        // after onResume.
        waitFor(() -> resume.getVisibility() == View.VISIBLE);
        resume.performClick();
        Intent again = shadowOf(details).getNextStartedActivity();
        // The default of -1 makes a missing extra fail rather than match.
        assertEquals(stoppedAt, again.getLongExtra("start_position", -1));
        VideoPlayerActivity resumed = playing(Robolectric.buildActivity(VideoPlayerActivity.class, again).setup());
        // At least, not equal, because the resumed player keeps advancing before this read.
        assertTrue(resumed.player.getCurrentPosition() >= stoppedAt);
    }

    /**
     * Opens the series details for id 301 with the server's address and the demo account in the
     * extras, and returns once the seasons adapter exists, a sign that the provider's season list
     * has arrived.
     */
    private SerieDetailsActivity seriesDetails() throws Exception {
        SerieEntity serie = new SerieEntity();
        serie.seriesId = 301;
        serie.title = "Northern Lights";
        serie.releaseDate = "2020-10-01";
        serie.cast = "Erik Lund, Hana Berg";
        serie.director = "Ingrid Vale";
        Intent open = new Intent(context(), SerieDetailsActivity.class).putExtra("selected_serie", serie)
                .putExtra("serverUrl", server.url()).putExtra("username", "demo").putExtra("password", "demo");
        SerieDetailsActivity details = Robolectric.buildActivity(SerieDetailsActivity.class, open).setup().get();
        waitFor(() -> details.seasonAdapter != null);
        return details;
    }

    @Test
    public void seriesDetailsLoadSeasonsFromTheProviderAndAnEpisodeOpensThePlayer() throws Exception {
        SerieDetailsActivity details = seriesDetails();
        // Name, cast and director come from their own fields.
        assertEquals("Northern Lights", text(details.getWindow().getDecorView(), R.id.tvSerieName));
        assertEquals("Erik Lund, Hana Berg", text(details.getWindow().getDecorView(), R.id.tvCast));
        assertEquals("Ingrid Vale", text(details.getWindow().getDecorView(), R.id.tvDirector));
        // Two seasons in the season list, but only two episode rows while four episodes of series
        // 301 are stored, so the episode list shows a subset rather than every episode.
        assertEquals(2, details.seasonAdapter.getItemCount());
        RecyclerView episodes = details.episodesRecycler;
        assertEquals(2, episodes.getAdapter().getItemCount());
        assertEquals(4, off(() -> db.getEpisodeDao().getEpisodesBySerie("301")).size());
        // The favourite button marks the series.
        details.favoriteButton.performClick();
        // The favourite is written off the main thread, so the flag is polled until the database
        // reports it.
        waitFor(() -> {
            try {
                return off(() -> db.getSerieFavoriteDao().isFavoriteSerie(301, user, playlist));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Row index 1 of the shown episodes is expected to launch episode 30112.
        row(episodes, 1).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("30112", play.getStringExtra("episodeId"));
        VideoPlayerActivity player = playing(Robolectric.buildActivity(VideoPlayerActivity.class, play).setup());
        // The player keeps the episode id from the intent, which the next-episode and autoplay
        // steps rely on.
        assertEquals("30112", player.currentEpisodeId);
    }

    @Test
    public void nextEpisodeAndAutoplayMoveOnThroughTheSeasons() throws Exception {
        SerieDetailsActivity details = seriesDetails();
        row(details.episodesRecycler, 0).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        VideoPlayerActivity player = playing(Robolectric.buildActivity(VideoPlayerActivity.class, play).setup());
        assertEquals("30111", player.currentEpisodeId);
        // "Next episode" starts the following one of the season.
        player.playNextEpisode();
        // Switching episodes rebuilds the player, so both the new id and a non-null player are
        // awaited before runUntil uses it.
        waitFor(() -> "30112".equals(player.currentEpisodeId) && player.player != null);
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying(), 15000));
        // Back from the background, the player starts the URL it holds: the new episode's.
        assertTrue(player.currentUrl, player.currentUrl.contains("/30112."));
        // At its end, autoplay starts the first episode of the next season.
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> "30121".equals(player.currentEpisodeId), 20000));
    }

    @Test
    public void decoderErrorsFallBackToSoftwareDecodingThenToHlsOnce() throws Exception {
        // Built by hand with the film's id, stream URL, user and playlist, the same extras film()
        // builds.
        Intent play = new Intent(context(), VideoPlayerActivity.class).putExtra("filmId", 3)
                .putExtra("videoUrl", server.url() + "/movie/demo/demo/201.mp4")
                .putExtra("userId", user).putExtra("playlistId", playlist);
        // The first run must be playing so the fallbacks that follow restart an existing session.
        VideoPlayerActivity activity = playing(Robolectric.buildActivity(VideoPlayerActivity.class, play).setup());
        // Carries the decoder-initialisation code, the error the fallback reacts to below; the 404
        // built next carries a bad-HTTP-status code instead and is refused.
        PlaybackException decoderError = new PlaybackException("decoder", new IllegalStateException("codec"),
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
        // A source error is not the decoder fallback's business.
        assertFalse(VideoPlayerActivity.tryDecoderFallback(activity,
                new PlaybackException("404", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)));

        // First decoder failure: the same film again, with software decoders preferred.
        assertTrue(VideoPlayerActivity.tryDecoderFallback(activity, decoderError));
        // The first fallback sets preferSoftwareDecoding and rebuilds the player asynchronously,
        // hence the wait on both.
        waitFor(() -> activity.preferSoftwareDecoding && activity.player != null);
        assertTrue(PlaybackTestSupport.runUntil(activity.player, () -> activity.player.isPlaying(), 15000));
        // Second: the provider's HLS form of the same stream, only once.
        assertTrue(VideoPlayerActivity.tryDecoderFallback(activity, decoderError));
        // The second fallback rewrites the intent's videoUrl from 201.mp4 to 201.m3u8 and restarts
        // with it; currentUrl follows that extra.
        waitFor(() -> activity.getIntent().getStringExtra("videoUrl").endsWith("/201.m3u8"));
        assertTrue(activity.currentUrl.endsWith("/201.m3u8"));
        // A third decoder failure on the HLS stream returns false, so the two fallbacks never
        // loop.
        assertFalse(VideoPlayerActivity.tryDecoderFallback(activity, decoderError));
    }

    /**
     * Builds a player intent for film 3 with the given file name under the server's movie path and
     * the test's user and playlist.
     */
    private Intent film(String file) {
        return new Intent(context(), VideoPlayerActivity.class).putExtra("filmId", 3)
                .putExtra("videoUrl", server.url() + "/movie/demo/demo/" + file)
                .putExtra("userId", user).putExtra("playlistId", playlist);
    }

    /**
     * Scans every track group and returns the language of the first selected track of the given
     * type, or null when none of that type is selected, so a picker's effect is read from the
     * player itself rather than from the dialog.
     */
    private static String selected(VideoPlayerActivity activity, int type) {
        for (Tracks.Group group : activity.player.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (group.getType() == type && group.isTrackSelected(i)) return group.getTrackFormat(i).language;
            }
        }
        return null;
    }

    @Test
    public void pickersListAndSwitchTheStreamsTracksAndDisplayAndAudioDelayChoicesAreKept() throws Exception {
        // Iron Valley's file (the stand-in's clip.mkv) has English and French sound and subtitles.
        VideoPlayerActivity activity = playing(Robolectric.buildActivity(VideoPlayerActivity.class, film("203.mkv")).setup());
        activity.findViewById(R.id.btnAudio).performClick();
        AlertDialog audio = (AlertDialog) ShadowDialog.getLatestDialog();
        // One entry per audio track; the current one carries a trailing check mark, here the
        // first.
        assertEquals(2, audio.getListView().getAdapter().getCount());
        assertTrue(audio.getListView().getAdapter().getItem(0).toString().endsWith("✓"));
        // Clicks position 1, the second audio track, which the next line expects to be the French
        // one.
        audio.getListView().performItemClick(null, 1, 1);
        assertTrue(PlaybackTestSupport.runUntil(activity.player, () -> "fr".equals(selected(activity, C.TRACK_TYPE_AUDIO)), 5000));
        // Subtitles: "none", the appearance entry, then the two tracks.
        activity.findViewById(R.id.btnSubtitles).performClick();
        AlertDialog subtitles = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four rows, so position 2 is the first subtitle track, English.
        assertEquals(4, subtitles.getListView().getAdapter().getCount());
        subtitles.getListView().performItemClick(null, 2, 2);
        assertTrue(PlaybackTestSupport.runUntil(activity.player, () -> "en".equals(selected(activity, C.TRACK_TYPE_TEXT)), 5000));

        // "Fill the screen" is applied and kept for this film.
        activity.findViewById(R.id.btnAspectRatio).performClick();
        AlertDialog aspect = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the aspect dialog maps to RESIZE_MODE_ZOOM.
        aspect.getListView().performItemClick(null, 1, 1);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.playerView.getResizeMode());

        // Audio delay +100 ms: applied to the audio path and kept for this film.
        new app.ui.PlayerActionTask(activity, 26).run();
        Dialog delay = ShadowDialog.getLatestDialog();
        // Two increase clicks, then apply, bring the value to 100, which the activity holds in
        // lastPosition.
        delay.findViewById(R.id.btnIncrease).performClick();
        delay.findViewById(R.id.btnIncrease).performClick();
        delay.findViewById(R.id.btnApply).performClick();
        assertEquals(100L, activity.lastPosition);
        // A positive sample delay in the audio processor shows the delay reaches the audio path
        // and is not only stored.
        assertTrue(activity.audioOffsetProcessor.delaySamples > 0);

        // The controls, shown by a key, hide again after 5 s.
        activity.showControls();
        View controls = activity.playerView.findViewById(R.id.controls_container);
        // Advancing the looper 6 s passes the 5 s hide timer; the flag flips at once while the
        // view's visibility is polled for.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(activity.controlsVisible);
        waitFor(() -> controls.getVisibility() == View.GONE);

        // The next start of the film uses both choices and the chosen sound.
        VideoPlayerActivity again = playing(Robolectric.buildActivity(VideoPlayerActivity.class, film("203.mkv")).setup());
        // A new activity for the same film reads back both stored choices.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, again.playerView.getResizeMode());
        assertEquals(100L, again.lastPosition);
    }

    /**
     * Returns the size of the latest history, up to 10 entries, but -1 when the newest entry is
     * not film 3, so a history led by other content never satisfies the size check: one entry with
     * content id 3 gives 1, one entry with another id gives -1.
     */
    private int historySize() {
        try {
            List<?> history = off(() -> db.getWatchHistoryDao().getWatchHistory(10, user, playlist));
            return history.isEmpty() || "3".equals(((WatchHistoryEntity) history.get(0)).contentId) ? history.size() : -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFilmPlayedPastAMinuteIsInTheHistoryAndPlaysOnAfterTheBackground() throws Exception {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, film("203.mkv")).setup();
        VideoPlayerActivity activity = playing(controller);
        // 61 s is just past the one-minute mark the history rule needs.
        activity.player.seekTo(61_000);
        // A poll every 5 s of the looper's clock saves the film once it plays past a minute. On a busy machine the
        // clip decodes faster than runUntil moves that clock and could end first: the clock goes to the poll at once.
        assertTrue(PlaybackTestSupport.runUntil(activity.player, () -> activity.player.isPlaying() && activity.player.getCurrentPosition() >= 61_000, 15000));
        // Moves the looper clock 5 s so the periodic poll runs at least once.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(PlaybackTestSupport.runUntil(activity.player, () -> historySize() == 1, 15000));
        // To the background and back: the film plays on from where it was.
        long left = activity.player.getCurrentPosition();
        // Pause, stop, start and resume reuse the same activity instance, as returning from the
        // background does.
        controller.pause().stop().start().resume();
        VideoPlayerActivity back = playing(controller);
        // The player continues from its position instead of restarting at zero.
        assertTrue(back.player.getCurrentPosition() >= left);
    }

    @Test
    public void onlyHdrVideoTracksCountAsHdr() {
        // Two H.264 formats in one group: a 1080p SDR one at index 0 and a 720p HDR one at index
        // 1, marked by the ST2084 transfer.
        Format sdr = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1920).setHeight(1080).build();
        Format hdr = sdr.buildUpon().setWidth(1280).setHeight(720)
                .setColorInfo(new ColorInfo.Builder().setColorTransfer(C.COLOR_TRANSFER_ST2084).build()).build();
        Tracks tracks = new Tracks(ImmutableList.of(new Tracks.Group(new TrackGroup(sdr, hdr), false,
                new int[] {C.FORMAT_HANDLED, C.FORMAT_HANDLED}, new boolean[2])));
        // With HDR allowed the override picks index 1, the HDR track, despite its lower
        // resolution; without it, index 0.
        assertEquals(ImmutableList.of(1), VideoPlayerActivity.findVideoTrackOverride(tracks, true).support);
        assertEquals(ImmutableList.of(0), VideoPlayerActivity.findVideoTrackOverride(tracks, false).support);
    }

    @Test
    public void aMissingFileShowsTheErrorAndClosesThePlayer() throws Exception {
        // 299.mp4 is not served, so the player fails to load and finishes itself.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, film("299.mp4")).setup().get();
        waitFor(() -> activity.isFinishing());
        // The latest toast must be the error string resource, not another message.
        assertEquals(activity.getString(R.string.toast_erreur_lors_de_la_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoPanelIsPremiumAndShowsTheFilm() throws Exception {
        Intent play = new Intent(context(), VideoPlayerActivity.class).putExtra("filmId", 3)
                .putExtra("videoUrl", server.url() + "/movie/demo/demo/201.mp4")
                .putExtra("userId", user).putExtra("playlistId", playlist);
        VideoPlayerActivity activity = playing(Robolectric.buildActivity(VideoPlayerActivity.class, play).setup());
        // The clip has no subtitle track: a toast instead of an empty list.
        activity.findViewById(R.id.btnSubtitles).performClick();
        assertEquals(activity.getString(R.string.toast_no_subtitles_available), ShadowToast.getTextOfLatestToast());
        // D-pad left is the key this test uses to ask for the film's info panel.
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        // Controls are hidden first so the key reaches the panel rather than the controls.
        activity.hideControls();
        // Unpaid: the paywall, and the panel stays closed.
        activity.dispatchKeyEvent(left);
        assertTrue(IptvUtils.hasPremiumOverlay());
        assertEquals(View.GONE, activity.filmInfoPanel.getVisibility());
        // The overlay is removed so the second attempt starts without it.
        IptvUtils.removePremiumOverlay();

        // Paid (the store's answer, set by the test alone): the panel opens on the film's details.
        activity.getSharedPreferences(BillingHelper.PREFS_NAME, 0).edit().putBoolean("isLifetimePremium", true).commit();
        // Reflection reaches the helper's static singleton field.
        Field billing = BillingHelper.class.getDeclaredField("instance");
        billing.setAccessible(true);
        // Cleared after the premium flag is committed so no helper built before it is reused for
        // the check.
        billing.set(null, null);
        activity.dispatchKeyEvent(left);
        waitFor(() -> activity.filmInfoPanel.getVisibility() == View.VISIBLE);
        // Film 3's title in the panel shows the panel was filled from the film's record.
        assertEquals("Film 03", text(activity.filmInfoPanel, R.id.filmTitle));
        // Cleared again so later tests do not start with this test's helper.
        billing.set(null, null);
    }
}
