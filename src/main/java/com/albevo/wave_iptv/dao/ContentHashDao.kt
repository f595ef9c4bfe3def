package com.albevo.wave_iptv.dao

import app.dao.ContentHashRow
import com.albevo.wave_iptv.entity.ContentHashEntity

/**
 * Hashes of imported items per user, playlist and content type, so that a re-import skips the
 * unchanged ones (implemented by app.dao.ContentHashDaoImpl).
 */
abstract class ContentHashDao {
    abstract fun insertOrUpdate(entity: ContentHashEntity)
    abstract fun insertOrUpdateBatch(entities: List<ContentHashEntity>)
    abstract fun updateHash(userId: Long, playlistId: Long, hash: String)
    abstract fun deletePlaylist(userId: Long, playlistId: Long)
    abstract fun deleteAllHashes(userId: Long, playlistId: Long, contentType: String)
    abstract fun deleteHashesNotIn(contentType: String, userId: Long, playlistId: Long, ids: List<Int?>?)
    abstract fun findHash(contentType: String, userId: Long, contentId: Int, playlistId: Long): String?
    abstract fun countHashes(userId: Long, playlistId: Long, contentType: String): Int
    abstract fun getHashRows(userId: Long, playlistId: Long, contentType: String): ArrayList<ContentHashRow>

    /** content id -> hash for one user, playlist and content type. */
    open fun getHashes(userId: Long, playlistId: Long, contentType: String): HashMap<Int, String> {
        val map = HashMap<Int, String>()
        for (row in getHashRows(userId, playlistId, contentType)) {
            val hash = row.hash
            if (hash != null) map[row.contentId] = hash
        }
        return map
    }

    /** Deletes the hashes of these content ids for one user, playlist and content type. */
    abstract fun deleteHashesIn(contentType: String, userId: Long, playlistId: Long, ids: List<Int>)
}
