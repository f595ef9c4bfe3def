/*
 * Always leaves the fragment in the ERROR load state. When failed is false, it first shows an
 * error event with the exception message, or the localized loading-error text if the message is
 * null.
 */
package app.ui

import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment

class ErrorDisplayAction(private val failed: Boolean, private val fragment: EpgFragment, private val error: Exception) {

    suspend fun run() {
        if (failed) {
            fragment.setLoadState(LoadState.ERROR)
        } else {
            fragment.showError(ErrorEvent(error.message ?: fragment.getString(R.string.error_erreur_chargement_chaines_db)))
            fragment.setLoadState(LoadState.ERROR)
        }
    }
}
