/*
 * Runs one of two jobs on a VideoPlayerActivity, chosen by which constructor built it. The form
 * with episodeId first (variant 1) broadcasts an episode's saved progress. The form with the
 * boolean first (variant 0) loads a film URL and can resume it. The film constructor reuses the
 * episode fields, so episodeId holds the URL, watched holds the resume request and progress holds
 * the start position.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;

import broadcast.BroadcastHelper;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlaybackRunnable implements Runnable {
	public final int variant;
	public final VideoPlayerActivity activity;
	public final String episodeId;
	public final long progress;
	public final long duration;
	public final boolean watched;

	public PlaybackRunnable(VideoPlayerActivity videoPlayerActivity, String episodeId, long progress, long duration, boolean watched) {
		this.variant = 1;
		this.activity = videoPlayerActivity;
		this.episodeId = episodeId;
		this.progress = progress;
		this.duration = duration;
		this.watched = watched;
	}

	public PlaybackRunnable(VideoPlayerActivity videoPlayerActivity, boolean resume, long position, String url, long duration) {
		this.variant = 0;
		this.activity = videoPlayerActivity;
		this.watched = resume;
		this.progress = position;
		this.episodeId = url;
		this.duration = duration;
	}

	@Override
	public final void run() {
		int i = this.variant;
		boolean flag = this.watched;
		String value = this.episodeId;
		switch (i) {
			case 0:
				VideoPlayerActivity videoPlayerActivity = this.activity;
				// Resets these activity flags and currentUrl before the new source is set.
				// VideoPlayerErrorListener's parser fallback reads autoResumeAllowed and
				// currentUrl, so for this film it starts from false and null.
				videoPlayerActivity.isLoading = false;
				videoPlayerActivity.autoResumeAllowed = false;
				videoPlayerActivity.isErrorHandled = false;
				videoPlayerActivity.isDecoderFallbackApplied = false;
				videoPlayerActivity.isAutoplayCancelled = false;
				videoPlayerActivity.isCodecErrorSeen = false;
				videoPlayerActivity.keepPosition = false;
				videoPlayerActivity.currentUrl = null;
				// Resume happens only when it was requested and the position is positive. With
				// resume true and position 0 the film plays from the start. With resume true and
				// 120000, the URL is loaded and, 500 ms later, 120000 and the duration go to
				// PlaybackRestartTask.
				if (!flag || this.progress <= 0) {
					Log.d("VideoPlayerActivity", "Démarrage de la lecture du film depuis le début (ou pas de reprise demandée via Intent)");
					videoPlayerActivity.setSourceUrl(value);
				} else {
					videoPlayerActivity.setSourceUrl(value);
					videoPlayerActivity.handler.postDelayed(new PlaybackRestartTask(videoPlayerActivity, this.progress, this.duration), 500L);
				}
				videoPlayerActivity.bindFilmInfo2();
				return;
			default:
				VideoPlayerActivity videoPlayerActivity2 = this.activity;
				Intent intent = new Intent("episode_progress_updated");
				intent.putExtra("episodeId", value);
				intent.putExtra("progress", this.progress);
				intent.putExtra("duration", this.duration);
				intent.putExtra("isWatched", flag);
				BroadcastHelper.getInstance(videoPlayerActivity2).send(intent);
				Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Broadcast envoyé pour EpID: " + value);
				return;
		}
	}
}
