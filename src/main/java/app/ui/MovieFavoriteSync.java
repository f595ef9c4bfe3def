package app.ui;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import java.util.HashSet;
import java.util.Set;

/** The app-wide state of the favourite films, kept in step by the screens that change it. */
public final class MovieFavoriteSync {
    private static MovieFavoriteSync instance;

    /** Ids of the films marked favourite in this run. */
    public final MutableLiveData<Set<Integer>> movieFavorites = new MutableLiveData<>(new HashSet<>());

    /** Each change, for the screens that list favourites (FavoriteChangeObserver). */
    public final MutableLiveData<FavoriteChange> movieFavoriteUpdates = new MutableLiveData<>();

    private MovieFavoriteSync() {
    }

    public static synchronized MovieFavoriteSync getInstance(Context context) {
        if (instance == null) instance = new MovieFavoriteSync();
        return instance;
    }

    public void setFavorite(int filmId, boolean favorite) {
        Set<Integer> ids = new HashSet<>(movieFavorites.getValue());
        if (favorite) ids.add(filmId);
        else ids.remove(filmId);
        movieFavorites.postValue(ids);
        movieFavoriteUpdates.postValue(new FavoriteChange(filmId, favorite));
    }

    /** Ids of the series and of the channels marked favourite in this run. */
    public final MutableLiveData<Set<Integer>> seriesFavorites = new MutableLiveData<>(new HashSet<>());
    public final MutableLiveData<Set<Integer>> channelFavorites = new MutableLiveData<>(new HashSet<>());
}
