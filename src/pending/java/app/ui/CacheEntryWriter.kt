/*
 * Returns a coroutine block that stores an EPG cache entry and its fetch time together while
 * holding the shared mutex.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal fun writeCacheEntry(
    cacheKey: String,
    entry: Map<*, *>
): suspend CoroutineScope.() -> Unit = {
    DefaultHttpClient.mutex.withLock {
        DefaultHttpClient.epgCache[cacheKey] = entry
        DefaultHttpClient.fetchTimes[cacheKey] = System.currentTimeMillis()
    }
}
