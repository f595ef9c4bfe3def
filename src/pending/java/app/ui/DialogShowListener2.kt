package app.ui

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity
import app.iptv.util.OptionItem
import app.data.FilmDaoImpl
import k0.c_2

/**
 * Each kind expects specific types for target and extra; a mismatch throws ClassCastException in
 * onShow.
 */
class DialogShowListener2(val target: Any?, val extra: Any?, val kind: Int) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface) {
        when (kind) {
            0 -> {
                val activity = target as GlobalSearchActivity
                val rv = extra as RecyclerView
                // Posted so the call runs after onShow returns, on the UI thread.
                rv.post { activity.applySettingsSplitScrollPreference(rv) }
            }
            1 -> {
                with(target as PlaylistGeneralFragment) {
                    val dialog = (extra as TimePickerDialog)
                    // Tinted in onShow, once the dialog's buttons exist.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c_2.getColor(requireContext(), R.color.Settings_accent_color))
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c_2.getColor(requireContext(), R.color.Settings_text_secondary))
                }
            }
            2 -> {
                val activity = target as VideoPlayerActivity
                val rv = extra as RecyclerView
                // Delayed 80 ms, later than a plain post, so the list has laid out its rows before
                // focus moves.
                rv.postDelayed({ activity.autoFocusTracksDialogLists(rv) }, 80L)
            }
            3 -> {
                // Focus goes to target when given, else to the switch; if both are null nothing is
                // focused.
                val it1 = target as View?
                if (it1 != null) {
                    it1.requestFocus()
                } else {
                extra as Switch?
                extra?.requestFocus()
                }
            }
            4 -> {
                val d = target as AlertDialog
                extra as RecyclerView
                // Any failure in this setup is swallowed so the dialog still shows.
                try {
                    d.window?.apply {
                        setLayout(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT
                        )
                        // Enlever la box grise (image de fond du dialog)
                        setBackgroundDrawableResource(android.R.color.transparent)
                    }
                    val rv = extra
                    // FOCUS_AFTER_DESCENDANTS lets a row take focus first; the list itself only if
                    // no row can.
                    rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    rv.isFocusable = true
                    rv.isFocusableInTouchMode = true
                    // Posted so focus is requested after the window has applied the new layout.
                    rv.post { rv.requestFocus() }
                } catch (_: Exception) {}
            }
            5 -> {
                with(target as MultiViewAdapter) {
                    // Prefer the selected option, else the first option; -1 when there is no
                    // OptionItem, and then no scroll happens.
                    var targetIndex = items.indexOfFirst { it is OptionItem && it.isSelected }.takeIf { it >= 0 }
                if (targetIndex == null) {
                    targetIndex = items.indexOfFirst { it is OptionItem }
                }

                if (targetIndex >= 0) {
                    extra as RecyclerView
                    // Copied to a val so the posted lambda captures a fixed index, not the var.
                    val position = targetIndex
                    extra.post { extra .scrollToPosition(position) }
                }
                }
            }
            6 -> {
                target as AppIntroActivity
                // Layout is adapted as non-TV here whatever the device.
                target.findViewById<View>(android.R.id.content)?.let { AppIntroActivity.adaptLayout(it, isTvDevice = false) }
                extra as Button
                extra.apply {
                    // Focusable in touch mode so requestFocus works without a D-pad.
                    isFocusable = true
                    isFocusableInTouchMode = true
                }
                extra.requestFocus()
            }
            7 -> {
                val dialog = target as androidx.appcompat.app.AlertDialog
                dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
                (extra as CustomGroupManagementActivity).setupGroupDialog(dialog)
            }
            8 -> {
                val ctx0 = target as SubscriptionActivity
                // Runs through the button's message queue, after onShow returns.
                ctx0.fireRevokeButton.post(TaskRunner(target, extra as androidx.appcompat.app.AlertDialog, 29))
            }
            9 -> {
                val dialog = target as androidx.appcompat.app.AlertDialog
                    dialog.window?.setBackgroundDrawableResource(R.drawable.alert_dialog_window_background)
                    val dialogView = dialog.window?.decorView
                    dialogView?.let { view ->
                        val density = dialog.context.resources.displayMetrics.density
                        // dp to px: at density 2.0, 18dp gives 36 px and 24dp gives 48 px.
                        val horizontalPadding = Math.round(18f * density)
                        val verticalPadding = Math.round(18f * density)
                        val bottomPadding = Math.round(24f * density)
                        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, bottomPadding)
                    // clipToPadding off so children can draw into the padding.
                    if (view is ViewGroup) {
                    view.clipToPadding = false
                        }
                        // Transparent content lets the window background drawable show through.
                        view.findViewById<View>(android.R.id.content)?.setBackgroundColor(0x00000000)
                    }
                    // 6dp side margin per button, e.g. 15 px at density 2.5.
                    val horizontalInset = Math.round(6f * dialog.context.resources.displayMetrics.density)
                    val buttonIds = intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                    // All three button slots are tried; absent buttons are skipped by the null
                    // check.
                    buttonIds.forEach { which ->
                        dialog.getButton(which)?.let { button ->
                        p3.q_2.b(button)
                            (button.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT
                                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
                                // Only side margins change; top and bottom margins are kept.
                                lp.setMargins(horizontalInset, lp.topMargin, horizontalInset, lp.bottomMargin)
                                // Reassigning layoutParams triggers a relayout with the new
                                // values.
                                button.layoutParams = lp
                            }
                        }
                    }
                    (extra as DialogInterface.OnShowListener?)?.onShow(dialog)
            }
            else -> {
                (target as FilmDaoImpl)
                (extra as Button).requestFocus()
            }
        }
    }
}
