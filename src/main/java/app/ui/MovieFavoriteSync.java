package app.ui;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app-wide state of the favourite films, kept in step by the screens that change it. */
public final class MovieFavoriteSync {
    private static MovieFavoriteSync instance;

    /** Ids of the films marked favourite in this run. */
    public final MutableLiveData<Set<Integer>> movieFavorites = new MutableLiveData<>(new HashSet<>());

    /** Each change, for the screens that list favourites (FavoriteChangeObserver). */
    public final MutableLiveData<FavoriteChange> movieFavoriteUpdates = new MutableLiveData<>();

    private Context context;

    /** The last set handed to movieFavorites, which may not have been applied yet. */
    private Set<Integer> latestMovieFavorites;

    private MovieFavoriteSync() {
    }

    public static synchronized MovieFavoriteSync getInstance(Context context) {
        if (instance == null) instance = new MovieFavoriteSync();
        if (instance.context == null) instance.context = context.getApplicationContext();
        return instance;
    }

    public synchronized void setFavorite(int filmId, boolean favorite) {
        Set<Integer> ids = new HashSet<>(latestMovieFavorites != null ? latestMovieFavorites : movieFavorites.getValue());
        if (favorite) ids.add(filmId);
        else ids.remove(filmId);
        latestMovieFavorites = ids;
        movieFavorites.postValue(ids);
        movieFavoriteUpdates.postValue(new FavoriteChange(filmId, favorite));
    }

    // Series details: the favourite series of the active profile and playlist.

    /** Ids of the series known to be favourite in this run. */
    public final MutableLiveData<Set<Integer>> favoriteState = new MutableLiveData<>(new HashSet<>());

    /** Reads whether a series is a favourite (off the main thread) and hands the answer over on it. */
    public void checkFavorite(int serieId, java.util.function.Consumer<Boolean> callback) {
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(() -> {
            app.data.SessionManager2 session = app.data.SessionManager2.getInstance(context);
            boolean favorite = com.albevo.wave_iptv.AppDatabase.getInstance(context).getSerieFavoriteDao()
                    .isFavoriteSerie(serieId, session.getUserId(), session.getPlaylistId());
            main.post(() -> callback.accept(favorite));
        }).start();
    }
    /** The background thread of the favourite changes (the live player's favourite key). */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Ids of the channels marked favourite in this run. */
    public final MutableLiveData<Set<Integer>> channelFavorites = new MutableLiveData<>(new HashSet<>());
}
