package app.customgroups

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/** The name dialog shows: its field takes the focus and the keyboard (kind 1). */
class DialogShowListener(
    private val dialog: AlertDialog,
    private val activity: CustomGroupManagementActivity,
    private val editText: TextInputEditText,
    private val kind: Int
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        editText.post(FocusRunnable(editText, activity, kind))
    }
}
