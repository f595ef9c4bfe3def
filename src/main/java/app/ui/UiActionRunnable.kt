package app.ui


import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.GlobalSearchActivity
import app.callback2.MultiTargetCallback

import com.myapp.wave.R




/**
 * The kind value picks the action, and each case casts target and payload to its own types, so a
 * wrong pairing throws ClassCastException when run. Any kind not matched below falls through to
 * the LoadingActivity branch.
 */
class UiActionRunnable(val target: Any?, val payload: Any?, val kind: Int) : Runnable {


    override fun run() {
        when (kind) {
            // The live player's favourite toggle, run on MovieFavoriteSync's executor.
            7 -> (payload as Runnable).run()
            20 -> {
                val activity = target as GlobalSearchActivity
                if (!activity.isFinishing) {
                    (payload as View).performClick()
                    activity.startVoiceSearchIfRequested()
                }
            }
            22 -> {
                val multiCallback = target as MultiTargetCallback
                val activity = multiCallback.target as GlobalSearchActivity
                val query = payload as String
                val previousQuery = activity.lastQuery
                // A restart is skipped only when the same query is already in progress.
                // hideRunnable is cleared either way.
                if (query != previousQuery || !activity.inProgress) {
                    activity.startSearch(query)
                }
                activity.hideRunnable = null
            }
        }
    }
}
