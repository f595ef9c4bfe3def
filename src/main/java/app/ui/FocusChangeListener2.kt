/*
 * Watches global focus changes and, whenever the new focus is the episode list or any view nested
 * inside it, posts a SerieDetailsTask with mode 3 to the details scroll view; old focus is
 * ignored.
 */
package app.ui

import android.view.View
import android.view.ViewTreeObserver
import com.albevo.wave_iptv.SerieDetailsActivity

class FocusChangeListener2(
    val target: Any?,
    val mode: Int
) : ViewTreeObserver.OnGlobalFocusChangeListener {

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        when (mode) {
            else -> onGlobalFocusChanged(target as SerieDetailsActivity, newFocus)
        }
    }
    private fun onGlobalFocusChanged(activity: SerieDetailsActivity, view: View?) {
        if (view == null) {
            return
        }

        val rv = activity.episodesRecycler
        if (view == rv) {
            activity.detailsScrollView.post(SerieDetailsTask(activity, 3))
            return
        }

        val parent = view.parent
        var ancestor: View? = if (parent is View) parent else null
        // Climbs parents until rv is reached or a parent that is not a View ends the walk, so only
        // descendants of the list match.
        while (ancestor != null && ancestor !== rv) {
            ancestor = ancestor.parent as? View
        }

        if (ancestor === rv) {
            activity.detailsScrollView.post(SerieDetailsTask(activity, 3))
        }
    }
}
