// Parked part of app.ui.DialogShowListener2: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of DialogShowListener2 when its target compiles.
import android.app.TimePickerDialog
import android.widget.LinearLayout
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.iptv.util.OptionItem
import k0.c_2

// in: override fun onShow(dialog: DialogInterface) {
            0 -> {
                val activity = target as GlobalSearchActivity
                val rv = extra as RecyclerView
                // The call is posted, so it runs after the show callback has returned and the
                // dialog's views are attached.
                rv.post { activity.applySettingsSplitScrollPreference(rv) }
            }

// in: override fun onShow(dialog: DialogInterface) {
            1 -> {
                with(target as PlaylistGeneralFragment) {
                    val dialog = (extra as TimePickerDialog)
                    // Inside onShow the dialog's buttons exist, and the safe calls skip any that
                    // are absent. requireContext throws if the fragment is no longer attached.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c_2.getColor(requireContext(), R.color.Settings_accent_color))
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c_2.getColor(requireContext(), R.color.Settings_text_secondary))
                }
            }

// in: override fun onShow(dialog: DialogInterface) {
            2 -> {
                val activity = target as VideoPlayerActivity
                val rv = extra as RecyclerView
                // Unlike the plain posts in the other branches, this waits 80 ms before applying
                // the track-list focus.
                rv.postDelayed({ activity.autoFocusTracksDialogLists(rv) }, 80L)
            }

// in: override fun onShow(dialog: DialogInterface) {
            5 -> {
                with(target as MultiViewAdapter) {
                    // The scroll target is the first selected OptionItem, otherwise the first
                    // OptionItem. For example, items [header, option, selected option] give 2,
                    // with nothing selected they give 1, and with no OptionItem they give -1,
                    // which skips the scroll.
                    var targetIndex = items.indexOfFirst { it is OptionItem && it.isSelected }.takeIf { it >= 0 }
                if (targetIndex == null) {
                    targetIndex = items.indexOfFirst { it is OptionItem }
                }

                if (targetIndex >= 0) {
                    extra as RecyclerView
                    val position = targetIndex
                    // Posted so the scroll is applied after the list has been attached.
                    extra.post { extra .scrollToPosition(position) }
                }
                }
            }

// in: override fun onShow(dialog: DialogInterface) {
            6 -> {
                target as AppIntroActivity
                // Reapplies the intro layout to the activity's content view, treating the device
                // as non-TV.
                target.findViewById<View>(android.R.id.content)?.let { AppIntroActivity.adaptLayout(it, isTvDevice = false) }
                extra as Button
                extra.apply {
                    isFocusable = true
                    // Without focusable-in-touch-mode, requestFocus fails while the device is in
                    // touch mode, so the button would get no focus on touch screens.
                    isFocusableInTouchMode = true
                }
                extra.requestFocus()
            }

// in: override fun onShow(dialog: DialogInterface) {
            7 -> {
                val dialog = target as androidx.appcompat.app.AlertDialog
                // The background is set before the activity's setup runs on the same dialog.
                dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
                (extra as CustomGroupManagementActivity).setupGroupDialog(dialog)
            }

// in: override fun onShow(dialog: DialogInterface) {
            9 -> {
                // Styles the decor view and the buttons, then forwards the show event to extra if
                // it is a listener. A null extra is skipped.
                val dialog = target as androidx.appcompat.app.AlertDialog
                    dialog.window?.setBackgroundDrawableResource(R.drawable.alert_dialog_window_background)
                    val dialogView = dialog.window?.decorView
                    dialogView?.let { view ->
                        val density = dialog.context.resources.displayMetrics.density
                        // Padding is 18 dp on the sides and top and 24 dp at the bottom, rounded
                        // to pixels. At density 2.0 that is 36, 36, 36 and 48 px, and at 1.5 it is
                        // 27, 27, 27 and 36 px.
                        val horizontalPadding = Math.round(18f * density)
                        val verticalPadding = Math.round(18f * density)
                        val bottomPadding = Math.round(24f * density)
                        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, bottomPadding)
                    if (view is ViewGroup) {
                    // Turning off padding clipping lets children draw into the padded area.
                    view.clipToPadding = false
                        }
                        view.findViewById<View>(android.R.id.content)?.setBackgroundColor(0x00000000)
                    }
                    // A 6 dp side margin for each button, for example 12 px at density 2.0.
                    val horizontalInset = Math.round(6f * dialog.context.resources.displayMetrics.density)
                    val buttonIds = intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                    // A button that doesn't exist, or that lacks margin layout params, is skipped.
                    // Each remaining button is passed to p3.q_2.b, then wrap-sized with side
                    // margins and its top and bottom margins kept.
                    buttonIds.forEach { which ->
                        dialog.getButton(which)?.let { button ->
                        p3.q_2.b(button)
                            (button.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT
                                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
                                lp.setMargins(horizontalInset, lp.topMargin, horizontalInset, lp.bottomMargin)
                                // Reassigning the params is what makes the button pick up the new
                                // size and margins.
                                button.layoutParams = lp
                            }
                        }
                    }
                    (extra as DialogInterface.OnShowListener?)?.onShow(dialog)
            }
