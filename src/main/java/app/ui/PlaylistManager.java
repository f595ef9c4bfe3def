/*
 * Runs one playlist import as an AsyncTask. doInBackground creates a default user if the session
 * has none, downloads and parses the M3U, and inserts a PlaylistEntity unless an existing playlist
 * is being filled. It then gives every channel, film and series a group, stores them with their
 * episodes, and records the counts. onPostExecute shows the credentials error or a failure
 * message, or else re-reads the playlist on the executor and continues on the UI thread with
 * PlaylistLoadTask. onPlaylistReady and complete finish the flow.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.myapp.wave.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.recyclerview.widget.b_2;
import app.data.SessionManager2;
import app.iptv.util.M3uParser;
import app.iptv.util.NetworkUtils;
import app.onboarding.M3uImportRequest;

/**
 * The loading screen's playlist load (M3ULoadingActivity, started by ViewActionTask kind 0): it
 * downloads the playlist's M3U (an Xtream account's get.php), stores its groups, channels, films,
 * series and episodes for the session's user (a first one is made on a fresh install), then names
 * the playlist (PlaylistLoadTask) and, for a new profile, asks its name and avatar before routing.
 */
public final class PlaylistManager extends AsyncTask<M3uImportRequest, String, Boolean> {
    public final M3ULoadingActivity activity;
    public final AppDatabase database;
    public final Object progressListener;
    public final ProgressBar progressBar;
    public final TextView loadingMessage;
    public final Context context;
    public final AtomicBoolean cancelFlag;
    public final ExecutorService executor;
    /** Set by the stop confirmation (LoadingDialogClickListener). */
    public volatile boolean cancelled;
    /**
     * -1 means the session has no user yet; doInBackground then creates one.
     */
    public long userId = -1L;
    public long playlistId;
    /**
     * Fixed at construction: a positive loadPlaylistId means the import fills that existing
     * playlist, so doInBackground inserts no new PlaylistEntity.
     */
    public final boolean isUpdate;
    public String playlistName;
    /** True on the first setup (no playlist yet): the first profile's name and avatar are asked afterwards. */
    public boolean firstSetup;
    public int channelCount;
    public int filmCount;
    public int seriesCount;
    /** The Xtream server refused the account (a 4xx answer to get.php). */
    public boolean authError;

    public PlaylistManager(M3ULoadingActivity activity, AppDatabase database, Object progressListener, ProgressBar progressBar,
                           TextView loadingMessage, Context context, AtomicBoolean cancelFlag) {
        this.activity = activity;
        this.database = database;
        this.progressListener = progressListener;
        this.progressBar = progressBar;
        this.loadingMessage = loadingMessage;
        this.context = context;
        this.cancelFlag = cancelFlag;
        this.executor = activity.executor;
        this.playlistId = activity.loadPlaylistId;
        this.isUpdate = playlistId > 0;
    }

    /**
     * Combines the stop confirmation's flag, the shared cancelFlag and AsyncTask cancellation. It
     * is only checked between steps, so a stop takes effect at the next check.
     */
    public boolean isStopped() {
        return cancelled || cancelFlag.get() || isCancelled();
    }

