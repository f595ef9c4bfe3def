/*
 * Sets up a dialog at the moment it is shown, choosing the behaviour by kind. For kinds 0 and 1 it
 * focuses the optional text field, asks for the soft keyboard, and attaches a ClickListener to the
 * positive button, passing type 0 for channel visibility or 2 for groups. For any other kind it
 * hands the list, layout manager and RecyclerView to a ListPositionRunnable posted on that view.
 * Both constructors pack their arguments into the same five fields, whose meaning depends on kind.
 */
package app.ui

import androidx.appcompat.app.AlertDialog

import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.GroupListFragment

// kind 0: channel visibility dialog, 1: group dialog, otherwise: program guide list
class DialogShowListener private constructor(
    val kind: Int,
    val view: View?,
    val index: Int,
    val payload: Any?,
    val extra: Any?
) : DialogInterface.OnShowListener {

    /**
     * List form: kind is fixed at 2, so onShow takes the else branch. The RecyclerView is stored
     * in view, the items in payload and the layout manager in extra.
     */
    constructor(index: Int, layoutManager: LinearLayoutManager, recyclerView: RecyclerView, items: ArrayList<*>) : this(2, recyclerView, index, items, layoutManager)
    /**
     * Dialog form: the caller's kind chooses the branch. The fragment goes in payload and the
     * optional text field in view.
     */
    constructor(fragment: Fragment, text: TextInputEditText?, extra: Any?, index: Int, kind: Int) : this(kind, text, index, fragment, extra)

    override fun onShow(di: DialogInterface) {
        when (kind) {
            0 -> {
                val fragment = payload as ChannelVisibilityListFragment
                val dialog = di as AlertDialog
                (view as TextInputEditText?)?.let { v ->
                    v.requestFocus()
                    (fragment.requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(v, 1)
                }
                // Button -1 is BUTTON_POSITIVE. A listener set directly on the shown button
                // replaces the dialog's own handler, so pressing it no longer dismisses the dialog
                // by itself.
                dialog.getButton(
                    -1
                ).setOnClickListener(ClickListener(fragment, view as TextInputEditText?, dialog, extra as ChannelVisibilityUpdate?, index, 0))
            }
            1 -> {
                val fragment = payload as GroupListFragment
                val dialog = di as AlertDialog
                (view as TextInputEditText?)?.let { v ->
                    v.requestFocus()
                    (fragment.requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.let { im ->
                        v.requestFocus()
                        im.showSoftInput(v, 1)
                    }
                }
                dialog.getButton(
                    -1
                ).setOnClickListener(ClickListener(fragment, view as TextInputEditText?, dialog, extra as String?, index, 2))
            }
            else -> {
                val list = payload as ArrayList<*>
                val layoutManager = extra as LinearLayoutManager
                // An empty list gives nothing to position, so no runnable is posted.
                if (list.isNotEmpty()) {
                    val rv = view as RecyclerView
                    // post queues the runnable on the view's message queue, so it runs after
                    // onShow returns rather than inside it.
                    rv.post(ListPositionRunnable(index, layoutManager, rv, list))
                }
            }
        }
    }
}
