/*
 * Prepares the video player screen for an episode and starts its stream. It fills the bottom info
 * and title bars and resets the activity's per-stream flags. It then sets the source URL and posts
 * either a delayed restart at a saved position or an immediate player action.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.Locale;

public final class EpisodeStartTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final String url;
    public final EpisodeEntity episode;
    public final long startPosition;
    public final boolean resume;

    public EpisodeStartTask(VideoPlayerActivity activity, EpisodeEntity episode, long startPos, boolean resume, String streamUrl) {
        this.activity = activity;
        this.episode = episode;
        this.startPosition = startPos;
        this.resume = resume;
        this.url = streamUrl;
    }

    @Override
    public final void run() {
        VideoPlayerActivity act = this.activity;
        act.bottomInfoView.setText(act.currentDateTime());
        act.bottomInfoView.setVisibility(View.VISIBLE);
        // Season and episode numbers are zero-padded to two digits, so season 1, episode 5, title
        // Pilot gives "S01E05: Pilot"; numbers above 99 print in full.
        String displayString = String.format(Locale.getDefault(), "S%02dE%02d: %s", episode.season, episode.episodeNum, episode.getTitle());
        act.bottomBarView.setText(displayString);
        act.bottomBarView.setVisibility(View.VISIBLE);
        act.setupEpisodeNavigation();

        Log.d("VideoPlayerActivity", "loadEpisodeAndPlay - StartPos Intent: " + startPosition + ", Resume Intent: " + resume);

        // The flags are cleared before the new source is set, so state left by a previous stream
        // cannot affect this one.
        act.isLoading = false;
        act.autoResumeAllowed = false;
        act.isErrorHandled = false;
        act.isDecoderFallbackApplied = false;
        act.isAutoplayCancelled = false;
        act.isCodecErrorSeen = false;
        act.keepPosition = false;
        act.currentUrl = null;

        android.os.Handler h = act.handler;
        // Resuming needs both the resume request and a positive position; a position of 0 starts
        // from the beginning even when resume is true. The restart task is posted 500 ms after the
        // source is set.
        if (resume && startPosition > 0) {
            act.setSourceUrl(url);
            h.postDelayed(new PlaybackRestartTask(act, startPosition, 0), 500L);
        } else {
            Log.d("VideoPlayerActivity", "Démarrage de la lecture depuis le début (ou pas de reprise demandée via Intent)");
            act.setSourceUrl(url);
            h.post(new PlayerActionTask(act, 6));
        }
        act.bindFilmInfo2();
    }
}
