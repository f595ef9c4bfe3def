package com.albevo.wave_iptv;

import java.util.ArrayList;
import java.util.List;

/**
 * Programmes of the guide, table epg (implemented by dao.EPGDao_Impl). start and stop are XMLTV
 * times "yyyyMMddHHmmss +0000", so text order is time order.
 */
public interface EPGDao {
    void insertAll(List<EPGEntity> programs);

    void deleteOldEPGPrograms(String cutoff, long playlistId);

    void deleteByPlaylist(long playlistId);

    ArrayList<EPGEntity> findPrograms(int limit, String pattern, long playlistId);

    ArrayList<EPGEntity> findProgramsByTitle(int limit, String pattern, long playlistId);

    ArrayList<EPGEntity> findProgramsByDescription(int limit, String pattern, long playlistId);

    /** Programmes of one guide channel (XMLTV channel id) in the playlist, by start (the live guide). */
    ArrayList<EPGEntity> getProgramsForChannel(long playlistId, String channel);

    /** The programme on air at time (same "yyyyMMddHHmmss Z" form as start and stop) on one guide channel, or null. */
    EPGEntity getCurrentProgram(long playlistId, String channel, String time);
}
