/*
 * Holds the EPG timezone choice in process-wide fields: either follow the system zone or use a
 * fixed UTC offset in minutes. getPrefs opens the "IPTVPrefs" file once, registers a change
 * listener and calls loadOffset, which also migrates two older stored formats into the current
 * follow-system flag plus absolute offset. The public getters call getPrefs first, so the fields
 * are loaded before they are read. getZoneId turns the choice into a ThreeTen zone, and
 * notifyListeners passes a change on to registered callbacks.
 */
package app.iptv.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.myapp.wave.R

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArraySet

import org.threeten.bp.ZoneId as s_2
import org.threeten.bp.zone.ZoneRulesException

object TimezoneConfig {
    /**
     * A copy-on-write set lets notifyListeners iterate while listeners are added, and adding the
     * same listener twice keeps one entry.
     */
    @JvmField
    val listeners = CopyOnWriteArraySet<TaskCallback>()

    /**
     * Minutes from UTC, east positive; loadOffset clamps stored values to -720..720.
     */
    @JvmField
    var offsetMinutes: Int = 0

    /**
     * While true, the getters ignore offsetMinutes and use the live system offset.
     */
    @JvmField
    var followSystem = true

    /**
     * Null until the first getPrefs call; after that it is cached for the process.
     */
    @JvmField
    var prefs: SharedPreferences? = null

    @JvmStatic
    fun currentOffsetMinutes(): Int {
        // For a system zone at UTC+05:30 this gives 19800 s / 60 = 330, for the current instant,
        // so daylight saving changes it over time.
        return ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds / 60
    }

    /**
     * Held in a field because SharedPreferences keeps only weak references to change listeners;
     * without it the listener could be garbage-collected.
     */
    @JvmField
    val prefsListener = EpgTimezonePrefListener()

    /**
     * Get zone id.
     */
    @JvmStatic
    fun getZoneId(context: Context): org.threeten.bp.ZoneId {
        getPrefs(context)
        // With followSystem false and offsetMinutes -300 the id is "-05:00".
        val id = if (followSystem) ZoneId.systemDefault().id else ZoneOffset.ofTotalSeconds(
            offsetMinutes * 60
        ).id
        val safeContext = TimeZoneGuard.appContext(context)
        // ThreeTen needs its zone rules set up before s_2.of can resolve ids.
        TimeZoneGuard.ensureThreeTenInit(safeContext)

        var resolved: org.threeten.bp.ZoneId? = null
        try {
            resolved = s_2.of(id)
        } catch (e: ZoneRulesException) {
            // fall-through to resolver
        } catch (t: Throwable) {
            Log.w("ThreeTenZoneGuard", "Zone resolution failed", t)
        }
        // Ids ThreeTen cannot resolve are passed to TimeZoneGuard.resolveZone instead.
        return if (resolved != null) resolved else TimeZoneGuard.resolveZone(
            safeContext,
            id
        )
    }

    /**
     * Notify listeners.
     */
    @JvmStatic
    fun notifyListeners() {
        if (followSystem) currentOffsetMinutes()
        for (l in listeners) {
            try {
                // A listener that throws is skipped so the rest are still notified.
                l.onDone()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Add listener.
     */
    @JvmStatic
    fun addListener(context: Context, listener: TaskCallback) {
        // Loading prefs first means the timezone state is ready before any listener can be called.
        getPrefs(context)
        listeners.add(listener)
    }

    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences {
        val app = context.applicationContext
        // After the first call the cached instance is returned and the given context is not used.
        if (prefs != null) return prefs!!

        prefs = app.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        prefs!!.registerOnSharedPreferenceChangeListener(prefsListener)

        loadOffset(prefs)
        return prefs!!
    }

    /**
     * Loads the offset, migrating the legacy zone id and relative offset preferences.
     */
    @JvmStatic
    fun loadOffset(prefs: SharedPreferences?) {
        if (prefs == null) return

        val systemOffset = currentOffsetMinutes()

        // Legacy zone id: it is turned into a fixed offset at the current instant, so
        // "Europe/Paris" read in summer becomes 120. An unparseable id keeps the system offset
        // with follow false. The key is removed, so this runs once.
        if (prefs.contains("epg_timezone_id")) {
            val idStr = prefs.getString("epg_timezone_id", null)
            var offset = systemOffset
            val follow = idStr.isNullOrBlank() || idStr == "system"

            if (!follow) {
                try {
                    val z = ZoneId.of(idStr!!)
                    offset = z.rules.getOffset(Instant.now()).totalSeconds / 60
                } catch (_: Exception) {
                }
            }

            prefs.edit()
                .putInt("epg_timezone_offset_minutes", offset)
                .putBoolean("epg_timezone_follow_system", follow)
                .remove("epg_timezone_id")
                .apply()

            offsetMinutes = offset.coerceIn(-720, 720)
            // apply updates the in-memory values at once, so this reads the flag just written.
            followSystem = prefs.getBoolean("epg_timezone_follow_system", true)
            return
        }

        // Nothing stored yet: follow the system.
        if (!prefs.contains("epg_timezone_offset_minutes") &&
            !prefs.contains("epg_timezone_follow_system")
        ) {
            offsetMinutes = systemOffset
            followSystem = true
            return
        }

        // Older relative format: 0 means follow the system; otherwise the value is added to the
        // system offset, so system 60 and stored 120 give 180. The absolute result is written
        // back, so this also runs once.
        if (!prefs.contains("epg_timezone_follow_system") &&
            prefs.contains("epg_timezone_offset_minutes")
        ) {
            val storedOffset = prefs.getInt("epg_timezone_offset_minutes", 0)
            val follow = storedOffset == 0
            val correctedOffset = if (follow) systemOffset
            else (systemOffset + storedOffset).coerceIn(-720, 720)

            prefs.edit()
                .putBoolean("epg_timezone_follow_system", follow)
                .putInt("epg_timezone_offset_minutes", correctedOffset)
                .apply()

            offsetMinutes = correctedOffset
            followSystem = follow
            return
        }

        followSystem = prefs.getBoolean("epg_timezone_follow_system", true)
        offsetMinutes = prefs
            .getInt("epg_timezone_offset_minutes", systemOffset)
            .coerceIn(-720, 720)
        // Following the system with no stored offset uses the system value instead of the default
        // read above.
        if (followSystem && !prefs.contains("epg_timezone_offset_minutes"))
            offsetMinutes = systemOffset
    }

    /**
     * Get effective offset.
     */
    @JvmStatic
    fun getEffectiveOffset(context: Context): Int {
        getPrefs(context)
        val systemOffset = currentOffsetMinutes()

        // Uses the live system offset when following, else the stored fixed offset.
        return if (followSystem) systemOffset else offsetMinutes
    }

    @JvmStatic
    fun getOffsetDifference(context: Context): Int {
        getPrefs(context)
        val systemOffset = currentOffsetMinutes()
        val targetOffset = if (followSystem) systemOffset else offsetMinutes
        // With a fixed 180 and a system offset of 60 this is 120; while following the system it is
        // always 0.
        return targetOffset - systemOffset
    }

    /**
     * Format offset label.
     */
    @JvmStatic
    fun formatOffsetLabel(minutes: Int, context: Context): String {
        // ZoneOffset throws beyond ±18 hours. An offset of 0 has id "Z", shown as "+00:00"; 330
        // gives "+05:30".
        val offsetId = ZoneOffset.ofTotalSeconds(minutes * 60).id

        val formatted = if (offsetId == "Z") {
            "+00:00"
        } else {
            offsetId
        }

        return context.getString(R.string.prefs_timezone_offset_label_utc, formatted)
    }
}
