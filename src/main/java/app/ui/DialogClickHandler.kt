package app.ui

import android.content.DialogInterface
import com.myapp.wave.R
import kotlin.jvm.internal.Ref

/**
 * The target's type depends on mode, so a mismatched pair throws ClassCastException on click.
 */
class DialogClickHandler(val target: Any?, val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            1 -> {
                // The list holds one optional action per dialog item.
                if (which >= 0) {
                    // Negative values of which are dialog buttons, not items, so they are skipped;
                    // an index past the list or a null entry does nothing.
                    val actions = target as ArrayList<*>
                    if (which < actions.size) {
                        (actions[which] as Runnable?)?.run()
                    }
                }
            }
            6 -> (target as Ref.IntRef).element = which
        }
    }
}
