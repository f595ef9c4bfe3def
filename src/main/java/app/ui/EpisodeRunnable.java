/*
 * Runs an episode action for VideoPlayerActivity, with mode 0 switching playback to the given
 * episode and any other mode showing a short "playing episode" toast and giving focus back to the
 * player view.
 */
package app.ui;

import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class EpisodeRunnable implements Runnable {
			
			public final VideoPlayerActivity activity;

			public final EpisodeEntity episode;
			
			public final int mode;
			
			public EpisodeRunnable(VideoPlayerActivity activity, EpisodeEntity episode, int mode) {
				this.activity = activity;
				this.episode = episode;
				this.mode = mode;
			}
			
			@Override
			public void run() {
				switch (mode) {
					case 0:
						try {
							activity.switchEpisode(episode);
						} catch (Exception e) {
							// When switchEpisode throws, the autoplay flag and its start time are
							// put back to their idle values before the error string is passed on,
							// so no autoplay stays marked as started.
							activity.autoplayTriggered = false;
							activity.autoplayStartTime = 0L;
							androidx.media3.transformer.i_2.s(activity,
									R.string.toast_erreur_lors_du_chargement_de_l_episode_suivant, activity, 0);
						}
						break;
					default:
						// episodeNum is boxed to fill the number argument of the playing_episode
						// format string.
						Toast.makeText(activity, activity.getString(R.string.playing_episode, Integer.valueOf(episode.episodeNum)), Toast.LENGTH_SHORT).show();
						activity.playerView.requestFocus();
						break;
				}
			}
		}
