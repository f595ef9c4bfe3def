package app.ui

import android.util.Log
import androidx.recyclerview.widget.RecyclerView

class ScrollRunnable(
    val recyclerView: RecyclerView,
    val position: Int,
    val mode: Int
) : Runnable {

    override fun run() {
        val pos = position
        val rv = recyclerView

        when (mode) {

            // Mode 0 (EpgFragment)
            // Demande le focus sur la vue de l'item a la position cible.
            0 -> {
                // Focus only; no scroll. A position that is not laid out yields a null holder, and
                // nothing happens.
                rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
            }

            // Mode 1 (FilmsActivity)
            // Sequence : scrollToPosition, puis focus differe de 150 ms (mode 2).
            1 -> {
                // Scroll immediat
                rv.scrollToPosition(pos)
                // Differe de 150 ms la demande de focus
                rv.postDelayed(ScrollRunnable(rv, pos, 2), 150L)
            }

            // Mode 2 (FilmsActivity)
            // Demande de focus differee (suite du mode 1).
            2 -> {
                rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
            }

            // Mode 3
            // scrollToPosition puis requestFocus via le LayoutManager s'il existe.
            3 -> {
                rv.scrollToPosition(pos)
                // scrollToPosition only requests a layout, so the lookup is posted to run after
                // that layout, once an item that was off-screen has been laid out.
                rv.post { rv.layoutManager?.findViewByPosition(pos)?.requestFocus() }
            }

            // Mode 4 (VideoPlayerActivity_TV)
            // Scroll via le LayoutManager, ou log d'avertissement s'il est absent.
            4 -> {
                val lm = rv.layoutManager
                if (lm != null) {
                    // Scroll only; no focus is requested in this mode.
                    lm.scrollToPosition(pos)
                } else {
                    Log.w(
                        "VideoPlayerActivity_TV",
                        "loadAndFillEpg (UI): layout manager absent, scroll skipped."
                    )
                }
            }

            // Mode 5 (VideoPlayerActivity_TV)
            // Bloc defensif try/catch autour scrollToPosition + requestFocus.
            5 -> {
                try {
                    // scrollToPosition puis requestFocus sur le LayoutManager
                    rv.scrollToPosition(pos)
                    // A missing layout manager throws here and is swallowed by the catch, so only
                    // the scroll takes effect.
                    val lm = rv.layoutManager!!
                    rv.post { lm.findViewByPosition(pos)?.requestFocus() }
                } catch (e: Exception) {
                    // toute exception est ignoree silencieusement
                }
            }
            // Autres modes : meme sequence que le mode 3
            else -> {
                rv.scrollToPosition(pos)
                rv.post { rv.layoutManager?.findViewByPosition(pos)?.requestFocus() }
            }
        }
    }
}
