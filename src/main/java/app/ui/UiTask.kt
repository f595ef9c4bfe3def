/*
 * Defers a UI action as a Runnable built from a target, optional payload, boolean and kind code.
 * run() dispatches on kind: only 10 is handled, casting target to VideoPlayerActivity_TV and
 * payload to String for showOsd; other kinds do nothing.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel

/**
 * Runnable shared by several screens: [kind] selects the action run on [target]
 * with [payload] and [flag].
 */
class UiTask(
    val target: Any,
    val payload: Any?,
    val flag: Boolean,
    val kind: Int,
) : Runnable {

    /**
     * Takes flag before payload and forwards to the primary constructor, so both argument orders
     * build the same task.
     */
    constructor(target: Any, flag: Boolean, payload: Any?, kind: Int) : this(target, payload, flag, kind)

    override fun run() {
        when (this.kind) {
            10 -> {
                (this.target as VideoPlayerActivity_TV).showOsd(
                    this.payload as String,
                    this.flag
                )
                Unit
            }
        }
    }
}
