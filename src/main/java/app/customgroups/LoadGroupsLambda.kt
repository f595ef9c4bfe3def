package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the contents of the given group, or clears them when there is no group (-1).
 */
class LoadGroupsLambda(
    private val groupId: Long,
    private val activity: CustomGroupManagementActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // -1 means that no group is selected.
        if (groupId != -1L) {
            // selectedGroupId is read from the activity when this runs, not when the lambda is
            // built.
            CustomGroupManagementActivity.loadGroupContents(activity, activity.selectedGroupId, groupId)
        } else {
            // The keys are cleared before the refresh so the list shows no contents.
            activity.groupContentKeys = emptySet()
            activity.refreshContentList()
        }
    }
}
