/*
 * Inserts a new group off the main thread, then makes it the current selection, announces its
 * creation, shows a toast and reloads the group list.
 */
package app.customgroups

import android.widget.Toast
import com.myapp.wave.R
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import events.GroupEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a new group via the repository, selects it and refreshes the groups.
 */
class CreateGroupAction(
    private val parentId: Long,
    private val groupId: Long,
    private val activity: CustomGroupManagementActivity,
    private val type: String,
    private val name: String,
    private val color: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // withContext suspends until InsertGroupLambda finishes on the IO dispatcher. Its Any?
        // result is cast to GroupEntity, so a result of any other type throws here.
        val insertedGroup = withContext(
            Dispatchers.IO,
            InsertGroupLambda(parentId, groupId, activity, type, name, color)
        ) as GroupEntity
        // The per-type id and the selection fields are all set before reloadGroups is called last,
        // so the reload runs with the new group already selected.
        activity.groupIdByType[type] = insertedGroup.id
        activity.selectedType = type
        activity.selectedGroupId = insertedGroup.id
        CustomGroupManagementActivity.rememberLastType(type)
        GroupEvents.notifyGroupCreated(insertedGroup.id)
        Toast.makeText(activity, R.string.custom_groups_toast_group_created, Toast.LENGTH_SHORT).show()
        activity.reloadGroups(true, true)
    }
}
