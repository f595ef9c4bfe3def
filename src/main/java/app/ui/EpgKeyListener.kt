/*
 * Routes D-pad presses inside the EPG screen to the next view that should take focus, with two
 * layouts picked by kind. Only key-down events are handled, and the keys it handles are consumed.
 * Up is swallowed in both layouts. In kind 0, Down goes to the grid or list focus view, Left goes
 * to the channel menu, and Right prefers a visible group button, then a visible program button,
 * then focusView. In any other kind, Left goes to the group button in grid mode, or else to a
 * visible program button, or else to focusView.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import com.myapp.wave.R.id as ResourceIds
import com.albevo.wave_iptv.EpgFragment

class EpgKeyListener(
    val fragment: EpgFragment,
    val groupButton: Button?,
    val programButton: Button?,
    val focusView: View?,
    val kind: Int
) : View.OnKeyListener {

    override fun onKey(
        view: View?,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        when (kind) {
            0 -> {
                // Key-up and repeat-less other actions return false, so they reach the default
                // handling.
                if (event.action != KeyEvent.ACTION_DOWN) return false
                val target = when (keyCode) {
                    // Up is consumed without moving focus
                    KeyEvent.KEYCODE_DPAD_UP -> null
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // The choice follows the fragment's current view mode at the time of the
                        // press, not the mode when the listener was created.
                        if (fragment.viewMode == EpgViewMode.GRID) fragment.gridFocusView else fragment.listFocusView()
                    }
                    // If the fragment has no view, the target is null and the key is still
                    // consumed.
                    KeyEvent.KEYCODE_DPAD_LEFT -> fragment.view?.findViewById<View>(ResourceIds.menuChainesClickable)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (fragment.viewMode != EpgViewMode.GRID) {
                            focusView
                        } else {
                            val group = groupButton
                            val program = programButton
                            // Order matters: the group button wins over the program button when
                            // both are visible.
                            when {
                                group != null && group.visibility == View.VISIBLE -> group
                                program != null && program.visibility == View.VISIBLE -> program
                                else -> focusView
                            }
                        }
                    }
                    else -> return false
                }
                // Returning true even when the target is null keeps the press from moving focus by
                // default.
                target?.requestFocus()
                return true
            }
            else -> {
                if (event.action != KeyEvent.ACTION_DOWN) return false
                when (keyCode) {
                    // Up is consumed without moving focus
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (fragment.viewMode == EpgViewMode.GRID) {
                            // In grid mode the group button is focused without a visibility check,
                            // unlike the other branches.
                            groupButton?.requestFocus()
                        } else {
                            val program = programButton
                            if (program != null && program.visibility == View.VISIBLE) {
                                program.requestFocus()
                            } else {
                                focusView?.requestFocus()
                            }
                        }
                        return true
                    }
                    else -> return false
                }
            }
        }
    }
}
