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

    /** Pixels scrolled from the window's start, kept as the row scrolls or is placed. */
    private var scrollOffsetPx = 0

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        isFocusable = false
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                scrollOffsetPx += dx
                for (i in 0 until childCount) getChildAt(i).invalidate()
            }
        })
    }

    /** Places the row so that the given pixel of the time axis (cells of cellWidth) is at its start. */
    fun scrollToOffset(offsetPx: Int, cellWidth: Int) {
        scrollOffsetPx = offsetPx
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(offsetPx / cellWidth, -(offsetPx % cellWidth))
    }

    fun setProgramGuideFragment(fragment: ProgramGuideFragment) {
        this.fragment = fragment
    }

    fun setChannel(channel: ChannelRow) {
        currentChannel = channel
    }

    /** Horizontal scroll of the row in pixels from the window's start. */
    fun getCurrentScrollOffset(): Int = scrollOffsetPx
}
