/*
 * Loads a group's name from the fragment's database and applies it on the main thread. A missing
 * group or a failed lookup is logged and reported with the code 2. The DAO call runs on the
 * caller's dispatcher; only the UI callbacks switch to Dispatchers.Main.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadGroupNameCoroutine(fragment: EpgFragment, groupId: Long?) {
    try {
        // groupId may be null and is passed to findById unchanged.
        val groupDetails = fragment.database.getGroupDao().findById(groupId)
        if (groupDetails != null) {
            // The custom name wins when it is set. A group with a null customName and an
            // originalName of "Sports" shows "Sports".
            val groupName = groupDetails.customName ?: groupDetails.originalName
            withContext(Dispatchers.Main) {
                applyGroupName(fragment, groupId, groupName)
            }
        } else {
            Log.w(
                "com.albevo.wave_iptv.EpgFragment",
                "onResume: Impossible de trouver les détails pour groupId $groupId dans la DB."
            )
            withContext(Dispatchers.Main) {
                reportGroupNotFound(2)
            }
        }
    } catch (e: Exception) {
        Log.e(
            "com.albevo.wave_iptv.EpgFragment",
            "onResume: Erreur lors de la récupération du nom du groupe $groupId",
            e
        )
        withContext(Dispatchers.Main) {
            reportGroupLoadError(2)
        }
    }
}
