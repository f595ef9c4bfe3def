package app.iptv.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.v1_2

import app.onboarding.OnboardingAnalytics
import app.ui.DeferredTask
import app.ui.FilmItemHolder
import app.ui.TaskRunner
import app.ui.UiTaskRunnable
import onboarding.listeners.ConnectionMenuRetryTask

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.myapp.wave.R
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment

import v0.t1_2

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.Collections
import java.util.EnumMap
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Each method casts target to the type it needs, so a method is only valid for the kind or
 * constructor that stored that type. Calling it on another kind throws ClassCastException.
 */
class ConfigHolder : bb.m_2, androidx.leanback.app.y_2, v1_2, r0.c_2, q5.h_2,
    com.google.gson.internal.l_2<Any>, ProgressReporter, v0.t_2, i.c_2, o.v1_2, ValueEventListener, o.n_2 {

    @JvmField
    val kind: Int

    @JvmField
    val target: Any?

    constructor(kind: Int) {
        this.kind = kind
        // Kind 27 holds the map that addMigrations fills. Kind 29 holds an AtomicLong. Every other
        // kind gets the empty deque that release pools into.
        target = when (kind) {
            27 -> LinkedHashMap<Any?, Any?>()
            29 -> AtomicLong()
            else -> {
                // Reading the field makes sure the utility class is initialised first.
                q5.m_2.a
                ArrayDeque<Any?>(0)
            }
        }
    }

    constructor(context: Context) {
        kind = 0
        // Kind 0 is the user-agent store that getUserAgent reads. Mode 0 is MODE_PRIVATE.
        target = context.getSharedPreferences("user_agent_config", 0)
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor(bytes: ByteArray, limit: Int) {
        kind = 9
        // Reads are big-endian and stop at limit, not at the end of the array. limit is called
        // through Buffer so the call binds to the method that Buffer declares. The result is cast
        // back to ByteBuffer.
        target = (ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN) as Buffer).limit(limit) as ByteBuffer
    }

    companion object {
        @JvmField
        var instance: ConfigHolder? = null

        @JvmStatic
        fun fromBytes(bytes: ByteArray, access: v8.o_2?): ConfigHolder {
            // A null access is rejected before any bytes are decoded.
            if (access == null) {
                throw NullPointerException("SecretKeyAccess required")
            }
            return ConfigHolder(j9.a_2.a(bytes), 22)
        }

        @JvmStatic
        fun getInstance(context: Context): ConfigHolder {
            // Lazy singleton guarded by the class lock. The application context is stored, so no
            // Activity is kept alive by the instance.
            synchronized(ConfigHolder::class.java) {
                if (instance == null) {
                    instance = ConfigHolder(context.applicationContext)
                }
                return instance!!
            }
        }
    }

    override fun a() {
        (target as b3.r_2).d()
    }

    override fun reportProgress(progress: Int, message: String) {
        Log.v("UpdateEngine", "[M3U][EPG] $message ($progress%)")
    }

    /**
     * Returns false once the flag is set or the thread is interrupted. A null target leaves
     * interruption as the only stop signal.
     */
    override fun c(): Boolean {
        val cancelled = target as AtomicBoolean?
        if (cancelled != null && cancelled.get()) {
            return false
        }
        return !Thread.currentThread().isInterrupted
    }

    @Suppress("UNCHECKED_CAST")
    fun addMigrations(vararg migrations: q2.a_2) {
        // Migrations are indexed by start version, then by end version, with end versions kept
        // sorted. A second migration with the same start and end replaces the first and logs a
        // warning.
        for (migration in migrations) {
            val start = migration.a
            val migrationsByStart = target as LinkedHashMap<Int, TreeMap<Int, q2.a_2>>
            val byEnd = migrationsByStart.getOrPut(start) { TreeMap() }
            val end = migration.b
            if (byEnd.containsKey(end)) {
                Log.w("ROOM", "Overriding migration " + byEnd[end] + " with " + migration)
            }
            byEnd[end] = migration
        }
    }

    override fun e(): Boolean {
        val delegate = target as i.z_2
        delegate.C()
        val actionBar = delegate.r
        // Returns false when there is no action bar.
        return actionBar != null && (actionBar.d() and 4) != 0
    }

    override fun g(menu: n.k_2, item: n.m_2?) {
        (target as n.e_2).f.removeCallbacksAndMessages(menu)
    }

    override fun get(): Any? {
        return (target as Context).getSystemService("connectivity") as ConnectivityManager?
    }

    /**
     * Returns -1 when fewer than two bytes remain past offset. Example: limit 10 at position 0
     * allows offset 8, which reads bytes 8 and 9. Offset 9 returns -1.
     */
    fun getShortAt(offset: Int): Short {
        val buffer = target as ByteBuffer
        return if (buffer.remaining() - offset >= 2) buffer.getShort(offset) else (-1).toShort()
    }

    /**
     * Returns at most one URL. An out-of-range position, another item type, or a null or empty URL
     * gives an empty list.
     */
    fun preloadItemsAt(position: Int): List<*> {
        val holder = target as FilmItemHolder
        if (position >= 0 && position < holder.items.size) {
            val item = holder.items[position]
            val url: String? = when (item) {
                is FilmEntity -> item.imageUrl
                is SerieEntity -> item.imageUrl
                else -> null
            }
            if (url != null && url.isNotEmpty()) {
                return Collections.singletonList(url)
            }
        }
        return Collections.emptyList<Any>()
    }

    /**
     * A custom value is used only if it is non-empty, at most 500 characters, and free of CR and
     * LF, since a header value cannot contain line breaks. An invalid value is deleted so the next
     * call does not reject it again. Any exception falls back to the default.
     */
    fun getUserAgent(): String {
        val prefs = target as SharedPreferences
        try {
            val custom = prefs.getString("custom_user_agent", null)
            if (!TextUtils.isEmpty(custom)) {
                var valid = false
                if (custom!!.length > 500) {
                    Log.w("UserAgentConfig", "User-Agent too long (>500 chars)")
                } else if (!custom.contains("\n") && !custom.contains("\r")) {
                    valid = true
                } else {
                    Log.w("UserAgentConfig", "User-Agent contains invalid characters (newlines)")
                }
                if (valid) {
                    Log.d("UserAgentConfig", "Using custom User-Agent: $custom")
                    return custom
                }
                Log.w("UserAgentConfig", "Custom User-Agent is invalid, falling back to default")
                try {
                    prefs.edit().remove("custom_user_agent").apply()
                    Log.i("UserAgentConfig", "Invalid custom User-Agent cleared")
                } catch (e: Exception) {
                    Log.e("UserAgentConfig", "Error clearing invalid User-Agent", e)
                }
            }
        } catch (e: Exception) {
            Log.e("UserAgentConfig", "Error retrieving custom User-Agent, using default", e)
        }
        Log.d("UserAgentConfig", "Using default User-Agent: Wave-IPTV/1.0 ExoPlayer/Media3")
        return "Wave-IPTV/1.0 ExoPlayer/Media3"
    }

    /**
     * Kinds 12 and 14 do nothing here. Every other kind only logs the refusal.
     */
    override fun l() {
        when (kind) {
            12, 14 -> {
            }
            else -> Log.d(
                "VideoPlayerActivity",
                "[RelatedContent] Acc\u00e8s aux panneaux lat\u00e9raux refus\u00e9 - utilisateur non premium"
            )
        }
    }

    override fun m(): Context {
        return (target as i.z_2).z()
    }

    /**
     * Kinds 12 and 14 target list fragments. Every other kind targets VideoPlayerActivity.
     */
    override fun n() {
        when (kind) {
            12 -> (target as ChannelVisibilityListFragment).proceedWithAccess()
            14 -> {
                val fragment = target as GroupVisibilityListFragment
                fragment.accessGranted = true
                fragment.proceedWithAccess()
            }
            else -> {
                val activity = target as VideoPlayerActivity
                if (activity.focusedView == null) {
                    Log.e(
                        "VideoPlayerActivity",
                        "[RelatedContent] relatedContentPanel est null ! V\u00e9rifier setupRelatedContentPanel()"
                    )
                } else if (activity.isOverlayShown) {
                    Log.d(
                        "VideoPlayerActivity",
                        "[RelatedContent] Panneau d\u00e9j\u00e0 visible, ignorer la demande d'affichage"
                    )
                } else {
                    Log.d("VideoPlayerActivity", "[RelatedContent] Conditions valid\u00e9es, affichage du panneau")
                    // The panel is flagged visible before anything else, so a repeated request is
                    // ignored by the check above.
                    activity.isOverlayShown = true
                    // The left panel and the controls are closed before this panel is shown.
                    if (activity.controlsVisible3) {
                        Log.d("VideoPlayerActivity", "[RelatedContent] Fermeture du panneau gauche avant affichage")
                        if (activity.isSeries) {
                            activity.hideFilmInfo()
                        } else {
                            activity.hideFilmInfo()
                        }
                    }
                    if (activity.controlsVisible) {
                        Log.d(
                            "VideoPlayerActivity",
                            "[RelatedContent] Fermeture des contr\u00f4les avant affichage"
                        )
                        activity.hideControls()
                    }
                    val titleView: TextView? = activity.hdrBadge
                    if (titleView != null) {
                        titleView.text = if (activity.isSeries) activity.getString(R.string.text_contenu_meme_serie)
                        else activity.getString(R.string.text_contenu_meme_groupe)
                    } else {
                        Log.w("VideoPlayerActivity", "[RelatedContent] relatedPanelTitleTextView est null")
                    }
                    activity.focusedView!!.visibility = View.VISIBLE
                    Log.d(
                        "VideoPlayerActivity",
                        "[RelatedContent] Panneau mis \u00e0 VISIBLE, d\u00e9marrage animation"
                    )
                    activity.focusedView!!.startAnimation(activity.slideInAnimation)
                    // Runs 100 ms after the entry animation starts.
                    activity.handler.postDelayed(UiTaskRunnable(this, 12), 100L)
                }
            }
        }
    }

    override fun o(menu: n.k_2, item: n.m_2?) {
        val popup = target as n.e_2
        val handler: Handler = popup.f
        // Clears every pending callback, hover tasks for other menus included.
        handler.removeCallbacksAndMessages(null)
        val infos = popup.k
        val size = infos.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (infos[index] as n.d_2).b) {
                break
            }
            index++
        }
        // Returns without posting anything when the menu is not in the list.
        if (index == -1) {
            return
        }
        index++
        val next: n.d_2? = if (index < infos.size) infos[index] as n.d_2 else null
        val hoverTask = f2.h_2(1, this, next, item, menu)
        val uptime = SystemClock.uptimeMillis() + 200L
        // The menu is the message token, so g can cancel this task with
        // removeCallbacksAndMessages(menu) during the 200 ms delay.
        popup.f.postAtTime(hoverTask, menu, uptime)
    }

    override fun onCancelled(error: DatabaseError) {
        val fragment = target as ConnectionMenuSlideFragment
        // Only the three listed codes are retried. Every other code goes straight to the error
        // task.
        val retryable = when (error.code) {
            -24, -10, -4 -> true
            -6, -3 -> {
                Log.d(
                    "ConnectionMenuSlideFragment",
                    "[QR CODE] Error is NOT retryable (auth issue): " + error.code
                )
                false
            }
            else -> {
                Log.d(
                    "ConnectionMenuSlideFragment",
                    "[QR CODE] Error is NOT retryable (unknown): " + error.code
                )
                false
            }
        }
        if (retryable) {
            Log.d("ConnectionMenuSlideFragment", "[QR CODE] Error is retryable: " + error.code)
            val attempts = fragment.firebaseRetryCount
            // At most three retries, posted 2 s apart. The count is never reset here, so once it
            // reaches 3 every later retryable error also goes to the error task.
            if (attempts < 3) {
                fragment.firebaseRetryCount = attempts + 1
                Log.w(
                    "ConnectionMenuSlideFragment",
                    "[QR CODE] Attempting Firebase retry " + fragment.firebaseRetryCount + "/3"
                )
                fragment.handler.postDelayed(ConnectionMenuRetryTask(this, 0), 2000L)
                fragment.activity?.runOnUiThread(ConnectionMenuRetryTask(this, 1))
                return
            }
        }
        fragment.activity?.runOnUiThread(TaskRunner(this, error, 19))
    }

    /**
     * A missing snapshot does nothing. A blank or missing url returns quietly, with no analytics
     * and no status update.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        val fragment = target as ConnectionMenuSlideFragment
        try {
            if (snapshot.exists()) {
                var url: String? = null
                var epgUrl: String? = null
                if (snapshot.value is HashMap<*, *>) {
                    val value = snapshot.value as HashMap<*, *>
                    // Priority order: value with type "url", then url, then a bare value.
                    url = if (value.containsKey("type") && value.containsKey("value") && "url" == value["type"]) {
                        value["value"] as? String
                    } else if (value.containsKey("url")) {
                        value["url"] as? String
                    } else if (value.containsKey("value")) {
                        value["value"] as? String
                    } else {
                        null
                    }
                    // When epg is present, epgUrl is never read, even if epg is blank or not a
                    // string.
                    if (value.containsKey("epg")) {
                        val epg = value["epg"]
                        if (epg is String) {
                            // Trimming with it <= ' ' removes control characters as well as
                            // spaces.
                            val trimmed = epg.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                epgUrl = trimmed
                            }
                        }
                    } else if (value.containsKey("epgUrl")) {
                        val epg = value["epgUrl"]
                        if (epg is String) {
                            val trimmed = epg.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                epgUrl = trimmed
                            }
                        }
                    }
                } else if (snapshot.value is String) {
                    url = snapshot.getValue(String::class.java)
                }
                if (url == null || url.trim { it <= ' ' }.isEmpty()) {
                    return
                }
                val analytics: OnboardingAnalytics? = fragment.analytics
                if (analytics != null) {
                    val bundle = Bundle()
                    bundle.putLong("qr_scanned_timestamp", System.currentTimeMillis())
                    (analytics.firebaseAnalytics as FirebaseAnalytics).logEvent("qr_code_scanned", bundle)
                    Log.d("OnboardingAnalytics", "QR Code scanned successfully")
                    fragment.analytics!!.trackConnectionMethod("qr")
                }
                if (fragment.qrListener != null && fragment.activity != null) {
                    fragment.activity?.runOnUiThread(DeferredTask(24, this, url, epgUrl))
                }
                val statusView: TextView? = fragment.qrStatusTextView
                statusView?.setText(R.string.qr_status_received)
            }
        } catch (e: Exception) {
            Log.e("ConnectionMenuSlideFragment", "[QR CODE] Error processing Firebase data", e)
            // Processing errors are passed to the UI thread rather than thrown.
            fragment.activity?.runOnUiThread(TaskRunner(this, e, 20))
        }
    }

    fun syncSelectedPosition() {
        val fragment = target as BrowseSupportFragment
        val position = fragment.G.e
        // Acts only when N is set and W.b is not positive.
        if (fragment.N) {
            val setSelection = fragment.W
            if (setSelection.b <= 0) {
                setSelection.a = position
                setSelection.b = 0
                setSelection.c = true
                val owner = setSelection.d
                // Any pending post of W is removed first, so at most one is queued. Posting is
                // skipped when the owner's V is set.
                owner.J.removeCallbacks(setSelection)
                if (!owner.V) {
                    owner.J.post(setSelection)
                }
            }
        }
    }

    override fun q(drawable: k.a_2, resId: Int) {
        val delegate = target as i.z_2
        delegate.C()
        val actionBar = delegate.r
        if (actionBar != null) {
            actionBar.o(drawable)
            actionBar.n(resId)
        }
    }

    override fun s(view: View, insets: t1_2): t1_2 {
        val left = insets.a()
        val layout = target as h8.f_2
        layout.m = left
        layout.n = insets.b()
        layout.o = insets.c()
        layout.e()
        // The insets are returned unchanged, so they are not consumed.
        return insets
    }

    override fun t(): Any {
        val type = target as Type
        // The type must be parameterized, with a Class as its first argument. Anything else is
        // rejected.
        if (type !is ParameterizedType) {
            throw com.google.gson.d_2("Invalid EnumMap type: $type")
        }
        val keyType = type.actualTypeArguments[0]
        if (keyType !is Class<*>) {
            throw com.google.gson.d_2("Invalid EnumMap type: $type")
        }
        // The key type is only known at runtime; the generic argument is erased.
        @Suppress("UNCHECKED_CAST")
        return EnumMap<Thread.State, Any?>(keyType as Class<Thread.State>)
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun release(request: s4.c_2) {
        // Fields are cleared before pooling so a pooled request holds no references. The method is
        // synchronized because ArrayDeque is not thread-safe.
        request.b = null
        request.c = null
        (target as ArrayDeque<Any?>).offer(request)
    }

    override fun w(): Drawable? {
        val attributes = fa.vs.W((target as i.z_2).z(), null, intArrayOf(R.attr.homeAsUpIndicator))
        val drawable = attributes.P(0)
        attributes.b0()
        return drawable
    }

    /**
     * Does nothing when r is null after C().
     */
    override fun x(resId: Int) {
        val delegate = target as i.z_2
        delegate.C()
        val actionBar = delegate.r
        actionBar?.n(resId)
    }
}
