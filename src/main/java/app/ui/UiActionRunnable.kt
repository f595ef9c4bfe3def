package app.ui


import androidx.recyclerview.widget.RecyclerView

import com.myapp.wave.R




/**
 * The kind value picks the action, and each case casts target and payload to its own types, so a
 * wrong pairing throws ClassCastException when run. Any kind not matched below falls through to
 * the LoadingActivity branch.
 */
class UiActionRunnable(val target: Any?, val payload: Any?, val kind: Int) : Runnable {


    override fun run() {
        when (kind) {
        }
    }
}
