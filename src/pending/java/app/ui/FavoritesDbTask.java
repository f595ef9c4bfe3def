package app.ui;

import android.content.Context;
import android.util.Log;

import app.data.SessionManager2;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;

/**
 * One favorites database change per mode. Mode 0 adds a movie, 1 adds a channel, 2 removes a
 * movie, 3 removes a series, 4 removes a channel, and any other value adds a series.
 */
public final class FavoritesDbTask implements Runnable {
    public final int mode;
    public final FavoritesManager owner;
    public final int itemId;

    /**
     * Argument order is (manager, item id, mode), which differs from the field order.
     */
    public FavoritesDbTask(FavoritesManager favoritesManager, int i, int i2) {
        this.mode = i2;
        this.owner = favoritesManager;
        this.itemId = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Add a movie to the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    // -1 for either id means no session. Nothing is written, the cache is
                    // untouched and no listener is notified.
                    if (userId != -1L && playlistId != -1L) {
                        // The entity takes (user, playlist, item), while the delete calls below
                        // take (item, user, playlist).
                        database.getMovieFavoriteDao().saveFavoriteMovie(new MovieFavoriteEntity(userId, playlistId, itemId));
                        // The in-memory set changes only if the session still matches the
                        // manager's active user and playlist. Otherwise the row is stored but the
                        // cache, which mirrors another playlist, stays as is.
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.movieFavoriteIds.add(itemId);
                            Log.d("FavoritesManager", "Film " + itemId + " ajout\u00e9 au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Film " + itemId + " ajout\u00e9 aux favoris mais pas au cache (playlist diff\u00e9rente)");
                        }
                        // Listeners are notified in both branches, but only after the insert
                        // returned. If it throws, there is no cache change and no notification.
                        favoritesManager.notifyMovieFavoriteChanged(itemId, true);
                    }
                } catch (Exception e) {
                    // The exception is logged and not rethrown. run() always returns normally.
                    Log.e("FavoritesManager", "Erreur lors de l'ajout du film favori", e);
                }
                return;
            }
            case 1: {
                // Add a channel to the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getChaineFavoriteDao().saveFavoriteChannel(new ChaineFavoriteEntity(userId, playlistId, itemId));
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.channelFavoriteIds.add(itemId);
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " ajout\u00e9e au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " ajout\u00e9e aux favoris mais pas au cache (playlist diff\u00e9rente)");
                        }
                        favoritesManager.notifyChannelFavoriteChanged(itemId, true);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors de l'ajout de la cha\u00eene favorite", e);
                }
                return;
            }
            case 2: {
                // Remove a movie from the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getMovieFavoriteDao().removeFavoriteMovie(itemId, userId, playlistId);
                        // Same active-session rule as the add paths. The database row is removed
                        // even when the cache is not touched.
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.movieFavoriteIds.remove(itemId);
                            Log.d("FavoritesManager", "Film " + itemId + " supprim\u00e9 du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Film " + itemId + " supprim\u00e9 des favoris mais pas du cache (playlist diff\u00e9rente)");
                        }
                        // A false flag marks a removal.
                        favoritesManager.notifyMovieFavoriteChanged(itemId, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors du retrait du film favori", e);
                }
                return;
            }
            case 3: {
                // Remove a series from the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getSerieFavoriteDao().removeFavoriteSerie(itemId, userId, playlistId);
                        // Cache and notification follow the same order as the other modes:
                        // database first, then cache, then listeners.
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.serieFavoriteIds.remove(itemId);
                            Log.d("FavoritesManager", "S\u00e9rie " + itemId + " supprim\u00e9e du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "S\u00e9rie " + itemId + " supprim\u00e9e des favoris mais pas du cache (playlist diff\u00e9rente)");
                        }
                        favoritesManager.notifySerieFavoriteChanged(itemId, false);
                    }
                } catch (Exception e) {
                }
                return;
            }
            case 4: {
                // Remove a channel from the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getChaineFavoriteDao().removeFavoriteChannel(itemId, userId, playlistId);
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.channelFavoriteIds.remove(itemId);
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " supprim\u00e9e du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Cha\u00eene " + itemId + " supprim\u00e9e des favoris mais pas du cache (playlist diff\u00e9rente)");
                        }
                        favoritesManager.notifyChannelFavoriteChanged(itemId, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors du retrait de la cha\u00eene favorite", e);
                }
                return;
            }
            // Covers every mode other than 0 to 4, negative values included.
            default: {
                // Add a series to the favorites
                int itemId = this.itemId;
                FavoritesManager favoritesManager = this.owner;
                Context context = favoritesManager.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (userId != -1L && playlistId != -1L) {
                        database.getSerieFavoriteDao().saveFavoriteSerie(new SerieFavoriteEntity(userId, playlistId, itemId));
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.serieFavoriteIds.add(itemId);
                            Log.d("FavoritesManager", "S\u00e9rie " + itemId + " ajout\u00e9e au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "S\u00e9rie " + itemId + " ajout\u00e9e aux favoris mais pas au cache (playlist diff\u00e9rente)");
                        }
                        favoritesManager.notifySerieFavoriteChanged(itemId, true);
                    }
                } catch (Exception e) {
                }
                return;
            }
        }
    }
}
