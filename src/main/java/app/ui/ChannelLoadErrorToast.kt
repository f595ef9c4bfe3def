/*
 * Returns a coroutine block that, when launched, shows the fragment's short group-channel
 * load-error toast using the fragment's context.
 */
package app.ui

import android.widget.Toast
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

internal fun showChannelLoadError(fragment: EpgFragment): suspend CoroutineScope.() -> Unit = {
    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.toast_erreur_chargement_chaines_groupe), Toast.LENGTH_SHORT).show()
}
