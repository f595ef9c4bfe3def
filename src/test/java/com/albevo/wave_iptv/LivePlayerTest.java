package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ChannelFavManager;

import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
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

    private VideoPlayerActivity_TV openSecondChannelFromTheGuide() throws Exception {
        PlaybackTestSupport.addDecoders();
        EpgFragment guide = startGuide();
        RecyclerView channels = guide.requireView().findViewById(R.id.epg_channel_list);
        item(channels, 1).performClick();
        Intent open = shadowOf(guide.requireActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayerActivity_TV.class, open).setup().get();
    }

    @Test
    public void aChannelChosenInTheGuidePlaysItsStreamFromTheProvider() throws Exception {
        VideoPlayerActivity_TV player = openSecondChannelFromTheGuide();
        waitFor(() -> player.player != null);
        assertTrue(PlaybackTestSupport.runUntil(player.player, () -> player.player.isPlaying(), 15000));
        String playing = player.player.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(playing, playing.startsWith(server.url() + "/live/demo/demo/102."));
    }

    @Test
    public void theFavouritesPanelsClearAllRowDeletesEveryFavourite() throws Exception {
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
        View clearAll = item(favourites.recyclerView, 0);
        clearAll.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(player.getString(R.string.toast_tous_les_favoris_ont)));
        assertEquals(0, (int) off(() -> AppDatabase.getInstance(context).getChaineFavoriteDao()
                .getFavoriteChannels(userId, playlistId).size()));
    }
}
