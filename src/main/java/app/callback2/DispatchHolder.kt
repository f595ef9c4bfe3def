package app.callback2
import android.util.Log
import android.view.View
import app.iptv.util.PremiumGateListener
import app.ui.UiTaskRunnable
import com.albevo.wave_iptv.VideoPlayerActivity
/**
 * Implémentation commune de plusieurs callbacks : [kind] choisit le comportement
 * et le type attendu de [target].
 */
class DispatchHolder(val target: Any?, val kind: Int) : PremiumGateListener {
    override fun onAccessGranted() {
        val b = target
        when (kind) {
            else ->{
                val activity = b as VideoPlayerActivity
                // The panel opens only when it is hidden and exists; the flag is not set
                // otherwise.
                if (!activity.controlsVisible3) {
                    val panel = activity.filmInfoPanel
                    if (panel != null) {
                        activity.controlsVisible3 = true

                        panel.visibility = View.VISIBLE
                        panel.startAnimation(activity.fadeInAnimation)

                        activity.synopsisScrollView?.post(UiTaskRunnable(this, 14))

                        if (activity.isOverlayShown) {
                            activity.hideRelatedContentPanel()
                        }
                    }
                }
            }
        }
    }

    override fun onAccessDenied() {
        when (kind) {
            // Denial is logged only for the player; the other kinds ignore it.
            11, 13 -> { }
            else -> {
                Log.d("VideoPlayerActivity", "Accès aux panneaux latéraux refusé - utilisateur non premium")
            }
        }
    }
}
