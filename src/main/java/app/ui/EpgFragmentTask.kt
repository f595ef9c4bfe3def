/*
 * Runs one fragment UI step picked by an integer action code; action 11 hides the guide's loading
 * ProgressBar, and only when the fragment's view exists.
 */
package app.ui

import android.view.View
import android.widget.ProgressBar
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment

class EpgFragmentTask(
    val action: Int,
    val fragment: EpgFragment
) : Runnable {

    override fun run() {
        val f = fragment
        when (action) {

            11 -> { // Masquer la progressBar de chargement
                f.view?.findViewById<ProgressBar>(R.id.programguide_loading)?.visibility = View.GONE
            }

        }
    }
}
