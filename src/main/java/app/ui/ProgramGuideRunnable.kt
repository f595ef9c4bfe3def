/*
 * Runs one guide action on a ProgramGuideFragment, chosen by mode: an endless alpha pulse on a
 * target view, a guide refresh, a scroll to the current time, or, for any other mode, reapplying
 * the system time zone.
 */
package app.ui

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import app.iptv.util.TimeZoneGuard
import com.albevo.wave_iptv.ProgramGuideFragment

class ProgramGuideRunnable(val fragment: ProgramGuideFragment, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val view = fragment.pulseTargetView()
                if (view != null) {
                    // Cancelling the stored animator first leaves only one animator writing the
                    // view's alpha.
                    fragment.pulseAnimator?.cancel()
                    // Endless back-and-forth pulse on the target view.
                    val animator = ValueAnimator.ofFloat(0.75f, 0.85f)
                    animator.duration = 1200L
                    // -1 is ValueAnimator.INFINITE and 2 is REVERSE, so alpha goes 0.75 to 0.85
                    // and back every 2400 ms.
                    animator.repeatCount = -1
                    animator.repeatMode = 2
                    animator.interpolator = LinearInterpolator()
                    animator.addUpdateListener { view.alpha = it.animatedValue as Float }
                    animator.start()
                    // Stored so the next pulse run can cancel it.
                    fragment.pulseAnimator = animator
                }
            }
            1 -> fragment.refreshGuide()
            2 -> fragment.scrollToCurrentTime()
            else -> fragment.applyTimeZone(TimeZoneGuard.systemZone(fragment.context), true)
        }
    }
}
