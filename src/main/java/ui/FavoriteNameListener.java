/*
 * Reports the outcome of a channel favourite toggle to the live player's screen.
 * FavoriteToggleTask calls onToggled or onFailed from a worker thread, and both move to the UI
 * thread before touching views or showing a toast.
 */
package ui;

import android.widget.Toast;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.myapp.wave.R;

import app.ui.MovieFavoriteSync;

/** Tells, on the UI thread, that the named channel entered or left the favourites. */
public final class FavoriteNameListener {
    public final VideoPlayerActivity_TV activity;
    public final String displayName;
    public final MovieFavoriteSync sync;
    public final int channelId;

    public FavoriteNameListener(VideoPlayerActivity_TV activity, String displayName, MovieFavoriteSync sync, int channelId) {
        this.activity = activity;
        this.displayName = displayName;
        this.sync = sync;
        this.channelId = channelId;
    }

    public void onToggled(boolean favorite) {
        activity.runOnUiThread(() -> {
            // A player that is closing meanwhile gets no toast and no favourite refresh.
            if (activity.isFinishing()) return;
            // Both string resources take the channel's display name as their format argument.
            int text = favorite ? R.string.item_added_to_favorites : R.string.item_removed_from_favorites;
            Toast.makeText(activity, activity.getString(text, displayName), Toast.LENGTH_SHORT).show();
            // The on-screen favourite mark is refreshed only when the player has a
            // channelFavManager.
            if (activity.channelFavManager != null) activity.channelFavManager.refreshFavoriteState();
        });
    }

    public void onFailed() {
        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.toast_error_updating_favorites, Toast.LENGTH_SHORT).show());
    }
}
