package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.data.SessionManager2;
import com.albevo.wave_iptv.AppDatabase;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Favourite series of the active profile and playlist: reads and changes them on one background
 * thread (FavoritesDbTask), keeps the ids of the active playlist, and tells the screens
 * (MovieFavoriteSync.favoriteState) after each change.
 */
public final class FavoritesManager {
    private static FavoritesManager instance;

    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Set<Integer> serieFavoriteIds = new HashSet<>();
    public long activeUserId;
    public long activePlaylistId;

    private FavoritesManager(Context context) {
        this.context = context;
    }

    public static synchronized FavoritesManager getInstance(Context context) {
        if (instance == null) instance = new FavoritesManager(context.getApplicationContext());
        SessionManager2 session = SessionManager2.getInstance(context);
        instance.activeUserId = session.getUserId();
        instance.activePlaylistId = session.getPlaylistId();
        return instance;
    }

    /** Hands the series' current favourite state (before any change) to the callback, on the main thread. */
    public void toggleFavorite(int serieId, Consumer<? super Boolean> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            boolean favorite = AppDatabase.getInstance(context).getSerieFavoriteDao().isFavoriteSerie(serieId, activeUserId, activePlaylistId);
            main.post(() -> callback.accept(favorite));
        });
    }

    public void notifySerieFavoriteChanged(int serieId, boolean favorite) {
        MovieFavoriteSync sync = MovieFavoriteSync.getInstance(context);
        Set<Integer> ids = new HashSet<>(sync.favoriteState.getValue());
        if (favorite) ids.add(serieId);
        else ids.remove(serieId);
        sync.favoriteState.postValue(ids);
    }
}
