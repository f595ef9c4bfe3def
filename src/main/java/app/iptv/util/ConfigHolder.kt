/*
 * Keeps several unrelated roles in one class, chosen by the constructor and the kind code: a
 * user-agent store over SharedPreferences, a progress and cancellation check for a long import, a
 * poster-URL lookup for a grid, a premium-gate callback that opens the player's related-content
 * panel, and a Firebase listener for QR pairing. The only state is the immutable pair kind and
 * target. Most methods cast target to the type their role needs, so calling one on a holder built
 * for another role throws ClassCastException. The pairing and panel paths do not do their UI work
 * inline; they hand it to tasks posted to the UI thread or a Handler.
 */
package app.iptv.util

import app.onboarding.OnboardingAnalytics
import app.ui.DeferredTask
import app.ui.TaskRunner
import onboarding.listeners.ConnectionMenuRetryTask
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log

import app.ui.FilmItemHolder
import app.update.ProgressReporter

import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.SerieEntity

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import android.view.View
import android.widget.TextView
import com.albevo.wave_iptv.VideoPlayerActivity
import com.myapp.wave.R
import app.ui.UiTaskRunnable

/**
 * The app's merged settings/callback holder. Kind 0 (getInstance) is the player's user-agent store;
 * kind 1 is the M3U guide import's progress callback over its stop flag; a FilmItemHolder target gives
 * the poster URL to preload at a grid position. Each method casts target to the type it needs, so a
 * method is only valid for the kind or constructor that stored that type.
 */
class ConfigHolder : ProgressReporter, PremiumGateListener, ValueEventListener {

    /**
     * Among the methods here, only onAccessDenied branches on this: it stays silent for kinds 12
     * and 14.
     */
    @JvmField
    val kind: Int

    /**
     * Untyped payload, cast at each use; its runtime type must match the role the caller uses.
     */
    @JvmField
    val target: Any?

    constructor(context: Context) {
        kind = 0
        // Mode 0 is MODE_PRIVATE; getUserAgent reads and edits this file.
        target = context.getSharedPreferences("user_agent_config", 0)
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    companion object {
        /**
         * Shared user-agent holder, created on first getInstance call; it is public and mutable,
         * so any code can replace or clear it.
         */
        @JvmField
        var instance: ConfigHolder? = null

        @JvmStatic
        fun getInstance(context: Context): ConfigHolder {
            // Locking on the class stops two threads from both seeing null and building two
            // holders. The application context is used so the singleton does not keep an Activity
            // alive.
            synchronized(ConfigHolder::class.java) {
                if (instance == null) {
                    instance = ConfigHolder(context.applicationContext)
                }
                return instance!!
            }
        }
    }

    override fun report(progress: Int, message: String) {
        // Only logs; for example report(40, "parsing") logs "[M3U][EPG] parsing (40%)".
        Log.v("UpdateEngine", "[M3U][EPG] $message ($progress%)")
    }

    override fun isActive(): Boolean {
        // A null target means no stop flag, so only thread interruption can end the work; any
        // non-null target that is not an AtomicBoolean throws here.
        val cancelled = target as AtomicBoolean?
        if (cancelled != null && cancelled.get()) {
            return false
        }
        return !Thread.currentThread().isInterrupted
    }

    fun preloadItemsAt(position: Int): List<*> {
        val holder = target as FilmItemHolder
        // An out-of-range position, a null target list entry type, or an item that is neither a
        // film nor a series all yield an empty list; the result holds at most one URL.
        if (position >= 0 && position < holder.mediaList.size) {
            val item = holder.mediaList[position]
            val url: String? = when (item) {
                is FilmEntity -> item.logoUrl
                is SerieEntity -> item.posterUrl
                else -> null
            }
            // Empty URLs are dropped so no preload is started for them.
            if (url != null && url.isNotEmpty()) {
                return Collections.singletonList(url)
            }
        }
        return Collections.emptyList<Any>()
    }

    fun getUserAgent(): String {
        val prefs = target as SharedPreferences
        try {
            val custom = prefs.getString("custom_user_agent", null)
            // TextUtils.isEmpty treats both a missing key (null) and "" as empty, which goes
            // straight to the default.
            if (!TextUtils.isEmpty(custom)) {
                var valid = false
                // Accepted only if at most 500 chars and free of CR and LF, since a line break
                // would split the HTTP header line the value is sent in.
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
                    // Removing the bad value means later calls skip straight to the default
                    // instead of warning again; apply writes to disk asynchronously.
                    prefs.edit().remove("custom_user_agent").apply()
                    Log.i("UserAgentConfig", "Invalid custom User-Agent cleared")
                } catch (e: Exception) {
                    Log.e("UserAgentConfig", "Error clearing invalid User-Agent", e)
                }
            }
        } catch (e: Exception) {
            // Catches, for example, the ClassCastException getString throws when the key holds a
            // non-String value.
            Log.e("UserAgentConfig", "Error retrieving custom User-Agent, using default", e)
        }
        Log.d("UserAgentConfig", "Using default User-Agent: Wave-IPTV/1.0 ExoPlayer/Media3")
        // Returned whenever no valid custom value exists.
        return "Wave-IPTV/1.0 ExoPlayer/Media3"
    }

