/*
 * Runs one UI or database action, picked by the integer kind, after casting the untyped target and
 * payload to the types that branch expects. A caller builds one instance with a matching kind,
 * target and payload, and passes it to anything that accepts a Runnable. run performs only that
 * one branch. The fields are read-only, so nothing carries over from one run to the next. If the
 * kind does not match the payload, the cast fails with a ClassCastException.
 */
package app.ui


import android.util.Log
import android.view.View
import android.widget.Toast
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.FilmDetailsActivity
import com.albevo.wave_iptv.FilmEntity
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.GlobalSearchActivity
import app.callback2.MultiTargetCallback

import com.myapp.wave.R




class UiActionRunnable(val target: Any?, val payload: Any?, val kind: Int) : Runnable {


    override fun run() {
        when (kind) {
            // The live player's favourite toggle, run on MovieFavoriteSync's executor.
            7 -> (payload as Runnable).run()
            10 -> {
                val activity = target as FilmDetailsActivity
                // The array is filled in place, so whoever holds it sees the three buttons after
                // run returns; an array shorter than three slots throws.
                val views = payload as Array<View?>
                views[0] = activity.findViewById(R.id.btnWatchMovie)
                views[1] = activity.findViewById(R.id.btnWatchTrailer)
                views[2] = activity.findViewById(R.id.btnFavorite)

                // Each button gets its own focus listener; a button that was not found stays null
                // and is skipped.
                for (i in 0 until 3) {
                    views[i]?.onFocusChangeListener = FocusAnimationListener(4)
                }
                views[0]?.setOnLongClickListener(LongClickHandler(activity, 1))
            }
            11 -> {
                val activity = target as FilmDetailsActivity
                val t = payload as Throwable
                // No toast once the activity is finishing; the throwable's message fills the
                // string's placeholder and can be null.
                if (!activity.isFinishing) {
                    Toast.makeText(activity, activity.getString(R.string.toast_error_loading_state, t.message), Toast.LENGTH_LONG).show()
                }
            }
            12 -> {
                val activity = target as FilmDetailsActivity
                val dateText = payload as String
                Log.d("FilmDetailsActivity", "displayFilmDetails - Affichage Date: '$dateText' -> Visibilité: VISIBLE")
                activity.dateView.text = dateText
                activity.dateView.visibility = View.VISIBLE
            }
            17 -> {
                val db = target as AppDatabase
                val film = payload as FilmEntity
                // Writes the whole film entity back, on whichever thread runs this runnable, with
                // no try around it.
                db.getFilmDao().updateFilm(film)
            }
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
                // Restarts the search when the text changed, or when the same text arrives while
                // no search is running. Example: lastQuery "abc", inProgress true, query "abc"
                // starts nothing.
                if (query != previousQuery || !activity.inProgress) {
                    activity.startSearch(query)
                }
                // Cleared whether or not a search started, so the activity no longer holds this
                // pending runnable.
                activity.hideRunnable = null
            }
        }
    }
}
