/*
 * Handles the two dialog buttons of group creation. The first mode reads the chosen type, builds a
 * name-input dialog and installs a second listener of this class as that dialog's save button. The
 * second mode trims the entered name, rejects an empty one, and otherwise launches
 * CreateGroupAction with a random palette color. The private constructor keeps mode-specific data
 * in payload and extra, which onClick casts back to their types.
 */
package app.customgroups

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.myapp.wave.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlin.random.Random
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * OnClickListener for AlertDialog button handling.
 * Two modes: open the name-input dialog for the selected type, or save the entered name.
 */
class CustomGroupDialogListener private constructor(
    private val mode: Int,
    private val activity: CustomGroupManagementActivity,
    private val parentId: Long,
    private val groupId: Long,
    private val payload: Any?,
    private val extra: Any?
) : DialogInterface.OnClickListener {

    /** Type selection constructor: opens the name dialog for types[selectedIndex]. */
    constructor(
        types: List<String>,
        selectedIndex: Ref.IntRef,
        activity: CustomGroupManagementActivity,
        parentId: Long,
        groupId: Long
    ) : this(0, activity, parentId, groupId, types, selectedIndex)

    /**
     * Name input save constructor.
     * Takes the EditText containing the group name, the activity, the group type, parentId and groupId.
     */
    constructor(
        editText: TextInputEditText,
        activity: CustomGroupManagementActivity,
        type: String,
        parentId: Long,
        groupId: Long
    ) : this(1, activity, parentId, groupId, editText, type)

    /**
     * The which argument is ignored; the behavior depends only on the mode set by the chosen
     * constructor.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                // Ask for the name of a new group of the selected type
                val types = payload as List<String>
                // The index is read from the shared IntRef when the button is clicked, so it holds
                // its value at that moment, not the value it had when the listener was built.
                val selectedIndex = extra as Ref.IntRef
                val type = types[selectedIndex.element]
                // Inflated with no parent because the dialog becomes the view's container through
                // setView.
                val view = activity.layoutInflater.inflate(R.layout.dialog_custom_group_text_input, null)
                val inputLayout = view.findViewById<TextInputLayout>(R.id.dialogInputLayout)!!
                val editText = view.findViewById<TextInputEditText>(R.id.dialogInputEditText)!!
                inputLayout.hint = activity.getString(R.string.custom_groups_dialog_name_hint)
                inputLayout.isHintEnabled = true
                inputLayout.isHintAnimationEnabled = true
                val inputDialog = MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.custom_groups_button_create)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(
                        R.string.dialog_action_save,
                        CustomGroupDialogListener(editText, activity, type, parentId, groupId)
                    )
                    .create()
                // The window exists once create() has run, so the background is set before the
                // dialog is shown.
                inputDialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
                // Input setup and the show listener are attached before show(), so both apply on
                // the first display.
                activity.setupDialogInput(inputDialog, editText)
                inputDialog.setOnShowListener(DialogShowListener(inputDialog, activity, editText, 1))
                inputDialog.show()
            }
            else -> {
                // Validate name, pick random color, create the group
                val editText = payload as TextInputEditText
                val type = extra as String
                // Null text becomes empty and surrounding spaces are removed, so a name made only
                // of spaces counts as missing.
                val name = editText.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    Toast.makeText(activity, R.string.custom_groups_toast_name_required, Toast.LENGTH_SHORT).show()
                } else {
                    // Picks a random palette entry. colorOptions must not be empty, because
                    // Random.nextInt(0) throws. An entry with a null hex falls back to the fixed
                    // hex literal below.
                    val defaultColor = activity.colorOptions
                        .let { options -> options[Random.nextInt(options.size)].hex }
                        ?: "#FFB300"
                    // Creation runs in the activity's lifecycle scope, so it is cancelled if the
                    // activity is destroyed.
                    activity.lifecycleScope.launch(
                        block = CreateGroupAction(parentId, groupId, activity, type, name, defaultColor)
                    )
                }
            }
        }
    }
}
