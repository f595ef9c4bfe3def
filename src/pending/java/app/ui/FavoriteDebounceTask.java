/*
 * Publishes one favourite-state change, an item id with a flag, to one of a FavoritesManager's
 * three update streams, logs it, and then removes its key from the manager's pending set. kind
 * selects the stream: 0 for channels, 1 for films, any other value for series.
 */
package app.ui;

import android.util.Log;

public final class FavoriteDebounceTask implements Runnable {
    public final int kind;
    public final FavoritesManager manager;
    public final int itemId;
    public final boolean favorite;
    public final String key;

    /**
     * The constructor takes the item id second and kind last, after the key.
     */
    public FavoriteDebounceTask(FavoritesManager favoritesManager, int i2, boolean z, String str, int i3) {
        this.kind = i3;
        this.manager = favoritesManager;
        this.itemId = i2;
        this.favorite = z;
        this.key = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FavoritesManager favoritesManager = this.manager;
                FavoriteChange favoriteChange = new FavoriteChange(this.itemId, this.favorite);
                // The change is posted before its key is removed, so the key stays pending until
                // the update has been handed to the stream.
                favoritesManager.channelFavoriteUpdates.post(favoriteChange);
                Log.d("FavoritesManager", "[DEBOUNCE] Mise à jour pour Chaine ID: " + this.itemId + ", favori=" + this.favorite + " envoyée après délai");
                // Removal holds the pendingKeys monitor; any other code that touches the set must
                // lock the same object for this lock to exclude it.
                synchronized (favoritesManager.pendingKeys) {
                    favoritesManager.pendingKeys.remove(this.key);
                }
                return;
            case 1:
                FavoritesManager favoritesManager2 = this.manager;
                FavoriteChange favoriteChange2 = new FavoriteChange(this.itemId, this.favorite);
                favoritesManager2.movieFavoriteUpdates.post(favoriteChange2);
                Log.d("FavoritesManager", "[DEBOUNCE] Mise à jour pour Film ID: " + this.itemId + ", favori=" + this.favorite + " envoyée après délai");
                synchronized (favoritesManager2.pendingKeys) {
                    favoritesManager2.pendingKeys.remove(this.key);
                }
                return;
            default:
                FavoritesManager favoritesManager3 = this.manager;
                FavoriteChange favoriteChange3 = new FavoriteChange(this.itemId, this.favorite);
                favoritesManager3.seriesFavoriteUpdates.post(favoriteChange3);
                Log.d("FavoritesManager", "[DEBOUNCE] Mise à jour pour Serie ID: " + this.itemId + ", favori=" + this.favorite + " envoyée après délai");
                synchronized (favoritesManager3.pendingKeys) {
                    favoritesManager3.pendingKeys.remove(this.key);
                }
                return;
        }
    }
}
