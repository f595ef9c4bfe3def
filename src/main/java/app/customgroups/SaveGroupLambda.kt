/*
 * A suspend block that loads the groups of one type, optionally after a short pause.
 */
package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Optionally waits briefly, then loads the groups of the given type.
 */
class SaveGroupLambda(
    private val withDelay: Boolean,
    private val activity: CustomGroupManagementActivity,
    private val type: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // delay suspends for 250 ms without blocking the thread; if the coroutine is cancelled
        // during the pause, loadGroups is skipped.
        if (withDelay) {
            delay(250L)
        }
        CustomGroupManagementActivity.loadGroups(activity, type)
    }
}
