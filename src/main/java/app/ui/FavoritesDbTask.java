/*
 * Writes one favorite-series change to the database for the session's current user and playlist.
 * When that session matches FavoritesManager's active user and playlist, it also mirrors the
 * change into the manager's in-memory ID set, and it then calls the manager's change notification.
 * The mode given at construction picks the operation: mode 3 removes the series and the default
 * branch adds it. User and playlist IDs are read from SessionManager2 when run() executes, not
 * when the task is built.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import app.data.SessionManager2;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;

public final class FavoritesDbTask implements Runnable {
    public final int mode;
    public final FavoritesManager owner;
    public final int itemId;

    /**
     * The argument order differs from the field order: the second argument is the item ID and the
     * third is the mode.
     */
    public FavoritesDbTask(FavoritesManager favoritesManager, int i, int i2) {
        this.mode = i2;
        this.owner = favoritesManager;
        this.itemId = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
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
                    // A user or playlist ID of -1 means there is no session. The task then writes
                    // nothing, leaves the cache alone and sends no notification.
                    if (userId != -1L && playlistId != -1L) {
                        database.getSerieFavoriteDao().removeFavoriteSerie(itemId, userId, playlistId);
                        // The set caches only the active playlist's favorites, so a change for
                        // another user or playlist reaches the database but not the set. Example:
                        // with active playlist 3 and session playlist 4, only the database row
                        // changes.
                        if (favoritesManager.activeUserId == userId && favoritesManager.activePlaylistId == playlistId) {
                            favoritesManager.serieFavoriteIds.remove(itemId);
                            Log.d("FavoritesManager", "S\u00e9rie " + itemId + " supprim\u00e9e du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "S\u00e9rie " + itemId + " supprim\u00e9e des favoris mais pas du cache (playlist diff\u00e9rente)");
                        }
                        // Runs in both branches above, so listeners hear of the change even when
                        // the cache was not touched.
                        favoritesManager.notifySerieFavoriteChanged(itemId, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors de la suppression de la s\u00e9rie " + itemId + " des favoris", e);
                }
                return;
            }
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
                    Log.e("FavoritesManager", "Erreur lors de l'ajout de la s\u00e9rie " + itemId + " aux favoris", e);
                }
                return;
            }
        }
    }
}
