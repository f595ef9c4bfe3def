/*
 * Toggles a channel's favourite row in the database, then posts the updated set of favourite ids
 * to sync.channelFavorites and reports the result through the listener. Both the session's profile
 * and playlist must be set, otherwise the listener gets onFailed and nothing is written. A static
 * lock and a cache of the last posted set keep tasks that run one after another from losing each
 * other's changes.
 */
package ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;

import java.util.HashSet;
import java.util.Set;

import app.data.SessionManager2;
import app.ui.MovieFavoriteSync;

/**
 * Runs on MovieFavoriteSync's executor, by kind. Kind 2: the live player's remote key turns the
 * channel's favourite mark over for the active profile and playlist, keeps channelFavorites in step
 * and hands the new state (or the failure) to the listener.
 */
public final class FavoriteToggleTask implements Runnable {
    public final MovieFavoriteSync sync;
    public final int channelId;
    public final FavoriteNameListener listener;
    public final int kind;

    /**
     * Shared by all instances under CHANNEL_SET_LOCK: the last set posted and the LiveData it went
     * to.
     */
    private static final Object CHANNEL_SET_LOCK = new Object();
    private static Object lastTarget;
    private static Set<Integer> lastPosted;

    public FavoriteToggleTask(MovieFavoriteSync sync, int channelId, FavoriteNameListener listener, int kind) {
        this.sync = sync;
        this.channelId = channelId;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        SessionManager2 session = SessionManager2.getInstance(listener.activity.getApplicationContext());
        long userId = session.getProfileId();
        long playlistId = session.getPlaylistId();
        // -1 marks an unset profile or playlist id.
        if (userId == -1 || playlistId == -1) {
            listener.onFailed();
            return;
        }
        try {
            AppDatabase db = AppDatabase.getInstance(listener.activity);
            // The new state is the opposite of the stored one, so a channel that is not yet a
            // favourite becomes one.
            boolean favorite = !db.getChaineFavoriteDao().isFavoriteChannel(channelId, userId, playlistId);
            if (favorite) {
                db.getChaineFavoriteDao().saveFavoriteChannel(new ChaineFavoriteEntity(userId, playlistId, channelId));
            } else {
                db.getChaineFavoriteDao().removeFavoriteChannel(channelId, userId, playlistId);
            }
            synchronized (CHANNEL_SET_LOCK) {
                // postValue updates getValue only later on the main thread, so two quick toggles
                // could both start from the old set; starting from the set last posted to the same
                // LiveData makes toggling channels 5 then 7 yield {5, 7} rather than {7}.
                Set<Integer> ids = new HashSet<>(lastTarget == sync.channelFavorites && lastPosted != null ? lastPosted : sync.channelFavorites.getValue());
                if (favorite) ids.add(channelId);
                else ids.remove(channelId);
                lastTarget = sync.channelFavorites;
                lastPosted = ids;
                sync.channelFavorites.postValue(ids);
            }
            // The listener moves to the UI thread itself.
            listener.onToggled(favorite);
        } catch (Exception e) {
            Log.e("FavoriteToggleTask", "favourite toggle failed", e);
            // Any exception from the database or the post is logged and reported as a failure.
            listener.onFailed();
        }
    }
}
