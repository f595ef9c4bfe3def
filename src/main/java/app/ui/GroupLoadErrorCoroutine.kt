/*
 * Shows a short toast saying the group's channels could not load; requireContext() throws if the
 * fragment is not attached.
 */
package app.ui

import android.widget.Toast
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment

fun groupLoadErrorCoroutine(fragment: EpgFragment) {
    Toast.makeText(
        fragment.requireContext(),
        fragment.getString(R.string.toast_erreur_chargement_chaines_groupe),
        Toast.LENGTH_SHORT
    ).show()
}