    @Override
    public Boolean doInBackground(M3uImportRequest... params) {
        M3uImportRequest request = params[0];
        playlistName = request.name;
        SessionManager2 session = SessionManager2.getInstance(context);
        try {
            userId = session.getUserId();
            // Read before anything is saved: a session with no playlist id above 0 marks the first
            // setup.
            firstSetup = session.getPlaylistId() <= 0;
            // With no user, a user with the default name and the first avatar is inserted and
            // saved to the session with playlist -1, and onboarding is marked complete.
            if (userId == -1L) {
                UserEntity user = new UserEntity();
                user.name = context.getString(R.string.default_user_name);
                user.avatar = "profil1";
                userId = database.getUserDao().insertUser(user);
                session.saveSession(userId, -1L);
                AppIntroActivity.markOnboardingComplete(context);
            }
            // Request type "id" means Xtream credentials; any other type is a plain M3U URL. The
            // type also picks the progress text.
            publishProgress(context.getString("id".equals(request.type) ? R.string.ui_validation_credentials : R.string.ui_validation_url_m3u));
            b_2 parsed;
            URLConnection connection;
            try {
                connection = NetworkUtils.openConnection(new URL(request.url), 15000, 30000, true);
            } catch (IOException e) {
                // NetworkUtils reports an HTTP error status as "HTTP <code> while fetching ...".
                authError = "id".equals(request.type) && String.valueOf(e.getMessage()).startsWith("HTTP 4");
                // Rethrown so the outer catch logs the error and returns false. onPostExecute
                // checks authError before the result, so for example an "HTTP 401" for credentials
                // shows the authentication error, while an "HTTP 500" or a URL import shows the
                // no-content message.
                throw e;
            }
            // The stream passes through maybeGunzip, and try-with-resources closes it when parsing
            // ends, even on error.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(NetworkUtils.maybeGunzip(connection, connection.getInputStream())))) {
                parsed = M3uParser.parse(reader, userId, playlistId, null, null);
            }
            if (isStopped()) {
                return false;
            }
            List<ChaineTVEntity> channels = (List) ((ParsedList) parsed.b).items;
            List<FilmEntity> films = (List) ((ParsedList) parsed.c).items;
            List<SerieEntity> series = (List) ((ParsedList) parsed.d).items;
            // An empty parse ends the import before any playlist or group is written; episodes are
            // not counted in this check.
            if (channels.size() + films.size() + series.size() == 0) {
                return false;
            }
            publishProgress(context.getString(R.string.text_traitement_du_fichier_m3u));
            if (isStopped()) {
                return false;
            }
            // A new import stores the credentials, plus either the server URL (credentials) or the
            // M3U URL. The generated id then replaces playlistId for everything written after it.
            if (!isUpdate) {
                PlaylistEntity playlist = new PlaylistEntity();
                playlist.setUserOwnerId(userId);
                playlist.setName(playlistName);
                playlist.setType("id".equals(request.type) ? "id" : "M3U");
                playlist.setServerUrl("id".equals(request.type) ? request.serverUrl : request.url);
                playlist.setUsername(request.username);
                playlist.setPassword(request.password);
                playlist.setActive(true);
                playlist.setAddedDate(new Date());
                playlistId = database.getPlaylistDao().insertPlaylist(playlist);
            }
            // Saved only once playlistId is known, so the session points at the playlist being
            // filled.
            session.saveSession(userId, playlistId);
            // Shared by all three loops and keyed by type plus name, so a LIVE group and a VOD
            // group with the same name stay separate.
            HashMap<String, GroupEntity> groups = new HashMap<>();
            for (ChaineTVEntity channel : channels) {
                GroupEntity group = group(channel.groupe, "LIVE", groups);
                channel.playlistId = playlistId;
                channel.groupId = group.id;
                channel.categoryId = group.categoryId;
            }
            for (FilmEntity film : films) {
                // Films without a group fall into "Films" and series into "Séries"; channels
                // without one get the default group name inside group().
                GroupEntity group = group(film.groupe != null ? film.groupe : "Films", "VOD", groups);
                film.playlistId = playlistId;
                film.groupId = group.id;
                film.categoryId = group.categoryId;
            }
            for (SerieEntity serie : series) {
                GroupEntity group = group(serie.group != null ? serie.group : "Séries", "SERIE", groups);
                serie.playlistId = playlistId;
                serie.groupId = group.id;
                serie.categoryId = group.categoryId;
            }
            // Items are inserted only after each has its playlist and group set; the group rows
            // already exist, because group() inserts each one on first use.
            database.getChaineTVDao().insertAll(channels);
            database.getFilmDao().insertAll(films);
            database.getSerieDao().insertAll(series);
            // Episodes only get the playlist id here; no group is assigned to them.
            ArrayList<EpisodeEntity> episodes = new ArrayList<>((List) ((ParsedList) parsed.e).items);
            for (EpisodeEntity episode : episodes) {
                episode.playlistId = playlistId;
            }
            database.getEpisodeDao().insertAll(episodes);
            channelCount = channels.size();
            filmCount = films.size();
            seriesCount = series.size();
            // Always true at this point, since the empty case returned earlier. An exception
            // anywhere in the import is logged and gives false.
            return channelCount + filmCount + seriesCount > 0;
        } catch (Exception e) {
            Log.e("M3ULoadingActivity", "Playlist load failed", e);
            return false;
        }
    }

    /** One group per name and type, numbered in the order met, as the onboarding's import makes them. */
    public GroupEntity group(String name, String type, HashMap<String, GroupEntity> groups) {
        String groupName = name != null ? name : context.getString(R.string.default_group_name);
        GroupEntity group = groups.get(type + groupName);
        if (group == null) {
            group = new GroupEntity();
            group.playlistId = playlistId;
            // The category id comes from the name: "Sport News" gives "m3u_sport_news". Only
            // spaces are replaced, and lowercasing uses the default locale.
            group.categoryId = "m3u_" + groupName.toLowerCase().replace(" ", "_");
            group.originalName = groupName;
            group.customName = groupName;
            // The order is the number of groups created so far in this import, across all types:
            // the first group gets 0, the next 1, and so on.
            group.order = groups.size();
            group.isVisible = true;
            group.addedOn = new Date();
            group.type = type;
            group.userId = userId;
            // The database id is stored back so channels, films and series can reference the
            // group.
            group.id = database.getGroupDao().insertGroup(group);
            groups.put(type + groupName, group);
        }
        return group;
    }

    @Override
    public void onProgressUpdate(String... messages) {
        if (loadingMessage != null) {
            loadingMessage.setText(messages[0]);
        }
    }

    @Override
    public void onPostExecute(Boolean loaded) {
        // Checked first, so an Xtream refusal shows the credentials error (ViewActionTask kind 2)
        // rather than the generic failure.
        if (authError) {
            activity.hideLoadingModal();
            new ViewActionTask(this, context.getString(R.string.error_echec_authentification_id_edit), 2).run();
            return;
        }
        if (isStopped() || !loaded) {
            activity.hideLoadingModal();
            // A stop shows the playlist error; a finished import with no content shows the
            // no-content message.
            activity.showError(context.getString(isStopped() ? R.string.toast_erreur_playlist : R.string.text_aucun_contenu_disponible));
            return;
        }
        // The playlist is re-read on the executor, off the main thread; PlaylistLoadTask kind 1
        // then continues on the UI thread with keepNavigation false.
        executor.execute(() -> {
            PlaylistEntity playlist = database.getPlaylistDao().getPlaylistById(playlistId);
            activity.runOnUiThread(new PlaylistLoadTask(this, playlist, Boolean.FALSE, false, 1));
        });
    }

    @Override
    public void onCancelled() {
        activity.hideLoadingModal();
    }

    /** The named playlist is saved; a first profile is then named (PlaylistLoadTask kind 0), else the load ends. */
    public void onPlaylistReady(PlaylistEntity playlist, Boolean keepNavigation, boolean isUpdate, boolean hideProgram) {
        // The update is queued on the executor and not awaited; the routing below does not wait
        // for it.
        executor.execute(() -> database.getPlaylistDao().updatePlaylist(playlist));
        // This decision uses the isUpdate parameter, not the field, together with firstSetup from
        // doInBackground.
        if (firstSetup && !isUpdate) {
            new PlaylistLoadTask(this, playlist, keepNavigation, hideProgram, 0).run();
        } else {
            complete(keepNavigation, isUpdate, playlist, playlist.getPlaylistId(), hideProgram);
        }
    }

    /** The end of the load: without a playlist it failed; with one, the screen routes by its content. */
    public void complete(Boolean keepNavigation, boolean isUpdate, PlaylistEntity playlist, long playlistId, boolean hideProgram) {
        activity.hideLoadingModal();
        if (playlist == null) {
            activity.showError(context.getString(R.string.toast_erreur_playlist));
            return;
        }
        // Routing is chosen from the channel, film and series counts recorded in doInBackground.
        new PlaylistNavigationTask(activity, channelCount, filmCount, seriesCount, 0).run();
    }
}
