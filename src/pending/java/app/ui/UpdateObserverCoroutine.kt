/*
 * Suspends while collecting updateState, passing each value to UpdateStateCollector.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment

suspend fun EpgFragment.observeUpdateState() {
    updateViewModel
        .updateState
        .collect(UpdateStateCollector(this, 0))
}
