package app.callback2
import android.util.Log
import android.view.View
import app.listener.SearchListener
import com.albevo.wave_iptv.GlobalSearchActivity
import com.myapp.wave.R
/**
 * Implémentation commune de plusieurs callbacks : [kind] choisit le comportement
 * et le type attendu de [target].
 */
class DispatchHolder(val target: Any?, val kind: Int) : SearchListener {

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
            searchActivity.hasMore = true
            searchActivity.inProgress = false
        }
    }

    fun onSearchResults(requestId: Long, results: ArrayList<*>, hasMore: Boolean, isNewSearch: Boolean) {
        val unsetMode = GlobalSearchActivity.UNSET_MODE
        val b = target as GlobalSearchActivity
        // Results of a superseded request are dropped without touching the loading state.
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
            // Pages after the first are appended to a copy of the current list, so a new list is
            // always posted.
            val mutableList = ArrayList((b.statusLiveData.value as List<Any?>?) ?: ArrayList<Any?>())
            mutableList.addAll(results)
            b.statusLiveData.value = mutableList
            b.resultsAdapter.hasMore = hasMore
        }
        // The empty message shows only for a new search with no results; an empty later page
        // leaves the views as they are.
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
        b.resultsAdapter.setLoadingMore(false)
    }
}
