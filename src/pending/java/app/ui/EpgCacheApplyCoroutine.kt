/*
 * Applies loaded channels and programs to the guide unless the request for this filter and group
 * is stale. It then logs the counts and marks the group loaded. It also resets the grid if a reset
 * is pending. isCompact ends false on every exit path.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView
import app.epg.EpgSource
import app.prefs.GuidePreferences
import com.myapp.wave.R
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

suspend fun EpgFragment.applyCachedEpg(
    channelFilter: Long?,
    groupId: Long,
    it: ArrayList<ChaineTVEntity>,
    cache: Map<*, *>,
    source: EpgSource,
) {
    if (isRequestStale(channelFilter, groupId)) {
        isCompact = false
        return
    }

    val displayOptions = GuidePreferences.displayOptions(context)
    programGuideManager.setData(
        it,
        cache,
        source,
        displayOptions,
    )
    listEgp(HiddenPlaceholder)
    logEvent(
        "loadEpgDataSilently:cacheApplied",
        "group=" + groupId + " channels=" + it.size + " programs=" + cache.size,
    )
    EpgGroupTracker.onGroupLoaded(groupId)
    if (pendingGridReset) {
        pendingGridReset = false
        view
            ?.findViewById<RecyclerView>(R.id.programguide_grid)
            ?.run {
                w0()
                o0(0)
                post(GridResetTask(this, 0))
            }
        pendingFocusTarget = null
    }

    // Only the current source calls channelListPlayer with the current time; isCompact is true
    // during that call and cleared right after.
    if (source == EpgSource.current()) {
        val now = System.currentTimeMillis()
        isCompact = true
        programGuideManager.channelListPlayer(now)
    }

    isCompact = false
}
