package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/** After a colour change: the group list is read again on the UI thread. */
class CompletionHandler(
    private val activity: CustomGroupManagementActivity,
    private val groupId: Long
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        activity.runOnUiThread { activity.reloadGroups(false, true) }
    }
}
