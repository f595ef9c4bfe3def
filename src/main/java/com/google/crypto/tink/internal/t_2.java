package com.google.crypto.tink.internal;

import androidx.recyclerview.widget.b_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.callback.ProgressListener;
import app.ui.ParsedList;
import app.update.ImportTargets;
import app.update.M3uPlaylistUpdater;

/**
 * Two roles of the app under the name their callers use (not part of Tink). The playlist sync
 * snapshot collector: the DAOs a push reads (a playlists, b sync mapping, c movie favourites,
 * d serie favourites, e channel favourites, f watch history). And the M3U refresh's streaming
 * persister: M3uParser puts the entries of the kinds the update takes into c (channels), d (films),
 * e (series by title) and f (episodes), a null one for a kind it skips; b() stores them through the
 * updater (a) with its progress (b).
 */
public final class t_2 {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    public t_2(AppDatabase database) {
        a = database.getPlaylistDao();
        b = database.getPlaylistSyncMappingDao();
        c = database.getMovieFavoriteDao();
        d = database.getSerieFavoriteDao();
        e = database.getChaineFavoriteDao();
        f = database.getWatchHistoryDao();
    }

    public t_2(M3uPlaylistUpdater updater, ImportTargets targets, ProgressListener progress) {
        a = updater;
        b = progress;
        c = targets.includeChannels ? new ArrayList<ChaineTVEntity>() : null;
        d = targets.includeFilms ? new ArrayList<FilmEntity>() : null;
        e = targets.includeSeries ? new LinkedHashMap<String, SerieEntity>() : null;
        f = targets.includeSeries ? new ArrayList<EpisodeEntity>() : null;
    }

    /** Stores the parsed entries, keeping the user's state and removing what the playlist dropped. */
    @SuppressWarnings("unchecked")
    public boolean b() {
        b_2 parsed = new b_2(list(c), list(d), list(e == null ? null : new ArrayList<>(((Map<String, SerieEntity>) e).values())),
                list(f), new ArrayList<>(), 0);
        return ((M3uPlaylistUpdater) a).persistParsedContent(parsed, new ImportTargets(d != null, e != null, c != null),
                (ProgressListener) b);
    }

    private static ParsedList list(Object items) {
        return new ParsedList(items == null ? new ArrayList<>() : (List) items, new ArrayList<>());
    }
}
