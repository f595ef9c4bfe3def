/*
 * Runnable that applies one follow-up action, chosen by action, to a VideoPlayerActivity. Action 0
 * fills the bottom bar with the episode label and the current date and time. Action 1 rebuilds
 * episode navigation, restarts the playback watchdog and clears the autoplay fields; action 2 only
 * rebuilds navigation. Action 4 finishes the activity. Actions 3 and 5 and the default each pass
 * their own string resource to i_2.s.
 */
package app.ui;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.Locale;
import android.view.View;

public final class VideoPlayerTask implements Runnable {
    public final int action;
    public final VideoPlayerActivity activity;

    public VideoPlayerTask(VideoPlayerActivity videoPlayerActivity, int i) {
        this.action = i;
        this.activity = videoPlayerActivity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (this.action) {
            case 0:
                videoPlayerActivity.episode.getTitle();
                // Example: season 2, episode 5 with title Pilot gives "S02E05: Pilot"; %02d pads
                // numbers below 10 to two digits, using the default locale.
                String string = String.format(Locale.getDefault(), "S%02dE%02d: %s", videoPlayerActivity.episode.season, videoPlayerActivity.episode.episodeNum, videoPlayerActivity.episode.getTitle());
                videoPlayerActivity.bottomBarView.setText(string);
                videoPlayerActivity.bottomBarView.setVisibility(View.VISIBLE);
                videoPlayerActivity.bottomInfoView.setText(videoPlayerActivity.currentDateTime());
                videoPlayerActivity.bottomInfoView.setVisibility(View.VISIBLE);
                return;
            case 1:
                videoPlayerActivity.setupEpisodeNavigation();
                videoPlayerActivity.restartPlaybackWatchdog();
                // The autoplay fields are cleared only after navigation and the watchdog have been
                // restarted.
                videoPlayerActivity.autoplayTriggered = false;
                videoPlayerActivity.autoplayStartTime = 0L;
                return;
            case 2:
                videoPlayerActivity.setupEpisodeNavigation();
                return;
            case 3:
                androidx.media3.transformer.i_2.s(videoPlayerActivity, R.string.toast_erreur_donnees_de_lepisode_introuvables, videoPlayerActivity, 1);
                return;
            case 4:
                videoPlayerActivity.finish();
                return;
            case 5:
                androidx.media3.transformer.i_2.s(videoPlayerActivity, R.string.toast_episode_url_unavailable, videoPlayerActivity, 1);
                return;
            default:
                androidx.media3.transformer.i_2.s(videoPlayerActivity, R.string.toast_erreur_lors_du_chargement_de_lepisode, videoPlayerActivity, 0);
                return;
        }
    }
}
