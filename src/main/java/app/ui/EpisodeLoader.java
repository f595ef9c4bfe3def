/*
 * Looks up one episode by id on the calling thread, groups every episode of its series by season,
 * and stores the episode, the season map and the series flags on the player activity. It then
 * builds the stream URL and posts an EpisodeStartTask to the UI thread. A missing episode or any
 * exception instead posts PlayerActionTask kind 5 to the UI thread.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Loads the episode the VOD player was started on, and its series' episodes by season (for next
 * and previous episode), off the main thread; then starts it on the main thread with the resume
 * position the intent asked for. The stream URL is the provider's series URL.
 */
public final class EpisodeLoader implements Runnable {
    public final VideoPlayerActivity activity;
    public final int serieId;
    public final String episodeId;
    public final long startPosition;
    public final boolean shouldResume;

    public EpisodeLoader(VideoPlayerActivity activity, int serieId, String episodeId, long startPosition, boolean shouldResume) {
        this.activity = activity;
        this.serieId = serieId;
        this.episodeId = episodeId;
        this.startPosition = startPosition;
        this.shouldResume = shouldResume;
    }

    @Override
    public void run() {
        VideoPlayerActivity activity = this.activity;
        try {
            AppDatabase database = AppDatabase.getInstance(activity.getApplicationContext());
            EpisodeEntity episode = database.getEpisodeDao().findEpisode(episodeId);
            if (episode == null) {
                activity.runOnUiThread(new PlayerActionTask(activity, 5));
                return;
            }
            // A TreeMap keeps the seasons in ascending number order whatever order the DAO returns
            // (seasons 2, 1 come out as 1, 2). Within a season, the episodes keep the DAO's order.
            TreeMap<Integer, List<EpisodeEntity>> bySeason = new TreeMap<>();
            // The series id is passed to the DAO query as a string.
            for (EpisodeEntity ep : database.getEpisodeDao().getEpisodesBySerie(String.valueOf(serieId))) {
                List<EpisodeEntity> season = bySeason.get(ep.season);
                // The first episode seen for a season creates that season's list; later ones are
                // appended to it.
                if (season == null) bySeason.put(ep.season, season = new ArrayList<>());
                season.add(ep);
            }
            // These activity fields are assigned before the start task is posted, so the task can
            // read them.
            activity.episodesBySeason = bySeason;
            activity.episode = episode;
            activity.isSeries = true;
            activity.currentEpisodeId = episode.id;
            String serverUrl = activity.getIntent().getStringExtra("serverUrl");
            String username = activity.getIntent().getStringExtra("username");
            String password = activity.getIntent().getStringExtra("password");
            // A null or empty container extension falls back to mp4; an extension of "mkv" gives a
            // path ending in "/<episode id>.mkv".
            String extension = episode.containerExtension == null || episode.containerExtension.isEmpty() ? "mp4" : episode.containerExtension;
            // The URL is built only when server, username and password are all present, and only
            // the username and password are URI-encoded. If any one is missing, the intent's
            // videoUrl extra is used, which may itself be null.
            String url = serverUrl == null || username == null || password == null
                    ? activity.getIntent().getStringExtra("videoUrl")
                    : serverUrl + "/series/" + android.net.Uri.encode(username) + "/" + android.net.Uri.encode(password) + "/" + episode.id + "." + extension;
            activity.runOnUiThread(new EpisodeStartTask(activity, episode, startPosition, shouldResume, url));
        } catch (Exception e) {
            Log.e("VideoPlayerActivity", "Erreur lors du chargement de l'épisode", e);
            activity.runOnUiThread(new PlayerActionTask(activity, 5));
        }
    }
}
