package androidx.fragment.app

import android.view.View
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.myapp.wave.R
import org.threeten.bp.LocalDate

/**
 * App code (not the fragment library): the live player's programme panel load. On a background
 * thread it fetches the channel's programmes for the day, then on the UI thread fills the list
 * (today's list is scrolled to the programme airing now) or shows the empty message. A result for
 * a channel that is no longer the current one is dropped.
 */
class h_2(
    private val activity: VideoPlayerActivity_TV,
    private val channel: ChaineTVEntity,
    private val date: LocalDate?,
    private val isToday: Boolean,
) : Runnable {
    override fun run() {
        val programs = activity.fetchProgramsForChannel(channel, date)
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed || activity.currentChannel?.id != channel.id) return@runOnUiThread
            activity.loadingProgress?.visibility = View.GONE
            activity.channelAdapter5?.updateSchedule(programs, channel)
            if (programs.isEmpty()) {
                activity.categoryListView?.visibility = View.GONE
                activity.subtitleTextView?.let {
                    it.text = activity.getString(R.string.message_aucun_guide_des_programmes)
                    it.visibility = View.VISIBLE
                }
                return@runOnUiThread
            }
            activity.subtitleTextView?.visibility = View.GONE
            activity.categoryListView?.visibility = View.VISIBLE
            val current = activity.channelAdapter5?.currentIndex ?: -1
            if (isToday && current >= 0) {
                activity.categoryListView?.scrollToPosition(current)
            }
        }
    }
}
