package app.ui




import com.myapp.wave.R
import com.albevo.wave_iptv.SplashActivity



/**
 * Runs one of several UI or background actions, chosen by [kind], on [target] with [argument].
 */
class ViewActionTask(
    private val target: Any,
    private val argument: Any,
    private val kind: Int
) : Runnable {
    /**
     * Each kind expects its own target and argument types, and every branch casts both, so a
     * mismatched pairing throws ClassCastException at the cast.
     */
    override fun run() {
        when (kind) {
            16 -> {
                val activity = target as SplashActivity
                activity.showMessage(null, argument as String)
            }
        }
    }
}
