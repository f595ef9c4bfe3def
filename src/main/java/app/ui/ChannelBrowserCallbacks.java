/*
 * Connects premium-gate results to the TV player activity. A denial only logs. A grant closes the
 * other overlays and the player controls, marks a channel change as under way, resets the
 * remembered playback and buffer positions, fades in the browser overlay and then tells the
 * activity the browser is shown. All the state it reads and writes lives on the shared activity
 * instance.
 */
package app.ui;

import android.util.Log;

import androidx.media3.ui.PlayerView;

import app.iptv.util.PremiumGateListener;


import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import android.view.View;

/**
 * Channel browser callbacks that forward to the TV player activity,
 * including the premium gating notice.
 */
public final class ChannelBrowserCallbacks implements PremiumGateListener {

    public final VideoPlayerActivity_TV activity;

    public ChannelBrowserCallbacks(VideoPlayerActivity_TV videoPlayerActivity_TV) {
        this.activity = videoPlayerActivity_TV;
    }

    /** The frame rate or HDR label changed: the info line shows the new values. */
    public void refresh() {
        activity.updateInfoText();
    }


    @Override // app.iptv.util.PremiumGateListener
    public void onAccessDenied() {
        Log.d("VideoPlayerActivity_TV", "Accès au navigateur de chaînes refusé - utilisateur non premium");
    }

    @Override // app.iptv.util.PremiumGateListener
    public void onAccessGranted() {
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        // A grant does nothing when there is no overlay to show or a switch is already under way,
        // so a repeated grant cannot restart the fade or reset positions twice.
        if (videoPlayerActivity_TV.overlayView == null || videoPlayerActivity_TV.isChannelChanging) {
            return;
        }
        videoPlayerActivity_TV.hideAllOverlays();
        PlayerView playerView = videoPlayerActivity_TV.playerView;
        if (playerView != null) {
            playerView.hideController();
            videoPlayerActivity_TV.playerView.setUseController(false);
        }
        if (videoPlayerActivity_TV.controlsOverlay != null) {
            videoPlayerActivity_TV.controlsOverlay.clearAnimation();
            videoPlayerActivity_TV.controlsOverlay.setVisibility(View.GONE);
        }
        // Set before the overlay appears, so the guard above turns away further grants while the
        // browser is open.
        videoPlayerActivity_TV.isChannelChanging = true;
        videoPlayerActivity_TV.lastPositionMs = 0L;
        videoPlayerActivity_TV.lastBufferedMs = 0L;
        videoPlayerActivity_TV.overlayView.setVisibility(View.VISIBLE);
        videoPlayerActivity_TV.overlayView.startAnimation(videoPlayerActivity_TV.fadeInAnimation);
        videoPlayerActivity_TV.onChannelBrowserShown();
    }
}
