package app.ui

import app.epg.EpgSource
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

/**
 * Loads the programs of a group, applies them to the guide and schedules a
 * follow-up action on the fragment's view.
 */
suspend fun EpgFragment.epgBackgroundLoad(
    activity: Long,
    playerManager: EpgSource,
    program: ArrayList<ChaineTVEntity>,
) {
    val registerId = _epgUriRegisterId
    val ids = epgLogoLabel(
        activity,
        registerId,
        playerManager,
    )

    // A null lookup still applies the channels with an empty program map, so the cache is marked
    // applied either way.
    if (ids != null) {
        applyEpgData(program, ids, playerManager)
        markEpgCacheApplied(_epgUriRegisterId)
    } else {
        applyEpgData(program, emptyMap<Any?, Any?>(), playerManager)
        markEpgCacheApplied(_epgUriRegisterId)
    }
    // The follow-up runs 120 ms later, and only if the fragment still has a view.
    val reapplyRunnable = view
    reapplyRunnable?.postDelayed(
        FragmentPostAction(
            28,
            this,
        ),
        120L,
    )
}
