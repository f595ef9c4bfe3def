/*
 * Sets a program title and description on the EPG detail pane when run, so the update can be
 * posted to a view for later; every variant value takes the same steps.
 */
package app.ui

import android.widget.TextView
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment

class TextUpdateRunnable(
    val titleView: TextView?,
    val metadata: String,
    val fragment: EpgFragment,
    val description: String,
    val variant: Int
) : Runnable {

    override fun run() {
        when (variant) {
            0 -> {
                titleView?.text = metadata

                // The fragment's view is null before it is created or after it is destroyed, and
                // the safe calls then skip the description update without throwing.
                val host = fragment.view
                val descriptionView = host?.findViewById<TextView?>(R.id.programguide_detail_description)
                descriptionView?.text = description
            }

            1 -> {
                titleView?.text = metadata

                val host = fragment.view
                val descriptionView = host?.findViewById<TextView?>(R.id.programguide_detail_description)
                descriptionView?.text = description
            }
            else -> {
                titleView?.text = metadata

                val host = fragment.view
                val descriptionView = host?.findViewById<TextView?>(R.id.programguide_detail_description)
                descriptionView?.text = description
            }
        }
    }
}