    // VOD player's premium gate for the related-content panel (new ConfigHolder(activity, 15)).
    override fun onAccessDenied() {
        when (kind) {
            12, 14 -> {
            }
            else -> Log.d(
                "VideoPlayerActivity",
                "[RelatedContent] Acc\u00e8s aux panneaux lat\u00e9raux refus\u00e9 - utilisateur non premium"
            )
        }
    }

    /**
     * Kind 15: the VOD player's related-content panel (kinds 12 and 14, list fragments, wait in ConfigHolder.2).
     */
    override fun onAccessGranted() {
        when (kind) {
            else -> {
                // Whatever the kind, this branch runs, and target must be a VideoPlayerActivity.
                val activity = target as VideoPlayerActivity
                // focusedView is used as the panel itself; if it was never set, nothing is shown
                // and no flag changes.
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
                    // The flag is set before any hiding or animation, so a second grant arriving
                    // meanwhile hits the branch above and is ignored.
                    activity.isOverlayShown = true
                    if (activity.controlsVisible3) {
                        Log.d("VideoPlayerActivity", "[RelatedContent] Fermeture du panneau gauche avant affichage")
                        if (activity.isSeries) {
                            activity.hideFilmInfo()
                        } else {
                            activity.hideFilmInfo()
                        }
                    }
                    // The left panel and then the controls are hidden first, so the panel does not
                    // open over them.
                    if (activity.controlsVisible) {
                        Log.d(
                            "VideoPlayerActivity",
                            "[RelatedContent] Fermeture des contr\u00f4les avant affichage"
                        )
                        activity.hideControls()
                    }
                    // hdrBadge serves as the panel title, worded for "same series" or "same
                    // group".
                    val titleView: TextView? = activity.hdrBadge
                    if (titleView != null) {
                        titleView.text = if (activity.isSeries) activity.getString(R.string.text_contenu_meme_serie)
                        else activity.getString(R.string.text_contenu_meme_groupe)
                    } else {
                        Log.w("VideoPlayerActivity", "[RelatedContent] relatedPanelTitleTextView est null")
                    }
                    // The view must be visible before the slide-in animation starts, or the
                    // animation would not be seen.
                    activity.focusedView!!.visibility = View.VISIBLE
                    Log.d(
                        "VideoPlayerActivity",
                        "[RelatedContent] Panneau mis \u00e0 VISIBLE, d\u00e9marrage animation"
                    )
                    activity.focusedView!!.startAnimation(activity.slideInAnimation)
                    // After 100 ms a UiTaskRunnable of kind 12 runs on the activity's handler.
                    activity.handler.postDelayed(UiTaskRunnable(this, 12), 100L)
                }
            }
        }
    }

    /** Kind 25, the onboarding's QR pairing listener: the pairing node could not be read. */
    override fun onCancelled(error: DatabaseError) {
        val fragment = target as ConnectionMenuSlideFragment
        // Three error codes count as retryable; the two auth codes and any other code go straight
        // to the error path, logged with their reason.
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
            // The count lives on the fragment, so it persists across calls: counts 0, 1 and 2 each
            // trigger a retry; with attempts at 3 the failure falls through to the error task.
            val attempts = fragment.firebaseRetryCount
            if (attempts < 3) {
                fragment.firebaseRetryCount = attempts + 1
                Log.w(
                    "ConnectionMenuSlideFragment",
                    "[QR CODE] Attempting Firebase retry " + fragment.firebaseRetryCount + "/3"
                )
                // Retry task 0 waits 2 s on the fragment's handler, while task 1 runs at once on
                // the UI thread; with no activity attached, only the delayed task is scheduled.
                fragment.mainHandler.postDelayed(ConnectionMenuRetryTask(this, 0), 2000L)
                fragment.activity?.runOnUiThread(ConnectionMenuRetryTask(this, 1))
                return
            }
        }
        // Non-retryable errors and exhausted retries both end here with a TaskRunner of kind 19.
        fragment.activity?.runOnUiThread(TaskRunner(this, error, 19))
    }

    /**
     * Kind 25: a pairing link arrived. A missing snapshot does nothing. A blank or missing url
     * returns quietly, with no analytics and no status update.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        val fragment = target as ConnectionMenuSlideFragment
        try {
            if (snapshot.exists()) {
                var url: String? = null
                var epgUrl: String? = null
                if (snapshot.value is HashMap<*, *>) {
                    val value = snapshot.value as HashMap<*, *>
                    url = if (value.containsKey("type") && value.containsKey("value") && "url" == value["type"]) {
                        value["value"] as? String
                    } else if (value.containsKey("url")) {
                        value["url"] as? String
                    } else if (value.containsKey("value")) {
                        value["value"] as? String
                    } else {
                        null
                    }
                    // "epg" wins over "epgUrl": if "epg" exists but is blank or not a String,
                    // epgUrl stays null and "epgUrl" is never read.
                    if (value.containsKey("epg")) {
                        val epg = value["epg"]
                        if (epg is String) {
                            // This trim drops all chars up to the space, control chars included,
                            // like Java's String.trim.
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
                    // A plain String snapshot carries only the URL, so no EPG URL is set.
                    url = snapshot.getValue(String::class.java)
                }
                // A whitespace-only URL ends here with no analytics or status change; a non-blank
                // URL is passed on untrimmed.
                if (url == null || url.trim { it <= ' ' }.isEmpty()) {
                    return
                }
                val analytics: OnboardingAnalytics? = fragment.onboardingAnalytics
                if (analytics != null) {
                    val bundle = Bundle()
                    bundle.putLong("qr_scanned_timestamp", System.currentTimeMillis())
                    (analytics.store as FirebaseAnalytics).logEvent("qr_code_scanned", bundle)
                    Log.d("OnboardingAnalytics", "QR Code scanned successfully")
                    fragment.onboardingAnalytics!!.logConnectionMethodSelected("qr")
                }
                if (fragment.m3uListener != null && fragment.activity != null) {
                    // Hands the URL and a possibly null EPG URL to a DeferredTask of kind 24 on
                    // the UI thread, only when a listener and activity are present; the status
                    // text below updates either way.
                    fragment.activity?.runOnUiThread(DeferredTask(24, this, url, epgUrl))
                }
                val statusView: TextView? = fragment.qrStatusText
                statusView?.setText(R.string.qr_status_received)
            }
        } catch (e: Exception) {
            Log.e("ConnectionMenuSlideFragment", "[QR CODE] Error processing Firebase data", e)
            // Any failure while parsing or dispatching is reported through a TaskRunner of kind
            // 20.
            fragment.activity?.runOnUiThread(TaskRunner(this, e, 20))
        }
    }
}
