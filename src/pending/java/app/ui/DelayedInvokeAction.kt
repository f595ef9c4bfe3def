package app.ui

import androidx.lifecycle.r0_2
import kotlinx.coroutines.delay

/**
 * Action qui s'exécute après un délai de 350ms.
 */
class DelayedInvokeAction(private val action: r0_2) {
    /**
     * Waits 350 ms. If the coroutine is cancelled during the delay, the action never runs.
     */
    suspend fun run() {
        delay(350L)
        action.invoke()
    }
}
