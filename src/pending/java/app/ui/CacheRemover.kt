/*
 * Removes and returns EpgCache2's entry for key2, or null, calling e on EpgCache2.mutex first and
 * g(null) in finally even when removal throws.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope

class CacheRemover(private val key2: String) {

    suspend operator fun invoke(scope: CoroutineScope): Map<String, Any>? {
         val lock = EpgCache2.mutex
        val key = key2
        lock.e()
        try {
            return EpgCache2.epgCache.remove(key)
        } finally {
            lock.g(null)
        }
    }
}
