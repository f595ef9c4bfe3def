/*
 * Trims app cache storage under two independent throttles stored in one SharedPreferences file.
 * clearGlideCache empties Glide's disk cache when it grows past 220 MB or three days have passed.
 * sweepEpgCache, at most every six hours, deletes stale EPG files and two temporary directories.
 * Files that cannot be deleted at once are scheduled with deleteOnExit instead.
 */
package app.iptv.util

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import java.io.File
import java.util.concurrent.TimeUnit

object StorageMaintenance {
    private const val PREFS_NAME = "StorageMaintenancePrefs"
    private const val KEY_LAST_SWEEP = "last_sweep"
    private const val KEY_LAST_GLIDE = "last_glide_clear"
    private val SWEEP_INTERVAL_MS = TimeUnit.HOURS.toMillis(6)
    private val GLIDE_CLEAR_INTERVAL_MS = TimeUnit.DAYS.toMillis(3)
    private const val GLIDE_CACHE_MAX_BYTES = 220L * 1024L * 1024L
    private val EPG_MAX_AGE_MS = TimeUnit.HOURS.toMillis(6)
    private val XML_MAX_AGE_MS = TimeUnit.HOURS.toMillis(2)

    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it) }
        }
        if (!file.delete()) {
            file.deleteOnExit()
        }
    }

    /**
     * Unlike deleteRecursively, this first checks existence; for a plain file listFiles is null,
     * so only the file itself is deleted.
     */
    private fun deleteIfExists(file: File) {
        if (!file.exists()) return
        file.listFiles()?.forEach { deleteRecursively(it) }
        if (!file.delete()) {
            file.deleteOnExit()
        }
    }

    private fun sizeOf(file: File): Long {
        if (!file.exists()) return 0L
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
    }

    fun clearGlideCache(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastClear = prefs.getLong(KEY_LAST_GLIDE, 0L)
        val diskCacheDir = Glide.getPhotoCacheDir(context)
        val currentSize = diskCacheDir?.let { sizeOf(it) } ?: 0L

        // Returns only when both limits hold. On the first run the stored time is 0, so the
        // interval test fails and the cache is cleared. A 150 MB cache on day four also clears.
        if (currentSize <= GLIDE_CACHE_MAX_BYTES && now - lastClear <= GLIDE_CLEAR_INTERVAL_MS) {
            return
        }
        // Glide requires this call on a background thread.
        Glide.get(context).clearDiskCache()
        prefs.edit().putLong(KEY_LAST_GLIDE, now).apply()
        Log.i("StorageMaintenance", "Glide disk cache cleared (size=${currentSize / (1024 * 1024)} MB)")
    }

    fun sweepEpgCache(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastSweep = prefs.getLong(KEY_LAST_SWEEP, 0L)
        if (now - lastSweep < SWEEP_INTERVAL_MS) return
        // The timestamp is saved before sweeping, so a sweep that fails partway still waits six
        // hours before the next attempt.
        prefs.edit().putLong(KEY_LAST_SWEEP, now).apply()

        val epgDir = File(context.cacheDir, "epg_cache")
        if (epgDir.exists() && epgDir.isDirectory) {
            epgDir.listFiles()?.forEach { file ->
                if (System.currentTimeMillis() - file.lastModified() > EPG_MAX_AGE_MS) {
                    if (!file.delete()) {
                        file.deleteOnExit()
                    }
                }
            }
        }

        context.cacheDir.listFiles()?.forEach { file ->
            if (file.isFile && Regex("""(?i)^(epg_|epg_cache_|iptv_org_epg_).+\.xml$""").containsMatchIn(file.name)) {
                if (System.currentTimeMillis() - file.lastModified() > XML_MAX_AGE_MS) {
                    if (!file.delete()) {
                        file.deleteOnExit()
                    }
                }
            }
        }

        deleteIfExists(File(context.cacheDir, "backup_tmp"))
        deleteIfExists(File(context.cacheDir, "restore_tmp"))
    }
}
