/*
 * Opens VideoPlayerActivity_TV as the guide does: startGuide, a click on a row of the channel
 * list, then the player built from the intent that click started. Most tests wait on the
 * activity's player with PlaybackTestSupport.runUntil. They compare the current media item's URI
 * with the server's live and timeshift paths to follow playback, channel zapping and timeshift.
 * Other tests check the delayed saving of the audio offset, the retry report for a missing stream,
 * and the favourites panel's clear-all row, reading results from preferences, views, toasts or the
 * database.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.iptv.util.ObjectHolder;
import app.ui.ChannelFavManager;
import app.ui.EpgProgram;

import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.myapp.wave.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import player.PlaybackTestSupport;

/** The live player (job 15) opened from the guide, and its favourites panel (job 14). */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest extends GuideTestSupport {

    /**
     * Row 1 of the channel list, whose stream is 102 in the first test.
     */
    private VideoPlayerActivity_TV openSecondChannelFromTheGuide() throws Exception {
        return openChannelFromTheGuide(1);
    }

    private VideoPlayerActivity_TV openChannelFromTheGuide(int position) throws Exception {
        return openChannelFromTheGuide(position, null);
    }

    /**
     * Decoders are added before the guide starts. When streamUrl is given, it replaces the
     * videoUrl extra of the guide's intent before the player is built, so the player gets a
     * different stream.
     */
    private VideoPlayerActivity_TV openChannelFromTheGuide(int position, String streamUrl) throws Exception {
        PlaybackTestSupport.addDecoders();
        EpgFragment guide = startGuide();
        RecyclerView channels = guide.requireView().findViewById(R.id.epg_channel_list);
        item(channels, position).performClick();
        Intent open = shadowOf(guide.requireActivity()).getNextStartedActivity();
        if (streamUrl != null) open.putExtra("videoUrl", streamUrl);
        // setup() takes the player through create, start and resume.
        return Robolectric.buildActivity(VideoPlayerActivity_TV.class, open).setup().get();
    }

    @Test
    public void aChannelChosenInTheGuidePlaysItsStreamFromTheProvider() throws Exception {
        VideoPlayerActivity_TV player = openSecondChannelFromTheGuide();
        waitFor(() -> player.player != null);
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying(), 15000));
        String playing = player.player.getCurrentMediaItem().localConfiguration.uri.toString();
        // The check stops at "102." so the stream's extension is not fixed.
        assertTrue(playing, playing.startsWith(server.url() + "/live/demo/demo/102."));
    }

    @Test
    public void channelUpZapsThroughTheGroupAndWrapsToItsFirstChannel() throws Exception {
        VideoPlayerActivity_TV player = openSecondChannelFromTheGuide();
        waitFor(() -> player.player != null);
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying(), 15000));
        // Each key is a full press, down then up. From channel 102, CHANNEL_UP must load 101's
        // stream.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP));
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.getCurrentMediaItem() != null
                && player.player.getCurrentMediaItem().localConfiguration.uri.toString().contains("/live/demo/demo/101."), 15000));
        // Once it plays, the loading dots are gone and the top bar names the new channel and its programme on air.
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying()
                && player.loadingView.getVisibility() != View.VISIBLE, 15000));
        // findCurrentEpg is called through off, keeping its database work off the main thread. The
        // programme on air must then appear in errorTextView, and the channel name in
        // descriptionView2.
        String onAir = off(() -> player.findCurrentEpg(player.currentChannel).title);
        waitFor(() -> onAir.equals(player.errorTextView.getText().toString()));
        assertEquals("Wave News", player.descriptionView2.getText().toString());
        // A D-pad tap zaps through its default binding: DOWN goes back, wrapping to the last channel.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // DPAD_DOWN from 101 must return to 102's stream.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.getCurrentMediaItem() != null
                && player.player.getCurrentMediaItem().localConfiguration.uri.toString().contains("/live/demo/demo/102."), 15000));
    }

    @Test
    public void aPastProgrammePlaysFromTheProvidersTimeshiftUrl() throws Exception {
        // Gives the playlist the credentials that the expected timeshift path
        // /timeshift/demo/demo/ contains.
        off(() -> {
            PlaylistEntity playlist = AppDatabase.getInstance(context).getPlaylistDao().getPlaylistById(playlistId);
            playlist.username = "demo";
            playlist.password = "demo";
            AppDatabase.getInstance(context).getPlaylistDao().updatePlaylist(playlist);
            return null;
        });
        // Row 0 is channel 101, the channel id in the timeshift path.
        VideoPlayerActivity_TV player = openChannelFromTheGuide(0);
        waitFor(() -> player.player != null);
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying(), 15000));
        // The programme ended an hour ago and lasted 30 minutes, so it started 5,400,000 ms and
        // stopped 3,600,000 ms before now.
        long end = System.currentTimeMillis() - 3_600_000L;
        player.playTimeshift(new EpgProgram("1", "Night Bulletin", "", end - 1_800_000L, end, false));
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying()
                && player.player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith(server.url() + "/timeshift/demo/demo/101/"), 15000));
    }

    @Test
    public void theAudioDelayIsCommittedASecondAfterTheLastChangeAndSaved() throws Exception {
        VideoPlayerActivity_TV player = openSecondChannelFromTheGuide();
        waitFor(() -> player.player != null);
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying(), 15000));
        // Both calls land within the same second, so only the final, clamped value is observed
        // once the delay passes.
        player.setAudioOffset(150);
        player.setAudioOffset(900);
        android.content.SharedPreferences prefs = (android.content.SharedPreferences) ObjectHolder.getInstance(player).primary;
        // Nothing is saved at once; the stored value is still the default 0.
        assertEquals(0L, prefs.getLong("audio_offset_tv", 0L));
        // Advances the clock 1100 ms, just past one second after the last change.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // Clamped to the largest offset, 500 ms.
        assertEquals(500L, prefs.getLong("audio_offset_tv", 0L));
    }

    @Test
    public void anUnreachableStreamIsRetriedFiveTimesThenReportsTheFailure() throws Exception {
        // Row 1 is opened but pointed at stream 999, which the server does not provide.
        VideoPlayerActivity_TV player = openChannelFromTheGuide(1, server.url() + "/live/demo/demo/999.ts");
        long end = System.currentTimeMillis() + 30_000;
        // Each pass advances the clock by 100 ms so the retry delays elapse in virtual time,
        // within 30 seconds of real time.
        while (!player.isSearchActive && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(player.isSearchActive);
        // pageCount counts the attempts and must end at exactly 5.
        assertEquals(5, player.pageCount);
        assertEquals(player.getString(R.string.toast_echec_de_la_connexion_apres_5_tentatives),
                player.connectionStatusView.getText().toString());
    }

    @Test
    public void theFavouritesPanelsClearAllRowDeletesEveryFavourite() throws Exception {
        // Two favourites, channels 101 and 102, are saved for this user and playlist before the
        // player opens.
        off(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            db.getChaineFavoriteDao().saveFavoriteChannel(new ChaineFavoriteEntity(userId, playlistId, 101));
            db.getChaineFavoriteDao().saveFavoriteChannel(new ChaineFavoriteEntity(userId, playlistId, 102));
            return null;
        });
        VideoPlayerActivity_TV player = openSecondChannelFromTheGuide();
        ChannelFavManager favourites = player.channelFavManager;
        favourites.loadFavorites(-1);
        // The clear-all row, then one row per favourite.
        waitFor(() -> favourites.adapter.getItemCount() == 3);
        // Row 0 is the clear-all row; clicking it must show the "all favourites removed" toast.
        View clearAll = item(favourites.recyclerView, 0);
        clearAll.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(player.getString(R.string.toast_tous_les_favoris_ont)));
        // The favourites are counted through off, and none must remain.
        assertEquals(0, (int) off(() -> AppDatabase.getInstance(context).getChaineFavoriteDao()
                .getFavoriteChannels(userId, playlistId).size()));
    }
}
