/*
 * Declares removal of a continue-watching entry by content id alone.
 */
package com.albevo.wave_iptv.dao;

public interface ContinueWatchingDao {

    void removeContinueWatching(long contentId);
}
