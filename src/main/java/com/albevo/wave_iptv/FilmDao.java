package com.albevo.wave_iptv;

import java.util.ArrayList;
import java.util.List;

/**
 * Films of the playlists, table films (implemented by app.data.FilmDaoImpl). A film is keyed by
 * (id, userId, playlistId); id is the provider's stream id.
 */
public interface FilmDao {
    void insertAll(List<FilmEntity> films);

    void insertFilm(FilmEntity film);

    void updateFilm(FilmEntity film);

    FilmEntity getFilmById(int id);

    List<FilmEntity> getFilms(long userId, long playlistId);

    ArrayList<Integer> getFilmIds(long userId, long playlistId);

    ArrayList<String> getStreamIds(long userId, long playlistId);

    void deleteByStreamIds(long userId, long playlistId, List<String> streamIds);

    FilmEntity findOneInRange(int id, long userId, long playlistId);

    void updateProgress(int id, long progress);

    void updateDuration(int id, long duration);

    void markWatched(int id);

    boolean exists(String id);

    ArrayList<FilmEntity> findBy(String id);

    int getCount();

    int countByUserAndPlaylist(long userId, long playlistId);

    void deleteByPlaylist(long userId, long playlistId);

    ArrayList<FilmEntity> findFilms(String pattern, long userId, int limit, long playlistId);

    ArrayList<FilmEntity> findFilmsByTitle(String pattern, long userId, int limit, long playlistId);

    ArrayList<FilmEntity> findFilmsByDescription(String pattern, long userId, int limit, long playlistId);

    // Films browser (FilmsActivity): one page of a group's films and the group's count.
    ArrayList<FilmEntity> getFilmsByGroupPage(long userId, long playlistId, long groupId, int limit, int offset);

    int countFilmsByGroup(long userId, long playlistId, long groupId);

    // VOD player's related-content panel: the films of one category, by name.
    ArrayList<FilmEntity> getFilmsByCategory(String categoryId, long userId, long playlistId, int limit);

    // M3U refresh: each film's URL with its watch state, and removal of the URLs the playlist dropped.
    ArrayList<app.ui.ProgramWindow> getUserStates(long userId, long playlistId);

    void deleteByUrls(long userId, long playlistId, List<String> urls);
}
