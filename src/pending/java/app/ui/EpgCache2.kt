/*
 * Caches parsed EPG programme maps in memory, keyed by stream, playlist, date and day offset, and
 * stamps each with its fetch time. An entry counts as fresh against a TTL chosen by whether its
 * date is today, past or future. refreshEntries is the write path: a non-empty parse is compared
 * with the cached map, inserted into the EPG database, then cached, while an empty parse goes to
 * invalidateEntry. Waiters on a key are completed through pendingRequests. Channel names use
 * separate caches with a 24-hour age limit.
 */
package app.ui

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import rd.ProgramDate
import w.LruCache2

object EpgCache2 {
    private val epgCache = LruCache2<String, Map<String, List<Program>>>(8000)
    private val pendingRequests = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val mutex = Mutex()
    private val refreshMutex = Mutex()
    private val fetchLock = Mutex()
    var refreshing = false
    private val fetchTimes = ConcurrentHashMap<String, Long>()
    /**
     * 100 min is 6,000,000 ms. TTL_PAST is 36,000,000 ms (10 h), and TTL_FUTURE is 50,000,000 ms,
     * about 13.9 h.
     */
    private const val TTL_TODAY = 100 * 60 * 1000L      // 100min pour aujourd'hui
    private const val TTL_PAST = 10 * 60 * 60 * 1000L
    private const val TTL_FUTURE = 50_000_000L
    private const val CHANNEL_NAME_TTL = 24 * 60 * 60 * 1000L
    private val refreshingKeys = HashSet<String>()

    private val loadingKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val removedKeys = HashSet<String>()
    private val removeLock = Mutex()

    /**
     * Names and their timestamps sit in two LRU caches of 5000 entries each. If either entry is
     * evicted, getChannelName returns null.
     */
    private val channelNames = LruCache2<String, String>(5000)
    private val channelNameTimes = LruCache2<String, Long>(5000)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * For example, stream 12, playlist 3 and offset 1 give "12-3-<date>-1", where the date part is
     * the ProgramDate's string form.
     */
    fun buildKey(streamId: Long, playlistId: Long, date: ProgramDate, dayOffset: Int): String =
        "$streamId-$playlistId-$date-$dayOffset"

    fun getChannelName(channelId: String): String? {
        val ts = channelNameTimes.get(channelId) ?: return null
        // A name with no timestamp, or one stamped 24 h or more ago, counts as missing.
        if (System.currentTimeMillis() - ts >= CHANNEL_NAME_TTL) return null
        return channelNames.get(channelId)
    }

    suspend fun prefetchAll() {
        withContext(Dispatchers.IO) {
        }
    }

    fun getCachedEpg(
        streamId: Long, playlistId: Long,
        date: ProgramDate, dayOffset: Int
    ): Map<String, List<Program>>? {
        val key = buildKey(streamId, playlistId, date, dayOffset)
        val cached = epgCache.get(key)
        if (cached != null) {
            // A cached map with no fetch time counts as fetched at 0, so its age exceeds every TTL
            // and null is returned.
            val fetchedAt = fetchTimes[key] ?: 0L
            val today = ProgramDate.today()
            val ttl = when {
                date.compareDays(today) == 0 -> TTL_TODAY
                date.isPast(today) -> TTL_PAST
                else -> TTL_FUTURE
            }
            val age = System.currentTimeMillis() - fetchedAt

            // Within the TTL, the cached map is returned at once, and EpgRepository2.refreshEntry
            // is started in the background scope unless the key is in refreshingKeys. The key
            // leaves that set when the refresh ends, even on failure.
            if (age < ttl) {
                // Utiliser le key COMPLET pour le refresh
                val refreshKey = buildKey(streamId, playlistId, date, dayOffset)
                if (refreshKey !in refreshingKeys) {
                    scope.launch(Dispatchers.Default) {
                        try {
                            EpgRepository2.refreshEntry(refreshKey, playlistId)
                        } finally {
                            synchronized(refreshingKeys) {        // Thread-safe
                                refreshingKeys.remove(refreshKey)
                            }
                        }
                    }
                }
                return cached
            }
        }
        return null
    }

    fun completeRequest(streamId: Long, playlistId: Long, date: ProgramDate, dayOffset: Int, success: Boolean) {
        // computeIfAbsent creates the deferred when nobody has asked yet, so a later waiter still
        // sees the result. Completing an already completed deferred keeps its value.
        pendingRequests.computeIfAbsent(buildKey(streamId, playlistId, date, dayOffset)) {
            CompletableDeferred<Boolean>()
        }.complete(success)
    }

    suspend fun invalidateEntry(streamId: Long, playlistId: Long, date: ProgramDate, dayOffset: Int) {
        val key = buildKey(streamId, playlistId, date, dayOffset)
        withContext(Dispatchers.IO) {
            epgCache.remove(key)
        }
        fetchTimes.remove(key)
        // Removing the deferred and completing it with false wakes any waiter and lets the next
        // request get a new one.
        pendingRequests.remove(key)?.complete(false)
        // Retirer des refreshing si en cours
        refreshingKeys.remove(key)
        removeLock.withLock {
            removedKeys.remove(key)
        }
    }

    suspend fun refreshEntries(
        streamId: Long,
        playlistId: Long,
        date: ProgramDate,
        dayOffset: Int,
        entries: Map<String, List<Program>>
    ) {
        val key = buildKey(streamId, playlistId, date, dayOffset)

        // Only a map with at least one non-empty list counts as parsed. An empty map, or one like
        // {"ch": []}, invalidates the key instead.
        if (entries.values.any { it.isNotEmpty() }) {
            // ── Parsing OK ────────────────────────────────────────────
            val valueChanged = withContext(Dispatchers.Default) {
                mutex.withLock {
                    val prev = epgCache.get(key)
                    // A first fetch has no previous map, so it always counts as changed.
                    prev != entries
                }
            }
            if (valueChanged) {
                if (!EpgCache2.refreshing) {
                    scope.launch(Dispatchers.IO) { SharedViewModel.increaseChannelsUpdateCounter() }
                }

            }

            // DAO — toujours exécuté
            withContext(Dispatchers.Default) {
                convertDaoEntries(entries)
                    .takeIf { it.isNotEmpty() }
                    ?.let { daoEntries ->
                        EpgDatabase.getInstance(
                            AppGlobals.getApplicationContext()
                        ).getEpgDao()
                            .insertPrograms(daoEntries)
                    }
            }

            // The map and its fetch time are written together under the mutex after the database
            // insert, so the timestamp marks the last successful parse.
            withContext(Dispatchers.IO) {
                mutex.withLock {
                    epgCache.put(key, entries)
                    fetchTimes[key] = System.currentTimeMillis()
                }
            }

        } else {
            // ── Parsing vide → invalidation cache uniquement ──────────
            invalidateEntry(streamId, playlistId, date, dayOffset)
        }

        // Waiters on this key get true once the parsed programmes are cached, false otherwise. A
        // deferred that is already completed keeps its value.
        pendingRequests[key]?.complete(entries.values.any { it.isNotEmpty() })
    }

}
