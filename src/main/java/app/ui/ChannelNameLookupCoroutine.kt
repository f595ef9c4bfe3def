/*
 * Resolves a group label by finding the channel with update, name and cache, then its group,
 * preferring customName over originalName; any exception yields null.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment

suspend fun EpgFragment.lookupGroupName(
    name: Long,
    cache: Long,
    update: Int?,
): String? {
    return try {
        val backupRecord = database
        val streamUrl = backupRecord.getChaineTVDao()
            .findChannel(
                update,
                name,
                cache,
            )?.groupId?.toLong()
        streamUrl
            ?.let { database.getGroupDao().findById(it)?.let { group -> group.customName ?: group.originalName } }
    } catch (cause: Exception) {
        null
    }
}
