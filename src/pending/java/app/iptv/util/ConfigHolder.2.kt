// Part 2 of app.iptv.util.ConfigHolder (src/main/java/app/iptv/util/ConfigHolder.kt), kept pending: the roles
// whose targets can't compile yet. Kind 15 (VideoPlayerActivity's related-content panel behind the premium gate,
// `new ConfigHolder(this, 15)`; kinds 12/14 the channel/group visibility lists) is a PremiumGateListener: n() =
// onAccessGranted, l() = onAccessDenied; it needs VideoPlayerActivity, ChannelVisibilityListFragment and
// GroupVisibilityListFragment. Move these members into ConfigHolder.kt once those compile.
package app.iptv.util



import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.GroupVisibilityListFragment

/**
 * Acts as a PremiumGateListener whose behaviour depends on kind. Kinds 12 and 14 act on the
 * channel and group visibility fragments held in target. Every other kind acts on the
 * related-content panel of the VideoPlayerActivity held in target. In n() a kind that does not
 * match the target's type fails its cast with a ClassCastException. l() casts nothing.
 */
class ConfigHolder : PremiumGateListener {

    /**
     * Kinds 12 and 14 do nothing here; any other kind only logs the refusal and leaves the panel
     * as it is.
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
     * Kind 12 calls the fragment's proceedWithAccess directly.
     */
    override fun n() {
        when (kind) {
            12 -> (target as ChannelVisibilityListFragment).proceedWithAccess()
            14 -> {
                // Kind 14 sets accessGranted to true before calling proceedWithAccess, so the flag
                // is already set during that call.
                val fragment = target as GroupVisibilityListFragment
                fragment.accessGranted = true
                fragment.proceedWithAccess()
            }
            else -> {
                val activity = target as VideoPlayerActivity
                // A null focusedView ends the request with an error log, because the panel is
                // dereferenced with !! further down.
                if (activity.focusedView == null) {
                    Log.e(
                        "VideoPlayerActivity",
                        "[RelatedContent] relatedContentPanel est null ! V\u00e9rifier setupRelatedContentPanel()"
                    )
                } else if (activity.isOverlayShown) {
                    // A panel already marked shown is not shown again, so a repeated grant does
                    // not restart its slide-in.
                    Log.d(
                        "VideoPlayerActivity",
                        "[RelatedContent] Panneau d\u00e9j\u00e0 visible, ignorer la demande d'affichage"
                    )
                } else {
                    Log.d("VideoPlayerActivity", "[RelatedContent] Conditions valid\u00e9es, affichage du panneau")
                    // The flag is set first, so any later call sees the panel as shown while its
                    // slide-in is still running.
                    activity.isOverlayShown = true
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
                    // hdrBadge is used as the panel title. When present it gets the same-series
                    // text for a series and the same-group text otherwise. When null, only a
                    // warning is logged and the panel still opens.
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
                    // After 100 ms a UiTaskRunnable of kind 12 built on this holder is posted to
                    // the activity's handler.
                    activity.handler.postDelayed(UiTaskRunnable(this, 12), 100L)
                }
            }
        }
    }
}
