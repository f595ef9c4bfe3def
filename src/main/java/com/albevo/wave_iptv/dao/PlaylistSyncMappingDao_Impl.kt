/*
 * Reads and writes rows that tie a local playlist id to a remote playlist UUID for a user, with
 * the last sync time and revision. Both lookups run a LIMIT 1 query and hand the cursor to first,
 * which builds one entity from the first row. saveSyncMapping writes through the insertion adapter
 * inside a transaction.
 */
package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import com.albevo.wave_iptv.entity.PlaylistSyncMappingEntity

/**
 * Links between local playlists and their cloud-sync copies, table playlist_sync_mapping.
 */
class PlaylistSyncMappingDao_Impl(private val __db: RoomDatabase) : PlaylistSyncMappingDao {
  /**
   * INSERT OR REPLACE makes a save overwrite any row that clashes on a unique key, so saving the
   * same mapping again updates it instead of failing.
   */
  private val __insertionAdapterOfPlaylistSyncMappingEntity: EntityInsertionAdapter<PlaylistSyncMappingEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `playlist_sync_mapping` (`playlistId`,`remotePlaylistUuid`,`userId`,`lastSyncedAt`,`lastRevision`) VALUES (?,?,?,?,?)") {
        arrayOf(it.playlistId, it.remotePlaylistUuid, it.userId, it.lastSyncedAt, it.lastRevision)
      }

  override fun getMappingByRemoteUuid(remoteUuid: String?): PlaylistSyncMappingEntity? =
      __db.runQuery("SELECT * FROM playlist_sync_mapping WHERE remotePlaylistUuid = ? LIMIT 1", remoteUuid) { first(it) }

  override fun getMappingByPlaylistId(playlistId: Long): PlaylistSyncMappingEntity? =
      __db.runQuery("SELECT * FROM playlist_sync_mapping WHERE playlistId = ? LIMIT 1", playlistId) { first(it) }

  override fun saveSyncMapping(mapping: PlaylistSyncMappingEntity) {
    __db.inTransaction { __insertionAdapterOfPlaylistSyncMappingEntity.insert(mapping) }
  }

  /**
   * Only the first row is read, and an empty cursor gives null.
   */
  private fun first(cursor: Cursor): PlaylistSyncMappingEntity? {
    if (!cursor.moveToFirst()) return null
    val entity = PlaylistSyncMappingEntity()
    entity.playlistId = cursor.getLong(cursor.col("playlistId"))
    entity.remotePlaylistUuid = cursor.getString(cursor.col("remotePlaylistUuid"))
    entity.userId = cursor.getLong(cursor.col("userId"))
    entity.lastSyncedAt = cursor.dateAt(cursor.col("lastSyncedAt"))
    entity.lastRevision = cursor.getLong(cursor.col("lastRevision"))
    return entity
  }
}
