/*
 * Declares data access for series episodes. Some queries identify rows by the episode or series id
 * alone, while getEpisodesBySeries, getEpisodeById, getEpisodeByNumber and deleteBySerie also take
 * a userId and a playlistId.
 */
package com.albevo.wave_iptv

/**
 * Episodes of the series, table episodes (implemented by dao.EpisodeDao_Impl).
 */
interface EpisodeDao {
    fun findEpisode(episodeId: String): EpisodeEntity?
    fun markWatched(episodeId: String)
    fun insertAll(episodes: ArrayList<EpisodeEntity>)
    fun insertEpisode(episode: EpisodeEntity)
    /**
     * Arguments go in this order: progress, then duration, then the episode id.
     */
    fun updateEpisodeProgress(progress: Long, duration: Long, episodeId: String)
    /**
     * The returned season list may hold null entries.
     */
    fun getSeasons(serieId: String): ArrayList<Int?>
    fun setEpisodeWatched(episodeId: String)
    fun getEpisodesBySeries(userId: Long, playlistId: Long, serieId: String): ArrayList<EpisodeEntity>
    fun getEpisodesBySeason(season: Int, serieId: String): ArrayList<EpisodeEntity>
    fun getEpisodesBySerie(serieId: String): ArrayList<EpisodeEntity>
    fun getEpisodeById(userId: Long, playlistId: Long, episodeId: String): EpisodeEntity?
    fun getEpisodeByNumber(userId: Long, playlistId: Long, serieId: String, season: Int, episodeNumber: Int): EpisodeEntity?

    fun deleteBySerie(userId: Long, playlistId: Long, serieId: String)
}
