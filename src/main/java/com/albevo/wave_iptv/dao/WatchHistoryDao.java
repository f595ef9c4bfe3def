/*
 * Declares watch-history storage per user and playlist, with checks, insert, removal, listing by
 * an int type, and a cleanup that returns an int.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.WatchHistoryEntity;

import java.util.ArrayList;

public interface WatchHistoryDao {
    boolean isWatched(long userId, long playlistId, String contentId);

    /**
     * The argument order differs from isWatched: type and content id come first here.
     */
    void removeWatchHistoryEntry(String contentType, String contentId, long userId, long playlistId);

    boolean hasWatchHistory(String contentType, String contentId, long userId, long playlistId);

    void insertWatchEntry(WatchHistoryEntity watchHistoryEntity);

    void deleteWatchHistory(long userId);

    ArrayList getWatchHistory(int type, long userId, long playlistId);

    int cleanupWatchHistory(long userId, long playlistId);
}
