package androidx.leanback.widget;

import com.albevo.wave_iptv.AppDatabase;

/**
 * The app's playlist sync merger under the name its callers use (not part of Leanback): the DAOs
 * a pulled payload is written through. a playlists, b sync mapping, c movie favourites, d serie
 * favourites, e channel favourites, f watch history, j users.
 */
public final class k2 {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;
    public final Object j;

    public k2(AppDatabase database) {
        a = database.getPlaylistDao();
        b = database.getPlaylistSyncMappingDao();
        c = database.getMovieFavoriteDao();
        d = database.getSerieFavoriteDao();
        e = database.getChaineFavoriteDao();
        f = database.getWatchHistoryDao();
        j = database.getUserDao();
    }
}
