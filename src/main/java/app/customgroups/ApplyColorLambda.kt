/*
 * A suspend function object run in a coroutine: it writes the group's new colour through the
 * activity's repository and ignores the scope it receives.
 */
package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.CoroutineScope

/** Saves the colour picked in the palette (PaletteClickListener). */
class ApplyColorLambda(
    private val activity: CustomGroupManagementActivity,
    private val groupId: Long,
    private val hex: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        activity.repository.updateColor(groupId, hex)
    }
}
