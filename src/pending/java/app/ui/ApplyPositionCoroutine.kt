package app.ui

import com.albevo.wave_iptv.EpgFragment

/**
 * Reconstruit la grille si demandé et restaure la position sauvegardée, puis charge la date.
 */
fun ApplyPositionCoroutine(
    param: Boolean,
    fragment: EpgFragment,
    restorePosition: Long?,
    actualPosition: Long,
    callback: rd.h_2
) {
    if (param) try {
        fragment.rebuildGuide()
        // A null restore position falls back to the current one, and -1 means no scroll.
        val posToRestore = restorePosition ?: actualPosition
        if (posToRestore != -1L) fragment.guideScroller?.scrollTo(posToRestore)
    } catch (e: Exception) { }
    
    // This runs whether the rebuild was skipped, succeeded or threw.
    fragment.loadForDate(callback)
}
