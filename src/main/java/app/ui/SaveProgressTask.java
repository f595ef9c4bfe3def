/*
 * Writes an episode's playback progress to the database for the activity's user and playlist,
 * working on whatever thread runs it. When the episode is marked watched and the series id parses
 * to a number above zero, it also creates or updates that series' progress record. Mode 0 then
 * sends an "episode_progress_updated" broadcast through BroadcastHelper and drops any failure
 * without logging. Other modes log every step, check season and episode for -1, and after a
 * successful save post a PlaybackRunnable with the same values to the activity's handler.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.SerieProgressEntity;
import broadcast.BroadcastHelper;

import java.util.Date;

public final class SaveProgressTask implements Runnable {
    /**
     * Mode 0 takes the quiet broadcast branch, and any other value takes the logged branch.
     */
    public final int mode;
    public final VideoPlayerActivity activity;
    public final String episodeId;
    public final long progress;
    public final long duration;
    public final boolean isWatchedFlag;
    public final String currentSeriesId;
    /**
     * -1 here marks an unknown season or episode, and only the logged branch checks for it.
     */
    public final int currentSeasonNumber;
    public final int currentEpisodeNumber;

    public SaveProgressTask(VideoPlayerActivity activityRef, String episodeId, long playbackProgress, long totalDuration, boolean isWatchedFlag, String seriesIdRef, int seasonNum, int episodeNum, int mode) {
        this.mode = mode;
        this.activity = activityRef;
        this.episodeId = episodeId;
        this.progress = playbackProgress;
        this.duration = totalDuration;
        this.isWatchedFlag = isWatchedFlag;
        this.currentSeriesId = seriesIdRef;
        this.currentSeasonNumber = seasonNum;
        this.currentEpisodeNumber = episodeNum;
    }

    @Override
    public final void run() {
        // Read once because both branches use it for the series update.
        String seriesIdStr = this.currentSeriesId;
        switch (this.mode) {
            case 0:
                VideoPlayerActivity videoActivity = this.activity;
                String episodeIdForProgress = this.episodeId;
                long progressValue = this.progress;
                long totalDuration = this.duration;
                boolean isWatched = this.isWatchedFlag;
                // getClass() does not affect the result. A null activity throws
                // NullPointerException here, outside the try below.
                videoActivity.getClass();
                AppDatabase localDatabase = null;
                try {
                    AppDatabase db = AppDatabase.getInstance(videoActivity.getApplicationContext());
                    localDatabase = db;
                    EpisodeProgressEntity progressEntity = new EpisodeProgressEntity(videoActivity.userId, videoActivity.playlistId, episodeIdForProgress, progressValue, totalDuration, isWatched);
                    // Episode progress is saved first and stays saved even if the series update or
                    // the broadcast later fails.
                    db.getEpisodeProgressDao().saveEpisodeProgress(progressEntity);
                    if (isWatched) {
                        try {
                            // Integer.parseInt throws NumberFormatException for null or
                            // non-numeric text, e.g. "abc". That is caught below and logged, and
                            // the series update is skipped.
                            int parsedSeriesId = Integer.parseInt(seriesIdStr);
                            // Ids of zero or below skip the series update without any log.
                            if (parsedSeriesId > 0) {
                                SerieProgressEntity serieProgress = localDatabase.getSerieProgressDao().getSerieProgress(parsedSeriesId, videoActivity.userId, videoActivity.playlistId);
                                // Get-or-create: a new record is made already marked watched,
                                // while an existing one gets its season, episode, watched flag and
                                // date overwritten.
                                if (serieProgress == null) {
                                    serieProgress = new SerieProgressEntity(videoActivity.userId, videoActivity.playlistId, parsedSeriesId, this.currentSeasonNumber, this.currentEpisodeNumber, true);
                                } else {
                                    serieProgress.setLastSeasonWatched(this.currentSeasonNumber);
                                    serieProgress.setLastEpisodeWatched(this.currentEpisodeNumber);
                                    serieProgress.setWatched(true);
                                    serieProgress.setLastWatchedDate(new Date());
                                }
                                localDatabase.getSerieProgressDao().saveSerieProgress(serieProgress);
                                Log.d("VideoPlayerActivity", "(playNewEpisode) SerieProgress mis à jour pour " + parsedSeriesId);
                            }
                        } catch (NumberFormatException e) {
                            Log.e("VideoPlayerActivity", "(playNewEpisode) Err parse SerieID pour SerieProgress: " + seriesIdStr);
                        }
                    }
                    // The broadcast has its own try, so a failure there loses only the
                    // notification and not the saved rows.
                    try {
                        Intent progressIntent = new Intent("episode_progress_updated");
                        progressIntent.putExtra("episodeId", episodeIdForProgress);
                        progressIntent.putExtra("progress", progressValue);
                        progressIntent.putExtra("duration", totalDuration);
                        progressIntent.putExtra("isWatched", isWatched);
                        BroadcastHelper.getInstance(videoActivity).sendBroadcast(progressIntent);
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                } catch (Exception e3) {
                    return;
                }
            default:
                long playbackProgress = this.progress;
                long duration = this.duration;
                boolean isEpisodeFinished = this.isWatchedFlag;
                VideoPlayerActivity hostActivity = this.activity;
                hostActivity.getClass();
                StringBuilder startMessage = new StringBuilder("savePlaybackProgressWithBroadcast (Executor Ep.) - Début sauvegarde pour EpID: ");
                androidx.media3.transformer.i_2.v(startMessage.append(this.episodeId).append(" User: ").append(hostActivity.userId).append(" Playlist: "), hostActivity.playlistId, "VideoPlayerActivity");
                try {
                    AppDatabase localDatabase2 = AppDatabase.getInstance(hostActivity.getApplicationContext());
                    EpisodeProgressEntity progressEntity2 = new EpisodeProgressEntity(hostActivity.userId, hostActivity.playlistId, this.episodeId, playbackProgress, duration, isEpisodeFinished);
                    Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Préparation upsert EpisodeProgress: EpID=" + progressEntity2.getEpisodeId() + " Prog=" + progressEntity2.getProgress() + " Dur=" + progressEntity2.getDuration() + " Vu=" + progressEntity2.isWatched());
                    localDatabase2.getEpisodeProgressDao().saveEpisodeProgress(progressEntity2);
                    Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Upsert EpisodeProgress réussi pour EpID: " + this.episodeId);
                    // Series progress is touched only for a finished episode with a non-null id,
                    // and on the next check only when both season and episode are known, i.e. not
                    // -1.
                    if (isEpisodeFinished && seriesIdStr != null) {
                        int seasonWatched = this.currentSeasonNumber;
                        int episodeWatched = this.currentEpisodeNumber;
                        if (seasonWatched != -1 && episodeWatched != -1) {
                            Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Épisode marqué comme vu, mise à jour SerieProgress pour SerieID: " + seriesIdStr);
                            try {
                                int parsedSerieId = Integer.parseInt(seriesIdStr);
                                if (parsedSerieId > 0) {
                                    SerieProgressEntity currentSerieProgress = localDatabase2.getSerieProgressDao().getSerieProgress(parsedSerieId, hostActivity.userId, hostActivity.playlistId);
                                    if (currentSerieProgress == null) {
                                        currentSerieProgress = new SerieProgressEntity(hostActivity.userId, hostActivity.playlistId, parsedSerieId, seasonWatched, episodeWatched, true);
                                        Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Création nouvelle SerieProgress.");
                                    } else {
                                        Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Mise à jour SerieProgress existante. Ancien: S" + currentSerieProgress.getLastSeasonWatched() + "E" + currentSerieProgress.getLastEpisodeWatched() + " Vu:" + currentSerieProgress.isWatched());
                                        currentSerieProgress.setLastSeasonWatched(seasonWatched);
                                        currentSerieProgress.setLastEpisodeWatched(episodeWatched);
                                        currentSerieProgress.setWatched(true);
                                        currentSerieProgress.setLastWatchedDate(new Date());
                                        Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Nouveau: S" + currentSerieProgress.getLastSeasonWatched() + "E" + currentSerieProgress.getLastEpisodeWatched() + " Vu:" + currentSerieProgress.isWatched());
                                    }
                                    Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Préparation upsert SerieProgress pour SerieID: " + parsedSerieId);
                                    // Saves the created or updated record in one call, whichever
                                    // case produced it.
                                    localDatabase2.getSerieProgressDao().saveSerieProgress(currentSerieProgress);
                                    Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Upsert SerieProgress réussi pour SerieID: " + parsedSerieId);
                                }
                            } catch (NumberFormatException e4) {
                                Log.e("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Impossible de parser serieId pour mettre à jour SerieProgress: " + seriesIdStr);
                            }
                        }
                    }
                    // Reached only when the saves did not throw, apart from a caught parse error,
                    // so the handler gets the follow-up only after the episode row is written.
                    hostActivity.handler.post(new PlaybackRunnable(hostActivity, this.episodeId, playbackProgress, duration, isEpisodeFinished));
                } catch (Exception e5) {
                    // The exception skips the handler post, and the end-of-save log below still
                    // runs.
                    Log.e("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Erreur sauvegarde BDD", e5);
                }
                Log.d("VideoPlayerActivity", "savePlaybackProgressWithBroadcast (Executor Ep.) - Fin sauvegarde pour EpID: " + this.episodeId);
                return;
        }
    }
}
