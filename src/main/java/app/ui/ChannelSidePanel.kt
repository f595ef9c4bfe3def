package app.ui

import android.view.View

/** The guide's side panel beside the channels: the focused channel's programmes of the day. */
class ChannelSidePanel(val view: View) {
    fun isOpen(): Boolean = view.visibility == View.VISIBLE

    fun open() {
        view.visibility = View.VISIBLE
    }

    fun close() {
        view.visibility = View.GONE
    }
}
