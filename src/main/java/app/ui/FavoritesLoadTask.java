/*
 * Loads channel favorites from ChannelFavManager on whatever thread runs it, converts them to
 * program states and logs the elapsed time and count. It then posts the list, with the key and
 * token, to the main thread in a FavoritesTask. Only mode 0 does anything.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public final class FavoritesLoadTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int key;
    public final long token;

    public FavoritesLoadTask(Object target, int key, int mode, long token) {
        this.mode = mode;
        this.target = target;
        this.key = key;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ChannelFavManager channelFavManager = (ChannelFavManager) this.target;
                long currentTimeMillis = System.currentTimeMillis();
                ArrayList loadFavorites = ChannelFavManager.toProgramStates(channelFavManager.loadFavorites());
                Log.d("ChannelFavManager", "[PERF] Chargement initial favoris (base): " + (System.currentTimeMillis() - currentTimeMillis) + "ms, nb favoris: " + loadFavorites.size());
                // Posting through the main looper means the result is handled on the UI thread.
                new Handler(Looper.getMainLooper()).post(new FavoritesTask(channelFavManager, loadFavorites, this.key, this.token, 0));
                return;
            }
        }
    }
}
