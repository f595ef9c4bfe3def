package app.customgroups

import com.google.android.material.textfield.TextInputEditText
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/**
 * Runnable that hands the edit text to the activity's keyboard handling.
 *
 * Mode 0: pass the edit text on as it is.
 * Other modes: request focus on the edit text first if it does not have it.
 */
class FocusRunnable(
    private val editText: TextInputEditText,
    private val activity: CustomGroupManagementActivity,
    private val mode: Int
) : Runnable {

    /**
     * This constructor takes its arguments in swapped order and always selects mode 0.
     */
    constructor(activity: CustomGroupManagementActivity, editText: TextInputEditText) : this(editText, activity, 0)

    override fun run() {
        when (mode) {
            0 -> {
                // Mode 0 never requests focus, so the edit text must already hold it.
                activity.showKeyboard(editText)
            }
            // Mode 1 and the other modes act alike. They request focus only when it is missing,
            // then show the keyboard.
            1 -> {
                if (!editText.isFocused) {
                    editText.requestFocus()
                }
                activity.showKeyboard(editText)
            }
            else -> {
                if (!editText.isFocused) {
                    editText.requestFocus()
                }
                activity.showKeyboard(editText)
            }
        }
    }
}
