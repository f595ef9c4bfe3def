package app.diagnostics

import android.content.DialogInterface
import android.os.Handler
import androidx.media3.exoplayer.ExoPlayer
import app.ui.LiveStreamChecker
import java.util.concurrent.ExecutorService

/**
 * Closing the live player's diagnostics dialog stops its refresh loop and worker, and takes the
 * collector off the player when this dialog attached it.
 */
class DiagnosticsDismissListener(
    private val collector: ImageLoader,
    private val isActive: BooleanArray,
    private val refreshTask: Array<Runnable?>,
    private val handler: Handler,
    private val executor: ExecutorService,
    private val playerAttached: BooleanArray,
    private val player: ExoPlayer?,
    private val connectionChecker: LiveStreamChecker?,
    private val keyState: BooleanArray,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        isActive[0] = false
        keyState[0] = false
        refreshTask[0]?.let { handler.removeCallbacks(it) }
        executor.shutdownNow()
        if (playerAttached[0] && player != null && collector.attachedPlayer === player) {
            collector.detach()
        }
    }
}
