/*
 * Declares storage operations for favourite channels, each scoped by a user id and a playlist id:
 * saving, checking, listing, counting, removing and reordering. Channel ids are int, while user
 * and playlist ids are long.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;

import java.util.ArrayList;

public interface ChaineFavoriteDao {

    void saveFavoriteChannel(ChaineFavoriteEntity chaineFavoriteEntity);

    void deleteAllFavoriteChannels(long userId, long playlistId);

    boolean isFavoriteChannel(int chaineId, long userId, long playlistId);

    ArrayList getVisibleFavoriteChannels(long userId, long playlistId);

    ArrayList getFavoriteChannels(long userId, long playlistId);

    /**
     * The limit comes first here, ahead of the user and playlist ids.
     */
    ArrayList getVisibleFavoriteChannelsLimited(int limit, long userId, long playlistId);

    int countFavoriteChannels(long userId, long playlistId);

    void removeFavoriteChannel(int id, long userId, long playlistId);

    ArrayList getFavoriteChannelIds(long userId, long playlistId);

    void updateFavoriteOrder(int id, int position, long userId, long playlistId);
}
