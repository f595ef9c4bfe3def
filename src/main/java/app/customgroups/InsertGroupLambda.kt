/*
 * Wraps the repository's group-creation call as a suspend block, which CreateGroupAction runs
 * through withContext on the IO dispatcher.
 */
package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Creates the group through the repository.
 * Returns the created GroupEntity.
 */
class InsertGroupLambda(
    private val parentId: Long,
    private val groupId: Long,
    private val activity: CustomGroupManagementActivity,
    private val type: String,
    private val name: String,
    private val color: String
) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        val repository = activity.repository
        // Returns the repository result untyped as Any?, and the scope argument is unused.
        return repository.createGroup(
            parentId,
            groupId,
            type,
            name,
            color
        )
    }
}
