/*
 * Evicts the two EpgCache caches and clears the removed-key set, each under its own guarding lock
 * and one lock at a time, while the request and key bookkeeping collections are cleared without
 * any lock.
 */
package app.ui

suspend fun clearEpgCaches() {
    val mutex = EpgCache.mutex
    mutex.lock()
    try {
        EpgCache.epgCache.evictAll()
    } finally {
        mutex.unlock()
    }

    val refreshMutex = EpgCache.refreshMutex
    refreshMutex.lock()
    try {
        EpgCache.channelNames.evictAll()
    } finally {
        refreshMutex.unlock()
    }

    // These four collections are cleared outside any lock.
    EpgCache.fetchTimes.clear()
    EpgCache.pendingRequests.clear()
    EpgCache.refreshingKeys.clear()
    EpgCache.loadingKeys.clear()

    val removeLock = EpgCache.removeLock
    removeLock.lock()
    try {
        EpgCache.removedKeys.clear()
    } finally {
        removeLock.unlock()
    }
}
