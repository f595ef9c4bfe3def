/*
 * Adds one stream to a custom group through the activity's repository, then hands the result and a
 * group label to TaskRunner2 (mode 4) on the UI thread. Any exception from the add is logged and
 * turned into a null result, so the UI task always runs.
 */
package app.ui

import android.util.Log
import com.myapp.wave.R
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.entity.GroupEntity

class AddToCustomGroupTask(private val activity: FilmsActivity, private val group: GroupEntity?, private val streamId: Long, private val categoryId: Long, private val contentType: String, private val position: Long) : Runnable {

    override fun run() {
        val added = try {
            activity.customGroupRepository.addItemToCustomGroup(group!!.id, streamId, categoryId, contentType, position)
        } catch (ex: Exception) {
            Log.e("FadeMove", "addItemToCustomGroup: unable to add item", ex)
            null
        }
        // The label is the custom name if it is not blank, else the original name if it is not
        // blank, else the generic custom-groups title; a null group also gets that title.
        val displayName = group?.let { gg ->
            gg.customName?.takeIf { it.trim().isNotEmpty() } ?: gg.originalName?.takeIf { it.trim().isNotEmpty() } ?: activity.getString(R.string.custom_groups_header_title)
        } ?: activity.getString(R.string.custom_groups_header_title)
        activity.runOnUiThread(TaskRunner2(activity, added, displayName, 4))
    }
}
