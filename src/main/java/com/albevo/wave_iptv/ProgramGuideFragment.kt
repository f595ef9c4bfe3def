package com.albevo.wave_iptv

import android.animation.ValueAnimator
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.ChannelTimeline
import app.ui.Marker3
import app.ui.ProgramGuideSchedule
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset

/**
 * Base of the live guide: the guide's data (channels and their schedules in a time window), the
 * chosen day and time of day, and the hooks its grid calls when a programme is focused or chosen.
 */
abstract class ProgramGuideFragment : Fragment(), Marker3 {
    val programGuideManager = ChannelTimeline()

    /** Index of the shown day in the day filter (yesterday first), and of the time-of-day slot. */
    var currentDayIndex = 1
    var currentTimeOfDayIndex = 0

    var pulseAnimator: ValueAnimator? = null

    /** Zone the guide's days and times are shown in (the device's, set when the guide is created). */
    var zoneId: ZoneId = ZoneOffset.UTC

    /** The grid row whose scroll the other rows follow; none here, rows start at the window's start. */
    open fun getTimelineRow(): ProgramGuideRowGridView? = null

    /** View pulsed while the guide loads. */
    open fun pulseTargetView(): View? = null

    /** Focus moved onto a programme (null: off the grid). */
    open fun onScheduleSelected(schedule: ProgramGuideSchedule?) {}

    /** A programme was chosen. */
    open fun onScheduleClicked(schedule: ProgramGuideSchedule) {}

    /** Reloads the shown day. */
    abstract fun refreshGuide()

    /** Shows the programmes on air now. */
    abstract fun scrollToCurrentTime()

    fun applyTimeZone(zone: ZoneId, reload: Boolean) {
        val changed = zone != zoneId
        zoneId = zone
        if (changed && reload) refreshGuide()
    }
}
