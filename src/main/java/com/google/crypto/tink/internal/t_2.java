package com.google.crypto.tink.internal;

import com.albevo.wave_iptv.AppDatabase;

/**
 * The app's playlist sync snapshot collector under the name its callers use (not part of Tink):
 * the DAOs a push reads. a playlists, b sync mapping, c movie favourites, d serie favourites,
 * e channel favourites, f watch history.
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
}
