package androidx.activity

import app.ui.VisibilityAnimationListener

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ChannelCache
import com.myapp.wave.R
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.SplashActivity
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Runnable regroupant plusieurs actions UI différées ; [kind] choisit l'action exécutée.
 */
class o_2 : Runnable {
    /**
     * Selects which action run() performs. Each value expects a fixed target and payload type, and
     * a mismatched pairing throws ClassCastException when run() executes.
     */
    @JvmField val kind: Int
    @JvmField val target: Any?
    @JvmField val index: Int
    @JvmField val payload: Any?

    constructor(target: Any?, index: Int, payload: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.index = index
        this.payload = payload
    }

    /**
     * This overload takes payload before index, the reverse of the first constructor. Both set the
     * same fields, so only the order of the call arguments differs.
     */
    constructor(target: Any?, payload: Any?, index: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
        this.index = index
    }

    /**
     * Each branch casts target and payload to the types its kind expects. Index is passed as a
     * position, request code, progress value, mode or flag, depending on the action.
     */
    override fun run() {
        when (kind) {
            16 -> run16(target as VisibilityAnimationListener, index, payload as LinearLayoutManager)
        }
    }





















    private fun run16(listener: VisibilityAnimationListener, index: Int, layoutManager: LinearLayoutManager) {
        // Null when the item is not laid out. Focus then goes to the list itself.
        val viewToFocus = layoutManager.findViewByPosition(index)

        if (viewToFocus != null) {
            Log.d("VideoPlayerActivity", "[RelatedContent] Tentative de focus sur l'item à l'index $index")
            viewToFocus.requestFocus()
        } else {
            androidx.media3.transformer.i_2.q(index, "[RelatedContent] Item à l'index ",
                " non trouvé après scroll pour focus. Focus sur RV.", "VideoPlayerActivity")
            listener.activity.relatedRecyclerView.requestFocus()
        }
    }
}
