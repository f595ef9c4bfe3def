/*
 * Reacts to a dialog being shown by picking a branch from kind, and kind also fixes what target
 * and extra must be cast to. Kind 3 focuses a view or a fallback switch, kind 4 widens a dialog
 * window and focuses its list, kind 8 posts a TaskRunner to a button, and any other kind focuses a
 * button. If kind is paired with arguments of the wrong types, the casts throw ClassCastException.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import app.data.FilmDaoImpl
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity

class DialogShowListener2(val target: Any?, val extra: Any?, val kind: Int) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface) {
        when (kind) {
            3 -> {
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
                // Any exception is swallowed, so a failure while setting up the window also skips
                // the list's focus settings below.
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
                    // With descendants asked first and the list itself still focusable, focus goes
                    // to an item that can take it and to the list otherwise.
                    rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    rv.isFocusable = true
                    rv.isFocusableInTouchMode = true
                    // Posting delays the request to a later turn of the main loop instead of
                    // running it inside the show callback.
                    rv.post { rv.requestFocus() }
                } catch (_: Exception) {}
            }
            8 -> {
                val ctx0 = target as SubscriptionActivity
                // The button's queue runs the TaskRunner later on the main thread, not during this
                // callback.
                ctx0.fireRevokeButton.post(TaskRunner(target, extra as androidx.appcompat.app.AlertDialog, 29))
            }
            else -> {
                (target as FilmDaoImpl)
                (extra as Button).requestFocus()
            }
        }
    }
}
