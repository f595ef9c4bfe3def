/*
 * Holds a selected guide schedule together with its channel id and anchor view.
 */
package app.ui

import com.albevo.wave_iptv.ProgramGuideItemView

data class EpgSelection(
    val schedule: ProgramGuideSchedule,
    val channelId: Int,
    val anchorView: ProgramGuideItemView,
)
