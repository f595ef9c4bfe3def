package app.iptv.util

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import app.callback.ProgressListener
import com.albevo.wave_iptv.UpdateService
import com.myapp.wave.R
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet

/**
 * The app's merged holder. getInstance(ctx) is the player/search settings holder over the "IdPrefs"
 * preferences (primary) with the search keywords (secondary); the pair constructors carry a result:
 * kind 11 the device identity (id, device info), kind 25 a cloud answer (payload, error), kind 29 a
 * pairing error (error, message).
 */
class ObjectHolder : ProgressListener {
    // Selects which role this instance plays
    @JvmField val kind: Int
    @JvmField var primary: Any? = null
    @JvmField var secondary: Any? = null
    companion object {
        @JvmField var instance: ObjectHolder? = null
        /**
         * Keeps only the application context, so the singleton holds no Activity.
         */
        @JvmStatic @Synchronized fun getInstance(context: Context): ObjectHolder { if (instance == null) instance = ObjectHolder(context.applicationContext); return instance!! }
    }
    /**
     * Loads the saved keywords into the observable list at once, so observers see them before any
     * add.
     */
    constructor(context: Context) { kind = 0; val p = context.getSharedPreferences("IdPrefs", Context.MODE_PRIVATE); primary = p; secondary = MutableLiveData<List<String>>(savedKeywords()) }
    /**
     * The first argument goes into secondary and the second into primary; the four-argument form
     * keeps them in order.
     */
    constructor(primary: Any?, secondary: Any?, kind: Int) { this.kind = kind; this.secondary = primary; this.primary = secondary }
    constructor(primary: Any?, secondary: Any?, dummy: Boolean, kind: Int) { this.kind = kind; this.primary = primary; this.secondary = secondary }

    /**
     * Blank or null keywords are ignored; trimming drops every char up to ' '. The keyword moves to
     * the front without duplicates, and the list is cut to 30.
     */
    fun addSearchKeyword(keyword: String?) { if (keyword != null && keyword.trim { it <= ' ' }.isNotEmpty()) { val trimmed = keyword.trim { it <= ' ' }; val existing = savedKeywords(); val updated = ArrayList(LinkedHashSet<String>(existing).apply { remove(trimmed) }); updated.add(0, trimmed); val limited: List<String> = if (updated.size > 30) updated.subList(0, 30) else updated; saveKeywords(limited); (secondary as MutableLiveData<List<String>>).value = limited } }
    /**
     * The saved keywords, newest first. A string set keeps no order, so the order is saved beside
     * it as a JSON array; a set saved without it is read as it comes.
     */
    fun savedKeywords(): List<String> { val prefs = primary as SharedPreferences; val order = prefs.getString("search_keywords_order", null) ?: return ArrayList<String>(prefs.getStringSet("search_keywords", HashSet<String>())!!); val array = org.json.JSONArray(order); return (0 until array.length()).map { array.getString(it) } }
    fun saveKeywords(keywords: List<String>) { (primary as SharedPreferences).edit().putStringSet("search_keywords", LinkedHashSet<String>(keywords)).putString("search_keywords_order", org.json.JSONArray(keywords).toString()).apply() }
    fun getHdrModeVod(): Int = (primary as SharedPreferences).getInt("hdr_mode_vod", 0)
    fun setAudioPassthroughEnabled(enabled: Boolean) { androidx.media3.transformer.i_2.r(primary as SharedPreferences, "audio_passthrough_enabled", enabled) }
    /**
     * Defaults to 1 when never set. The HDR mode defaults to 0 and auto resolution to true.
     */
    fun getAutoFramerateMode(): Int = (primary as SharedPreferences).getInt("auto_framerate_mode", 1)
    fun setAutoFramerateMode(mode: Int) { (primary as SharedPreferences).edit().putInt("auto_framerate_mode", mode).apply() }
    fun isAutoResolutionEnabled(): Boolean = (primary as SharedPreferences).getBoolean("auto_resolution_enabled", true)
    /** VOD player: cap the video size at the display's (off until the setting is saved). */
    fun isVideoSizeLimitEnabled(): Boolean = (primary as SharedPreferences).getBoolean("video_size_limit_enabled", false)

    // Kind 10: the progress of UpdateService's M3U update, `ObjectHolder(service, BooleanArray, 10)`.
    /**
     * Slot 0 of the shared array records the outcome. A failure is reported at 95, with a fallback
     * text when message is null.
     */
    override fun onFinished(message: String?, success: Boolean) { (primary as BooleanArray)[0] = success; if (!success) { val service = secondary as UpdateService; service.updateProgress(95, message ?: service.getString(R.string.update_error_invalid_playlist)) } }
    /**
     * Reported progress never exceeds 95, however high the input.
     */
    override fun onProgress(percent: Int, message: String?) { val limited = Math.min(percent, 95); (secondary as UpdateService).updateProgress(limited, message) }
    override fun isActive(): Boolean = !(secondary as UpdateService).isCancelled()
}
