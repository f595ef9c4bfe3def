/*
 * Refreshes the EPG for the current source, then shows a short toast; a null current source throws
 * before any refresh.
 */
package app.ui

import android.widget.Toast
import app.epg.EpgSource
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment

suspend fun EpgFragment.epgRefreshToast() {
    val source = EpgSource.current()!!
    refreshEpg(source)
    Toast.makeText(
        requireContext(),
        getString(R.string.toast_epg_mis_a_jour),
        Toast.LENGTH_SHORT,
    ).show()
}
