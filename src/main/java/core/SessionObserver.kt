package core

import androidx.lifecycle.Observer
import app.data.SessionManager2
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * Watches the session's active user (kind 0) or playlist (kind 1) while the live player is open:
 * when it changes, the channel lists cached for the navigator belong to the old one and are
 * dropped.
 */
class SessionObserver(
    private val activity: VideoPlayerActivity_TV,
    private val session: SessionManager2,
    private val kind: Int,
) : Observer<Long?> {
    private var last: Long? = null
    private var seen = false

    override fun onChanged(value: Long?) {
        if (seen && value != last) {
            activity.channelCache2.evictAll()
        }
        seen = true
        last = value
    }
}
