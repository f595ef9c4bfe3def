package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.ArrayList;

/**
 * Runs on the player's executor: loads the films of the playing film's category (up to 50) and
 * hands them to the related-content panel on the main thread, the playing film marked.
 */
public final class PlayerCategoryTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final String categoryId;
    public final int kind;

    public PlayerCategoryTask(VideoPlayerActivity activity, String categoryId, int kind) {
        this.activity = activity;
        this.categoryId = categoryId;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            ArrayList<FilmEntity> films = AppDatabase.getInstance(activity.getApplicationContext()).getFilmDao()
                    .getFilmsByCategory(categoryId, activity.userId, activity.playlistId, 50);
            activity.runOnUiThread(() -> {
                if (activity.episodeAdapter != null) activity.episodeAdapter.updateData(films, activity.film, null);
            });
        } catch (Exception e) {
            Log.e("VideoPlayerActivity", "[RelatedContent] Erreur chargement catégorie " + categoryId, e);
            activity.runOnUiThread(new PlayerActionTask(activity, 14));
        }
    }
}
