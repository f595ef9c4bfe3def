/*
 * Returns a coroutine block that shows a short history-removed toast, only while the fragment is
 * added and still has a context.
 */
package app.ui

import android.widget.Toast
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

internal fun showHistoryRemoved(fragment: EpgFragment): suspend CoroutineScope.() -> Unit = {
    if (fragment.isAdded && fragment.context != null) {
        Toast.makeText(fragment.requireContext(), R.string.history_entry_removed, Toast.LENGTH_SHORT).show()
    }
}
