/*
 * Applies animated widths to the fragment's channel list panel, one frame at a time. Each frame,
 * if the fragment is added and not detached, the animated Int is written to the panel's layout
 * width and to channelListWidth, and then a layout is requested. Both mode branches run the same
 * steps, and lastWidth is a shared holder that advances with each applied width.
 */
package app.ui

import android.animation.ValueAnimator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class EpgWidthAnimationListener(
    private val fragment: EpgFragment,
    private val lastWidth: Ref.IntRef,
    private val mode: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val f = fragment
        when (mode) {
            0 -> {
            if (!f.isAdded || f.isDetached) return
            // animatedValue is cast to Int, so the animator must produce int values.
            val value = animator.animatedValue as Int
            // Seuil de 3px par rapport à la dernière largeur appliquée
            if (abs(value - lastWidth.element) > 3) {
                try {
                    f.channelListPanel?.layoutParams?.width = value
                    f.channelListPanel?.requestLayout()
                    f.channelListWidth = value
                    lastWidth.element = value
                } catch (e: Exception) {
                    Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors de l'update de largeur", e)
                }
            }
        }
            else -> {
            if (!f.isAdded || f.isDetached) return
            val value = animator.animatedValue as Int
            // Seuil de 3px par rapport à la dernière largeur appliquée
            if (abs(value - lastWidth.element) > 3) {
                try {
                    f.channelListPanel?.layoutParams?.width = value
                    f.channelListPanel?.requestLayout()
                    f.channelListWidth = value
                    lastWidth.element = value
                } catch (e: Exception) {
                    Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors de l'update de largeur", e)
                }
            }
        }
        }
    }
}
