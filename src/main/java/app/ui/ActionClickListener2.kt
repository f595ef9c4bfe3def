/*
 * Runs one of several click actions chosen by kind, and each branch casts the untyped owner, arg1,
 * arg2 and arg3 slots to the types it expects. Kind 2 opens a time picker for a playlist schedule,
 * and kind 3 opens or closes a settings section like an accordion. Kinds 8 and 9 send a video view
 * intent to one app and close the dialog. Any other kind stores a preference flag and closes a
 * dialog. A caller that fills the slots in another order gets a ClassCastException.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.iptv.util.IptvUtils
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.SettingsActivity
import com.albevo.wave_iptv.UpdateService
import com.myapp.wave.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import ui.PlaylistState

/**
 * The four Any? slots mean different things for each kind, so whoever builds the listener must
 * match the casts in that kind's branch.
 */
class ActionClickListener2(val kind: Int, val owner: Any?, val arg1: Any?, val arg2: Any?, val arg3: Any?) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            2 -> {
                val fragment = owner as PlaylistSettingsFragment
                val selection = arg2 as PlaylistState
                val timeView = arg3 as TextView
                val listener = PlaylistTimeSetListener(fragment, selection, timeView)
                val hour = selection.hour
                val minute = selection.minute
                val context = arg1 as Context
                val twentyFour = IptvUtils.isTwentyFourHourTime(context)
                // The picker starts at the hour and minute stored in selection and uses the
                // 24-hour layout when IptvUtils reports it for this context. The picked time goes
                // to PlaylistTimeSetListener.
                TimePickerDialog(context, listener, hour, minute, twentyFour).show()
            }
            3 -> {
                val fragment = owner as PlaylistSettingsFragment
                val section = arg1 as ViewGroup
                // The current visibility sets the direction: a visible section closes and its
                // arrow turns to 0 degrees, while a hidden one opens and its arrow turns to 180
                // degrees, over 300 ms.
                val visible = section.visibility == View.VISIBLE
                (arg2 as ImageView).animate().rotation(if (visible) 0.0F else 180.0F).setDuration(300L).start()
                if (visible) {
                    section.visibility = View.GONE
                    if (section == fragment.optionsContent) {
                        fragment.autoUpdateScheduled = false
                    }
                } else {
                    // When the update section opens while the update service reports a running
                    // update, the controls are disabled and the last saved status and progress are
                    // shown. The isAdded and context checks keep requireContext from throwing on a
                    // detached fragment.
                    if (section == fragment.updateContent && fragment.isAdded && fragment.context != null) {
                        // Any exception in this block is caught and dropped, so the section still
                        // opens.
                        try {
                            fragment.autoUpdateScheduled = false
                            if (fragment.activity is SettingsActivity) {
                                val updateService: UpdateService? = (fragment.activity as SettingsActivity).updateService
                                if (updateService != null && updateService.isUpdating) {
                                    fragment.disableUpdateUI()
                                    val sharedPreferences: SharedPreferences =
                                        fragment.requireContext().getSharedPreferences("IPTVPrefs", 0)
                                    // With nothing saved, the status falls back to the in-progress
                                    // string resource and the progress falls back to 0.
                                    val string: String? = sharedPreferences.getString(
                                        "last_update_status",
                                        fragment.getString(R.string.btn_mise_a_jour_en_cours)
                                    )
                                    val progress: Int = sharedPreferences.getInt("last_update_progress", 0)
                                    val statusView: TextView? = fragment.statusText
                                    statusView?.setText(string)
                                    val progressView: ProgressBar? = fragment.progressBar
                                    progressView?.progress = progress
                                }
                            }
                        } catch (exception: Exception) {
                        }
                    }
                    // Only one of the connection, update and options sections stays open. Each
                    // other visible section is hidden and its arrow turned back to 0 before the
                    // clicked one is shown.
                    if (fragment.connectionContent != section && fragment.connectionContent.visibility == View.VISIBLE) {
                        fragment.connectionContent.visibility = View.GONE
                        fragment.connectionArrow.animate().rotation(0.0F).setDuration(300L).start()
                    }
                    if (fragment.updateContent != section && fragment.updateContent.visibility == View.VISIBLE) {
                        fragment.updateContent.visibility = View.GONE
                        fragment.updateArrow.animate().rotation(0.0F).setDuration(300L).start()
                    }
                    if (fragment.optionsContent != section && fragment.optionsContent.visibility == View.VISIBLE) {
                        fragment.optionsContent.visibility = View.GONE
                        fragment.optionsArrow.animate().rotation(0.0F).setDuration(300L).start()
                    }
                    section.visibility = View.VISIBLE
                    val target = arg3 as View
                    // post queues the task on the view's message queue, so it runs after this
                    // click has returned and the section is already visible.
                    target.post(ViewActionTask(fragment, target, 6))
                }
            }
            8 -> {
                val intent = Intent("android.intent.action.VIEW")
                intent.setDataAndType(owner as Uri, "video/*")
                intent.setPackage((arg1 as ResolveInfo).activityInfo.packageName)
                (arg2 as Activity).startActivity(intent)
                // The dialog is read from the first array slot at click time, so the slot can be
                // filled after the listener is built. A null slot is skipped.
                val dialog = (arg3 as Array<AlertDialog?>)[0]
                dialog?.dismiss()
            }
            9 -> {
                val intent = Intent("android.intent.action.VIEW")
                val uri = owner as Uri?
                if (uri != null) {
                    intent.setDataAndType(uri, "video/*")
                } else {
                    intent.type = "video/*"
                }
                intent.setPackage((arg1 as ResolveInfo).activityInfo.packageName)
                (arg2 as FragmentActivity).startActivity(intent)
                val dialog = (arg3 as Array<AlertDialog?>)[0]
                dialog?.dismiss()
            }
            else -> {
                val defaultIndex = CustomGroupManagementActivity.DEFAULT_INDEX
                // Every kind not matched above ends here: it saves true under the key in arg2 with
                // apply and then closes the dialog in arg3.
                val activity = owner as CustomGroupManagementActivity
                val preferences = arg1 as SharedPreferences
                val s = arg2 as String
                val dialog = arg3 as androidx.appcompat.app.AlertDialog
                val editor = preferences.edit()
                editor.putBoolean(s, true)
                editor.apply()
                dialog.dismiss()
            }
        }
    }
}
