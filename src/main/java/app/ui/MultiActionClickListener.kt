package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.myapp.wave.R

/**
 * Listener de clic partagé par plusieurs écrans ; l'action exécutée dépend de [action].
 */
class MultiActionClickListener : View.OnClickListener {
    /**
     * Selects the branch in onClick; each branch casts owner, payload and extra to its own types,
     * so a mismatched constructor call throws ClassCastException on click.
     */
    val action: Int
    val owner: Any?
    val extra: Any?
    val payload: Any?


    /**
     * The parameter order differs from the property order: payload comes before extra.
     */
    constructor(owner: Any?, payload: Any?, extra: Any?, action: Int) {
        this.action = action
        this.owner = owner
        this.payload = payload
        this.extra = extra
    }

    override fun onClick(v: View) {
        when (action) {
            else -> {
                (owner as Activity).startActivity(payload as Intent)
                // Every other action value starts the intent and then dismisses the dialog held in
                // the first array slot, if it is set.
                @Suppress("UNCHECKED_CAST")
                val dialog = (extra as Array<AlertDialog?>)[0]
                dialog?.dismiss()
            }
        }
    }
}
