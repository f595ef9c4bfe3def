// Part 2 of app.iptv.util.ConfigHolder (src/main/java/app/iptv/util/ConfigHolder.kt), kept pending: the roles
// whose targets can't compile yet. Kind 15 (VideoPlayerActivity's related-content panel behind the premium gate,
// `new ConfigHolder(this, 15)`; kinds 12/14 the channel/group visibility lists) is a PremiumGateListener: n() =
// onAccessGranted, l() = onAccessDenied; it needs VideoPlayerActivity, ChannelVisibilityListFragment and
// GroupVisibilityListFragment. Kind 25 (the onboarding QR pairing listener, a Firebase ValueEventListener in
// ConnectionMenuSlideFragment.m3uListener) needs ConnectionMenuSlideFragment, DeferredTask, app.ui.TaskRunner,
// ConnectionMenuRetryTask and OnboardingAnalytics. Move these members into ConfigHolder.kt once those compile.
package app.iptv.util

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import app.onboarding.OnboardingAnalytics
import app.ui.DeferredTask
import app.ui.TaskRunner
import app.ui.UiTaskRunnable
import onboarding.listeners.ConnectionMenuRetryTask

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.myapp.wave.R
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment

class ConfigHolder : PremiumGateListener, ValueEventListener {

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
}
