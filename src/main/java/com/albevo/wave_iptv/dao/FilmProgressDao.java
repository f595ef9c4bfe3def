/*
 * Declares film progress storage keyed by an int film id plus user and playlist ids; the per-user
 * delete takes no playlist.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.FilmProgressEntity;

public interface FilmProgressDao {
    void saveFilmProgress(FilmProgressEntity filmProgressEntity);

    void deleteFilmProgressByUser(long userId);

    FilmProgressEntity getFilmProgress(int id, long userId, long playlistId);

    void deleteFilmProgress(int id, long userId, long playlistId);
}
