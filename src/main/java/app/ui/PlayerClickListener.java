/*
 * Click handler for the TV player screen, where the action code given at construction picks one
 * effect on the activity. The effects include toggling the diagnostics dialog, showing the audio
 * offset, EPG or settings panels, starting replay or a UI task on a background executor,
 * rebuilding the live stream, and opening premium paywalls. Every branch works through the
 * activity's own fields and methods, so the listener keeps no state beyond the activity and the
 * code.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.ui.PlayerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.iptv.util.IptvUtils;
import app.playback.BufferConfig;
import player.HlsUrlDetector;

public final class PlayerClickListener implements View.OnClickListener {
    public final int action;
    public final VideoPlayerActivity_TV activity;

    public PlayerClickListener(VideoPlayerActivity_TV activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        VideoPlayerActivity_TV activity = this.activity;
        switch (action) {
            case 0:
            // The flag is set before the dialog is touched and is cleared again only when a new
            // diagnostics dialog was shown; when an existing dialog is dismissed, it stays true.
            activity.isReturningFromBackground = true;

            activity.controlsLocked = true;

            androidx.appcompat.app.AlertDialog tracker = activity.dialogHelper;

            // With a dialog already held, this click dismisses it; with none, it shows a new
            // diagnostics dialog.
            if(tracker != null) {

                tracker.dismiss();
                } else {

                activity.showDiagnosticsDialog(true);

                activity.isReturningFromBackground = false;
                }
                break;
            case 1:
            activity.showControls();
            activity.showAudioOffsetDialog();
            break;
            case 2:
            activity.toggleEpgPanel();
            break;
            case 3:
            {
                ChaineTVEntity channel = activity.currentChannel;
                // Replay is attempted only for a known channel whose hasReplay() is true;
                // otherwise a short toast says it is unavailable.
                if (channel != null && channel.hasReplay()) {
                    // The replay work (task code 27) runs on the activity's background executor,
                    // off the click thread.
                    activity.backgroundExecutor.execute(new PlayerActionTask2(activity, 27));
                } else {
                    Toast.makeText(activity, R.string.replay_not_available, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case 4:
            activity.showSettingsDialog();
            break;
            case 5:
            if (activity.currentChannel != null) {
                activity.runOnBackgroundExecutor(new TvUiTask(activity, 14));
            }
            break;
            case 6:
            try {
                if (activity.player == null) {
                    Log.w("VideoPlayerActivity_TV", "Player is null, cannot go to live");
                } else {
                    String url = activity.currentUrl;
                    // Going live needs a player and a current URL that isLiveUrl accepts; anything
                    // else is only logged.
                    if (url != null && VideoPlayerActivity_TV.isLiveUrl(url)) {
                        Log.d("VideoPlayerActivity_TV", "Going back to live stream");
                        // Playback pauses first, then a fresh buffer config is built and applied
                        // and the HLS flag is set, because createMediaSource2 takes both the HLS
                        // choice and that config.
                        activity.player.pause();
                        boolean isHls = HlsUrlDetector.isHlsUrl(url);
                        BufferConfig bufferConfig = activity.buildBufferConfig();
                        activity.applyBufferConfig(bufferConfig);
                        activity.isHlsStream = isHls;
                        BaseMediaSource source = activity.createMediaSource2(url, true, isHls, bufferConfig);
                        // If no source can be built, the player keeps its old source and stays
                        // paused.
                        if (source == null) {
                            Log.e("VideoPlayerActivity_TV", "Impossible de reconstruire la MediaSource pour le direct");
                        } else {
                            activity.resetPlaybackState();
                            // Passing true resets the position, so playback starts from the new
                            // source's default position rather than the timeshifted spot;
                            // prepare() follows so the source can load.
                            activity.player.setMediaSource(source, true);
                            activity.applyTrackPreferences();
                            activity.player.prepare();
                            activity.getPlaybackHelper().attach(activity.player, activity);
                            activity.startProgressUpdates();
                            activity.updateLiveVisibility();
                            activity.updatePositionText(activity.player.getCurrentPosition());
                            // The timeshift flag, stored URL and UI are updated only after the new
                            // source is in place.
                            activity.setTimeshiftActive(false);
                            activity.currentUrl = url;
                            activity.getPlaybackHelper().updateTimeshiftUrl(url);
                            activity.updateLiveFocus();
                            ChaineTVEntity channel = activity.currentChannel;
                            if (channel != null) {
                                activity.updateChannelInfoOverlay(channel);
                            }
                            Log.i("VideoPlayerActivity_TV", "Successfully returned to live stream");
                        }
                    } else {
                        Log.w("VideoPlayerActivity_TV", "Current stream is not live or URL is null");
                    }
                }
            } catch (Exception e) {
                // Any exception anywhere in the return-to-live chain is caught and logged here.
                Log.e("VideoPlayerActivity_TV", "Error returning to live stream", e);
                androidx.media3.transformer.i_2.t(activity, R.string.toast_error_return_to_live, activity, 0);
            }
            break;
            case 7:
            // The controller is hidden and then disabled, so it cannot reappear over the premium
            // overlay.
            activity.playerView.hideController();
            PlayerView playerView2 = activity.playerView;
            if (playerView2 != null) {
                playerView2.setUseController(false);
            }
            IptvUtils.showIntegratedPremiumOverlay(activity, activity.getString(R.string.premium_channel_history), new PremiumAccessListener(activity, 1));
            break;
            default:
            // Every action code outside 0 to 7 lands here and opens the favourites paywall.
            IptvUtils.showPremiumSectionPaywall(activity, activity.getString(R.string.favoris), new PremiumAccessListener(activity, 0));
            break;
        }
    }
}
