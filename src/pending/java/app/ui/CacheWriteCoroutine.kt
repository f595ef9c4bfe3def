/*
 * Under refreshMutex, records a channel name and its write time together.
 */
package app.ui

import kotlinx.coroutines.sync.withLock

suspend fun RefString.putChannelName(key: String, value: String): Long? {
    return refreshMutex.withLock {
        channelNames.put(key, value)
        channelNameTimes.put(key, System.currentTimeMillis())
    }
}
