package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/**
 * OnFocusChangeListener for the activity, reused across view setups.
 * Mode 0 reports a view that lost focus; other modes report a view that gained focus.
 */
class ActivityFocusListener(
    private val activity: CustomGroupManagementActivity,
    private val mode: Int
) : android.view.View.OnFocusChangeListener {
    /**
     * Mode 0 passes the view on even if it is null. The other modes assume a non-null view, and a
     * null view throws.
     */
    override fun onFocusChange(view: android.view.View?, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                if (!hasFocus) {
                    activity.updateKeyboard(view, false)
                }
            }
            else -> {
                if (hasFocus) {
                    activity.showKeyboard(view!!)
                }
            }
        }
    }
}
