package com.albevo.wave_iptv

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ChannelRow
import app.ui.ChannelTimeline

/** The horizontal row of one channel's programmes in the guide grid. */
class ProgramGuideRowGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private var fragment: ProgramGuideFragment? = null
    var currentChannel: ChannelRow? = null
        private set

    val programGuideManager: ChannelTimeline
        get() = fragment!!.programGuideManager

    /** Runs once after the row laid out at its scroll position, then removes itself. */
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        isFocusable = false
    }

    fun setProgramGuideFragment(fragment: ProgramGuideFragment) {
        this.fragment = fragment
    }

    fun setChannel(channel: ChannelRow) {
        currentChannel = channel
    }

    /** Horizontal scroll of the row in pixels from the window's start. */
    fun getCurrentScrollOffset(): Int = computeHorizontalScrollOffset()
}
