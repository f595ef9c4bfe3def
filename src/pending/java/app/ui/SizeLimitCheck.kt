/*
 * Reports, while holding EpgCache2.mutex, whether epgCache has reached a fixed size threshold.
 */
package app.ui

import kotlinx.coroutines.sync.withLock

object SizeLimitCheck {
    suspend fun check(): Boolean {
        EpgCache2.mutex.withLock {
            return EpgCache2.epgCache.size >= 7990
        }
    }
}
