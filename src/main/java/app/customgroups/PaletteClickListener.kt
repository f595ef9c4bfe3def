package app.customgroups

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * OnClickListener for palette item clicks.
 * Applies the selected color hex to the group in the background.
 */
class PaletteClickListener(
    private val paletteOptions: List<ColorOption>,
    private val activity: CustomGroupManagementActivity,
    private val groupId: Long
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.lifecycleScope.launch(
            Dispatchers.IO,
            block = ApplyColorLambda(activity, groupId, paletteOptions.getOrNull(which)?.hex)
        ).invokeOnCompletion(CompletionHandler(activity, groupId))
    }
}
