package app.ui
import android.util.Log
import app.iptv.util.PremiumGateListener
import app.callback.ProgressListener
import app.tasks.CancellationCallback
import com.albevo.wave_iptv.SynopsisAutoScrollView
import com.albevo.wave_iptv.VideoPlayerActivity
/**
 * Shared implementation of several small callbacks: [kind] tells which one an instance
 * stands for and [delegate] holds the object it works on.
 */
class TypedDelegate : PremiumGateListener, ProgressListener {
    @JvmField
    val kind: Int

    @JvmField
    var delegate: Any? = null

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }
    override fun onAccessDenied() {
        when (kind) {
            13 -> {
                Log.d("ChannelFavManager", "Accès aux favoris refusé - utilisateur non premium")
            }
            else -> {
                Log.d("VideoPlayerActivity", "Accès aux panneaux latéraux refusé - utilisateur non premium")
            }
        }
    }

    /**
     * Kind 13 works on a ChannelFavManager, and every other kind on a VideoPlayerActivity. The
     * favorites branch first turns off the player controller so it cannot reappear over the
     * favorites, then opens the panel and loads its list.
     */
    override fun onAccessGranted() {
        when (kind) {
            13 -> {
                Log.d("ChannelFavManager", "Accès aux favoris accordé - affichage du panneau")
                val manager = delegate as ChannelFavManager
                val playerView = manager.activity.playerView
                if (playerView != null) {
                    playerView.hideController()
                    playerView.useController = false
                }
                manager.loadFavorites(-1)
                manager.panelView.startAnimation(manager.slideInAnimation)
            }
            else -> {
                val activity = delegate as VideoPlayerActivity
                val panel = activity.filmInfoPanel
                // Checking controlsVisible3 keeps a repeated grant from restarting the slide-in.
                // The scroll state is reset before the layout listener is attached.
                if (panel != null && !activity.controlsVisible3) {
                    activity.controlsVisible3 = true
                    if (activity.isOverlayShown) activity.hideRelatedContentPanel()
                    panel.startAnimation(activity.fadeInAnimation)
                    val view: SynopsisAutoScrollView? = activity.synopsisScrollView
                    if (view != null) {
                        view.reset()
                        view.scrollTo(0, 0)
                        view.isPaused = false
                        view.hasReachedEnd = false
                        view.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutCallback(view, 3))
                    }
                }
            }
        }
    }

    // Kind 1: the scheduled M3U refresh's progress (UpdateEngine), over a CancellationCallback.
    override fun onProgress(percent: Int, message: String) {
        Log.v("UpdateEngine", "[M3U] $message ($percent%)")
    }

    override fun isActive(): Boolean = !(delegate as CancellationCallback).isCancelled()

    override fun onFinished(message: String, success: Boolean) {
        Log.i("UpdateEngine", "[M3U] $message (success=$success)")
    }
}
