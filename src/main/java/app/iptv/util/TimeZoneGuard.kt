/*
 * Makes sure ThreeTen-Android's zone data is initialised before ZoneId lookups, and resolves the
 * device time zone with UTC as the last resort. Both resolveZone and systemZone call
 * ensureThreeTenInit first. A failed init leaves the flag unset, so a later call tries again.
 */
package app.iptv.util

import android.content.Context
import android.util.Log
import com.jakewharton.threetenabp.AndroidThreeTen
import com.albevo.wave_iptv.MyApplication
import java.util.concurrent.atomic.AtomicBoolean
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.zone.ZoneRulesException

/** Shared guard to ensure ThreeTen-Android is initialised before using ZoneId utilities. */
object TimeZoneGuard {
    private val LOCK = Any()
    private val initialized = AtomicBoolean(false)

    fun appContext(context: Context?): Context? {
        // Falls back to the application-wide context when none is given; if that lookup throws,
        // null is returned and initialisation is skipped.
        return context?.applicationContext ?: runCatching { MyApplication.getAppContext() }.getOrNull()
    }

    fun ensureThreeTenInit(context: Context?) {
        // Double-checked: the lock-free read skips the lock once set, and the second check inside
        // stops two threads from initialising twice.
        if (initialized.get()) return
        val appContext = appContext(context) ?: return
        synchronized(LOCK) {
            if (initialized.get()) return
            try {
                AndroidThreeTen.init(appContext)
                initialized.set(true)
            } catch (throwable: Throwable) {
                Log.w("ThreeTenZoneGuard", "AndroidThreeTen.init failed, will retry lazily", throwable)
            }
        }
    }

    fun resolveZone(context: Context?, tag: String): ZoneId {
        ensureThreeTenInit(context)
        val zone = try {
            ZoneId.systemDefault()
        } catch (e: ZoneRulesException) {
            // Missing zone rules: fall back silently
            null
        } catch (throwable: Throwable) {
            Log.w("ThreeTenZoneGuard", "Zone resolution failed", throwable)
            null
        }
        if (zone != null) return zone
        Log.e("ThreeTenZoneGuard", "Unable to resolve time zone ($tag); falling back to UTC")
        return ZoneOffset.UTC
    }

    fun systemZone(context: Context?): ZoneId {
        val appContext = appContext(context)
        ensureThreeTenInit(appContext)
        val zone = try {
            ZoneId.systemDefault()
        } catch (e: ZoneRulesException) {
            // Missing zone rules: fall back silently
            null
        } catch (throwable: Throwable) {
            Log.w("ThreeTenZoneGuard", "Zone resolution failed", throwable)
            null
        }
        // A failed lookup retries through resolveZone, which logs with tag systemDefault and
        // returns UTC if it fails again.
        return zone ?: resolveZone(appContext, "systemDefault")
    }
}
