/*
 * Routes a tapped result by the runtime type of its payload. Films and series open their details
 * screens with the active playlist's server and credentials added, and channels go straight to the
 * live player. A programme guide entry first looks up its channel on the search executor by tvg id
 * and playlist, then opens the player back on the UI thread. Any other payload type is ignored.
 */
package ui;

import android.content.Intent;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.ui.GlobalSearchAdapter;
import app.ui.SearchResult;

/**
 * Opens a search result: a film its details, a series its seasons, a channel the live player, a
 * programme the live player on its channel.
 */
public final class SearchResultOpener implements GlobalSearchAdapter.OnItemClickListener {
    public final GlobalSearchActivity activity;

    public SearchResultOpener(GlobalSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(SearchResult result) {
        Object item = result.payload;
        if (item instanceof FilmEntity) {
            Intent intent = withAccount(new Intent(activity, FilmDetailsActivity.class));
            intent.putExtra("filmId", ((FilmEntity) item).id);
            activity.startActivity(intent);
        } else if (item instanceof SerieEntity) {
            Intent intent = withAccount(new Intent(activity, SerieDetailsActivity.class));
            intent.putExtra("selected_serie", (SerieEntity) item);
            activity.startActivity(intent);
        } else if (item instanceof ChaineTVEntity) {
            play((ChaineTVEntity) item);
        } else if (item instanceof EPGEntity) {
            String tvgId = ((EPGEntity) item).channel;
            // A null playlist id becomes -1, so it can be unboxed into the long the query takes.
            long playlistId = ((EPGEntity) item).playlistId != null ? ((EPGEntity) item).playlistId : -1L;
            // The DAO query runs off the main thread. The limit of 1 and findFirst keep a single
            // match, and no match opens nothing.
            activity.searchExecutor.execute(() -> {
                ChaineTVEntity channel = activity.database.getChaineTVDao().findByTvgIdLimited(1, tvgId, playlistId)
                        .stream().findFirst().orElse(null);
                if (channel != null) {
                    // play builds an intent and starts an activity, so it is posted back to the UI
                    // thread.
                    activity.runOnUiThread(() -> play(channel));
                }
            });
        }
    }

    private void play(ChaineTVEntity channel) {
        // The live player, with the guide's extras.
        Intent intent = new Intent(activity, com.albevo.wave_iptv.VideoPlayerActivity_TV.class);
        intent.putExtra("videoUrl", channel.urlStream);
        intent.putExtra("filmName", channel.nom);
        // The id is sent twice: as a string under channelId and as a long under actualChannelId.
        intent.putExtra("channelId", String.valueOf(channel.id));
        intent.putExtra("actualChannelId", channel.id);
        // A channel without a group sends -1.
        intent.putExtra("actualGroupId", channel.groupId != null ? channel.groupId : -1L);
        intent.putExtra("epgChannelTvgId", channel.tvgId);
        activity.startActivity(intent);
    }

    private Intent withAccount(Intent intent) {
        PlaylistEntity playlist = activity.activePlaylist;
        // Without an active playlist, the intent goes out with no account extras.
        if (playlist != null) {
            intent.putExtra("serverUrl", playlist.getServerUrl());
            intent.putExtra("username", playlist.getUsername());
            intent.putExtra("password", playlist.getPassword());
        }
        return intent;
    }
}
