/*
 * Runs one of four video player jobs, chosen by the mode given at construction. Mode 0 refreshes
 * the bottom date-time text and reposts itself every minute. Mode 1 detects the stream's frame
 * rate and either records and applies it or retries a limited number of times. Mode 2 polls every
 * five seconds and, once playback passes one minute, saves a watch-history entry on the executor.
 * Any other mode hides the controls. All modes read and write the activity's fields directly.
 */
package app.ui;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import video.VideoFormatParser;
import app.ui2.FrameRateEstimator;

import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

import java.util.Date;

public final class VideoPlayerTask2 implements Runnable {
    public final int mode;
    public final VideoPlayerActivity activity;

    public VideoPlayerTask2(VideoPlayerActivity p_activity, int id) {
        this.mode = id;
        this.activity = p_activity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.bottomInfoView.setText(activity.currentDateTime());
                // The same instance reposts itself every 60 000 ms, so the clock text keeps
                // refreshing without new tasks being created.
                activity.handler.postDelayed(this, 60000);
                break;
            case 1:
                // The stream probe is allowed only once retryCount reaches 3; with retryCount
                // starting at 0, that is the fourth run.
                boolean allowProbe = activity.retryCount >= 3;
                float fps = 0.0f;
                // Sources tried in order: format, tracks, decoder counters, estimator, stream probe
                detection:
                try {
                    ExoPlayer exoPlayer = activity.player;
                    if (exoPlayer != null) {
                        Format videoFormat = exoPlayer.getVideoFormat();
                        if (videoFormat != null) {
                            float formatFps = videoFormat.frameRate;
                            // When the Format has no valid frame rate, one is derived from the
                            // initialization data for the sample MIME type.
                            if (!VideoPlayerActivity.isValidFrameRate(formatFps)) {
                                formatFps = VideoFormatParser.extractFrameRate(videoFormat.sampleMimeType, videoFormat.initializationData);
                            }
                            if (VideoPlayerActivity.isValidFrameRate(formatFps)) {
                                fps = VideoPlayerActivity.normalizeFrameRate(formatFps);
                                // Breaking out of the labelled try skips every later source once a
                                // valid rate is found.
                                break detection;
                            }
                        }
                        float videoFrameRate = VideoPlayerActivity.getVideoFrameRate(activity.player.getCurrentTracks());
                        if (VideoPlayerActivity.isValidFrameRate(videoFrameRate)) {
                            fps = videoFrameRate;
                        } else {
                            float measuredFps = 0.0f;
                            ExoPlayer exoPlayer2 = activity.player;
                            if (exoPlayer2 != null) {
                                DecoderCounters videoDecoderCounters = exoPlayer2.getVideoDecoderCounters();
                                if (videoDecoderCounters != null) {
                                    videoDecoderCounters.ensureUpdated();
                                    // Measures fps from the frames rendered since the last sample:
                                    // lastSeekPosition holds the previous rendered count and
                                    // lastUpdateTime its time. Both are reset on every pass, so a
                                    // window that is too short starts a new sample.
                                    long renderedFrames = videoDecoderCounters.renderedOutputBufferCount;
                                    long now = SystemClock.elapsedRealtime();
                                    long previousFrames = activity.lastSeekPosition;
                                    if (previousFrames >= 0 && now > activity.lastUpdateTime) {
                                        long frameDelta = renderedFrames - previousFrames;
                                        long timeDelta = now - activity.lastUpdateTime;
                                        // A window needs at least 12 frames and 400 ms. For
                                        // example, 250 frames over 10 000 ms gives 250*1000/10000
                                        // = 25 fps, which is kept because it lies in 15..120;
                                        // results outside that range give 0.
                                        if (frameDelta >= 12 && timeDelta >= 400) {
                                            float fMax = (frameDelta * 1000.0f) / Math.max(timeDelta, 1L);
                                            activity.lastSeekPosition = renderedFrames;
                                            activity.lastUpdateTime = now;
                                            measuredFps = (fMax < 15.0f || fMax > 120.0f) ? 0.0f : VideoPlayerActivity.normalizeFrameRate(fMax);
                                        } else {
                                            activity.lastSeekPosition = renderedFrames;
                                            activity.lastUpdateTime = now;
                                        }
                                    } else {
                                        activity.lastSeekPosition = renderedFrames;
                                        activity.lastUpdateTime = now;
                                    }
                                }
                            }
                            if (VideoPlayerActivity.isValidFrameRate(measuredFps)) {
                                fps = measuredFps;
                            } else {
                                // Falls back to the running estimator. Only if it has no valid
                                // value and probing is allowed is the stream probed, using
                                // selectedLanguage when it is set and the intent's videoUrl extra
                                // otherwise.
                                FrameRateEstimator frameRateEstimator = activity.fpsTracker;
                                if (frameRateEstimator != null && VideoPlayerActivity.isValidFrameRate(frameRateEstimator.estimatedFps)) {
                                    fps = VideoPlayerActivity.normalizeFrameRate(frameRateEstimator.estimatedFps);
                                } else if (allowProbe) {
                                    String stringExtra;
                                    if (!TextUtils.isEmpty(activity.selectedLanguage)) {
                                        stringExtra = activity.selectedLanguage;
                                    } else {
                                        stringExtra = activity.getIntent() != null ? activity.getIntent().getStringExtra("videoUrl") : null;
                                    }
                                    fps = activity.probeFrameRate(stringExtra);
                                }
                            }
                        }
                    }
                } catch (Exception unused) {
                }
                // An exception anywhere in the chain leaves fps at 0.0 and goes on to this
                // validity check.
                if (VideoPlayerActivity.isValidFrameRate(fps)) {
                    activity.currentFrameRate = VideoPlayerActivity.normalizeFrameRate(fps);
                    activity.updateVideoInfo();
                    activity.applyAutoFrameRate("detector", activity.currentFrameRate);
                } else {
                    // Each failure increments retryCount and retries after 900 ms while the new
                    // count is below 4. Starting from 0, runs happen at counts 0 to 3 and stop
                    // after the fourth failure.
                    int i = activity.retryCount + 1;
                    activity.retryCount = i;
                    if (i < 4) {
                        activity.handler.postDelayed(this, 900);
                    }
                }
                break;
            case 2:
                Player player = activity.player;
                if (player != null && player.isPlaying() && !activity.isAutoplaying) {
                    // History is saved only after 60 000 ms of position during playback, and only
                    // while isAutoplaying is still false.
                    if (activity.player.getCurrentPosition() >= 60000) {
                        Player player2 = activity.player;
                        if (!activity.isAutoplaying && player2 != null && activity.database != null) {
                            // The flag is set before saving, which stops repeat saves and, through
                            // the check at the end, further polling. It is cleared again when
                            // content info is missing or an error occurs, so the next poll
                            // retries.
                            activity.isAutoplaying = true;
                            try {
                                long currentPosition = player2.getCurrentPosition();
                                long duration = activity.player.getDuration();
                                // A series counts as finished at 95% of its duration, e.g. 2 850
                                // 000 of 3 000 000 ms; a non-positive duration never finishes it.
                                // Films use isWatched instead.
                                boolean finished = activity.isSeries ? duration > 0 && ((float) currentPosition) / ((float) duration) >= 0.95f : activity.isWatched(currentPosition, duration);
                                long userId = activity.userId;
                                long playlistId = activity.playlistId;
                                // An id of -1 aborts the save; the flag stays set, so neither
                                // saving nor polling resumes.
                                if (userId != -1 && playlistId != -1) {
                                    boolean series = activity.isSeries;
                                    String contentType = null;
                                    String contentId = null;
                                    // Episodes are keyed by their id as SERIE, films by their
                                    // numeric id as text as MOVIE; a missing episode or film
                                    // cancels the save.
                                    if (series && activity.episode != null) {
                                        contentType = "SERIE";
                                        contentId = activity.episode.id;
                                    } else if (!series && activity.film != null) {
                                        contentType = "MOVIE";
                                        contentId = String.valueOf(activity.film.id);
                                    }
                                    if (contentType == null || contentId == null) {
                                        Log.w("VideoPlayerActivity", "[HISTOIRE ANTICIPEE] Informations manquantes (contentType/contentId), sauvegarde annulée.");
                                        activity.isAutoplaying = false;
                                    } else {
                                        WatchHistoryEntity watchHistoryEntity = new WatchHistoryEntity();
                                        watchHistoryEntity.setUserId(userId);
                                        watchHistoryEntity.setPlaylistId(playlistId);
                                        watchHistoryEntity.setContentType(contentType);
                                        watchHistoryEntity.setContentId(contentId);
                                        watchHistoryEntity.setWatchedAt(new Date());
                                        watchHistoryEntity.setDurationWatched(currentPosition);
                                        watchHistoryEntity.setTotalDuration(duration);
                                        watchHistoryEntity.setFinished(finished);
                                        // The entity is written by HistorySaveTask on the executor
                                        // rather than inside this callback.
                                        activity.executor.execute(new HistorySaveTask(activity, watchHistoryEntity, contentType, contentId, 0));
                                    }
                                } else {
                                    Log.e("VideoPlayerActivity", "[HISTOIRE ANTICIPEE] UserID ou PlaylistID invalide! Abandon sauvegarde.");
                                }
                            } catch (Exception e) {
                                Log.e("VideoPlayerActivity", "[HISTOIRE ANTICIPEE] Erreur générale lors de la préparation de la sauvegarde", e);
                                activity.isAutoplaying = false;
                            }
                        }
                    }
                }
                // Polling continues every 5000 ms only while no save has been started.
                if (!activity.isAutoplaying) {
                    activity.handler.postDelayed(this, 5000);
                }
                break;
            default:
                activity.hideControls();
                break;
        }
    }
}
