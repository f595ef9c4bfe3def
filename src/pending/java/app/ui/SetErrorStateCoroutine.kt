package app.ui

import com.albevo.wave_iptv.EpgFragment

/**
 * Définit l'état d'erreur de l'UI si le chargement est toujours en cours.
 */
fun SetErrorStateCoroutine(fragment: EpgFragment) {
    // Only an attached fragment that is still loading moves to ERROR, so a finished load is never
    // overwritten.
    if (fragment.isAdded && fragment.loadState == LoadState.LOADING) {
        EpgFragment.updateLoadState(fragment, LoadState.ERROR)
    }
}
