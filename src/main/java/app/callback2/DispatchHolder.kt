/*
 * Routes several kinds of callback through one class: most methods cast `target` to the type their
 * `kind` expects, so a holder built with the wrong pair fails with a ClassCastException on first
 * use. Granting premium access either marks a preferences screen as premium or reveals the video
 * player's film-info panel. Search answers and search errors are first checked against the
 * activity's current request, and stale ones are only logged. The frame-rate limits come straight
 * from the controller's tuning fields.
 */
package app.callback2
import android.util.Log
import android.view.View
import app.iptv.util.PremiumGateListener
import app.listener.SearchListener
import com.albevo.wave_iptv.GlobalSearchActivity
import com.myapp.wave.R
import app.ui.UiTaskRunnable
import app.ui2.AutoFramerateController
import app.ui2.FramerateSampleLimits
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.PreferencesFragment
/**
 * Implémentation commune de plusieurs callbacks : [kind] choisit le comportement
 * et le type attendu de [target].
 */
class DispatchHolder(val target: Any?, val kind: Int) : PremiumGateListener, SearchListener, FramerateSampleLimits {
    /**
     * Kind 13 expects a PreferencesFragment. Every other kind expects a VideoPlayerActivity and
     * works only on its info panel.
     */
    override fun onAccessGranted() {
        val b = target
        when (kind) {
            13 -> {
                (target as PreferencesFragment).premium = true
                (target).refreshSectionTitles()
            }
            else ->{
                val activity = b as VideoPlayerActivity
                // `controlsVisible3` is set before the animation starts, so a second grant while
                // the panel is up does nothing. If `filmInfoPanel` is null, the flag stays false
                // and a later grant can try again.
                if (!activity.controlsVisible3) {
                    val panel = activity.filmInfoPanel
                    if (panel != null) {
                        activity.controlsVisible3 = true

                        panel.visibility = View.VISIBLE
                        panel.startAnimation(activity.fadeInAnimation)

                        // Posting to the scroll view queues the task on the UI thread, so it runs
                        // after the panel has become visible.
                        activity.synopsisScrollView?.post(UiTaskRunnable(this, 14))

                        // The related-content overlay is closed, so it and the info panel are not
                        // shown together.
                        if (activity.isOverlayShown) {
                            activity.hideRelatedContentPanel()
                        }
                    }
                }
            }
        }
    }

    override fun onAccessDenied() {
        when (kind) {
            // Kinds 11 and 13 ignore a refusal. Every other kind only logs it.
            11, 13 -> { }
            else -> {
                Log.d("VideoPlayerActivity", "Accès aux panneaux latéraux refusé - utilisateur non premium")
            }
        }
    }

    // Kind 12: the global search's answers (SearchOptimizer's listener), on the main thread.
    override fun onResults(requestId: Long, results: ArrayList<*>, hasMore: Boolean, isNewSearch: Boolean) {
        onSearchResults(requestId, results, hasMore, isNewSearch)
    }

    override fun onSearchError(requestId: Long, error: Exception) {
        val searchActivity = target as GlobalSearchActivity
        val id = requestId
        // A failure of a request that is no longer current is only logged.
        if (!searchActivity.isCurrentSearch(id)) {
            Log.d("GlobalSearchActivity", "Erreur ignorée car requête périmée (requestId=$id)")
        } else {
            searchActivity.setLoadingVisible(false)
            searchActivity.showToast(searchActivity.getString(R.string.text_erreur_lors_de_la_recherche))
            searchActivity.resultsAdapter.showLoadingFooter(false)
            // Clearing `inProgress` and setting `hasMore` back to true leaves the activity able to
            // issue another request after the failure.
            searchActivity.hasMore = true
            searchActivity.inProgress = false
        }
    }

    /**
     * A new search replaces the list. A follow-up page is appended to a copy: 20 shown items plus
     * a page of 10 produce a new 30-item list. A null current value counts as empty.
     */
    fun onSearchResults(requestId: Long, results: ArrayList<*>, hasMore: Boolean, isNewSearch: Boolean) {
        val b = target as GlobalSearchActivity
        if (!b.isCurrentSearch(requestId)) {
            Log.d("GlobalSearchActivity", "Résultats ignorés car requête périmée (requestId=$requestId)")
            return
        }
        b.setLoadingVisible(false)
        b.inProgress = false
        if (isNewSearch) {
            b.statusLiveData.value = results
            b.resultsAdapter.hasMore = hasMore
        } else {
            // A fresh list is built rather than mutating the held one, so the LiveData receives a
            // new instance on each page.
            val mutableList = ArrayList((b.statusLiveData.value as List<Any?>?) ?: ArrayList<Any?>())
            mutableList.addAll(results)
            b.statusLiveData.value = mutableList
            b.resultsAdapter.hasMore = hasMore
        }
        // An empty page of a continued search changes no visibility. Only an empty new search
        // shows the empty state.
        if (results.isEmpty() && isNewSearch) {
            val string = b.getString(R.string.no_results_found)
            b.emptyStateContainer.visibility = View.VISIBLE
            b.emptyMessageView.text = string
            b.resultsList.visibility = View.GONE
            b.loadingContainer.visibility = View.GONE
        } else if (!results.isEmpty()) {
            b.resultsList.visibility = View.VISIBLE
            b.emptyStateContainer.visibility = View.GONE
        }
        // The load-more indicator is cleared for every non-stale answer, whichever branch ran.
        b.resultsAdapter.setLoadingMore(false)
    }

    // Kind 29: the live player's frame-rate estimator window, from the controller's tuning.
    override fun getMinSamples(): Int {
        return (target as AutoFramerateController).smoothMinSamples
    }

    override fun getMaxWindow(): Int {
        return (target as AutoFramerateController).smoothWindow
    }
}
