/*
 * Handles clicks on a film or series item for FilmsActivity, which it reaches by casting the
 * holder's actionListener. Kind 0 checks the session ids. For a film it builds a
 * VideoPlayerActivity intent, taking the server address and login from the activity's intent and
 * from stored preferences. For a series it starts series playback. Each of these runs on a fresh
 * single-thread executor. Kind 1 passes the item to showDescription, and other kinds pass it to
 * showActions. Every branch calls dismissActions, even when there is no listener.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import app.data.SessionManager2;
import app.iptv.util.ObjectHolder;
import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Click listener for a film or series item:
 *   kind 0: plays the film or opens the series
 *   kind 1: shows the item's description
 *   other kinds: shows the item's actions
 * The holder's actions are dismissed after each click.
 */
public final class FilmClickListener implements View.OnClickListener {

    public final int kind;
    public final FilmItemHolder holder;
    public final Object item;

    public FilmClickListener(FilmItemHolder holder, Object item, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                FilmItemHolder holder = this.holder;
                // A null actionListener skips all work, but the actions are still dismissed below.
                if (holder.actionListener != null) {
                    FilmsActivity filmsActivity = (FilmsActivity) holder.actionListener;
                    long userId = SessionManager2.getInstance(filmsActivity).getUserId();
                    long playlistId = SessionManager2.getInstance(filmsActivity).getPlaylistId();

                    // -1 is the value checked for a missing user or playlist id. If either is
                    // missing, playback stops with a short toast.
                    if (userId == -1 || playlistId == -1) {
                        Toast.makeText(filmsActivity, filmsActivity.getString(R.string.text_erreur_session_utilisateur), Toast.LENGTH_SHORT).show();
                    } else if (item instanceof FilmEntity) {
                        FilmEntity film = (FilmEntity) item;
                        Intent videoIntent = new Intent(filmsActivity, VideoPlayerActivity.class);
                        videoIntent.putExtra("filmId", film.id);
                        videoIntent.putExtra("filmName", film.name);
                        videoIntent.putExtra("videoUrl", film.videoUrl);
                        videoIntent.putExtra("posterUrl", film.posterUrl);
                        videoIntent.putExtra("backdropUrl", film.backdropUrl);
                        videoIntent.putExtra("userId", userId);
                        videoIntent.putExtra("playlistId", playlistId);
                        // Values from the intent that opened FilmsActivity are copied first, each
                        // one only when it is non-null.
                        Intent filmsIntent = filmsActivity.getIntent();
                        if (filmsIntent != null) {
                            String serverUrl = filmsIntent.getStringExtra("serverUrl");
                            String username = filmsIntent.getStringExtra("username");
                            String password = filmsIntent.getStringExtra("password");
                            if (serverUrl != null) videoIntent.putExtra("serverUrl", serverUrl);
                            if (username != null) videoIntent.putExtra("username", username);
                            if (password != null) videoIntent.putExtra("password", password);
                        }
                        // If any of the three extras is still missing, all three are read from the
                        // stored preferences. Each non-empty stored value then replaces its extra,
                        // even one already taken from the intent.
                        if (videoIntent.getStringExtra("serverUrl") == null ||
                            videoIntent.getStringExtra("username") == null ||
                            videoIntent.getStringExtra("password") == null) {
                            ObjectHolder prefs = ObjectHolder.getInstance(filmsActivity);
                            String serverUrl = ((SharedPreferences) prefs.primary).getString("serverUrl", "");
                            String username = ((SharedPreferences) prefs.primary).getString("username", "");
                            String password = ((SharedPreferences) prefs.primary).getString("password", "");
                            if (serverUrl != null && !serverUrl.isEmpty()) videoIntent.putExtra("serverUrl", serverUrl);
                            if (username != null && !username.isEmpty()) videoIntent.putExtra("username", username);
                            if (password != null && !password.isEmpty()) videoIntent.putExtra("password", password);
                        }
                        Executor recordExecutor = Executors.newSingleThreadExecutor();
                        // PlayFilmTask receives the prepared intent, the session ids and the
                        // executor it is running on.
                        recordExecutor.execute(new PlayFilmTask(filmsActivity, userId, playlistId, film, videoIntent, recordExecutor, 0));
                    } else if (item instanceof SerieEntity) {
                        SerieEntity serie = (SerieEntity) item;
                        ExecutorService serieExecutor = Executors.newSingleThreadExecutor();
                        // A series uses the same session ids but no intent, and PlaySerieTask
                        // likewise receives its own executor.
                        serieExecutor.execute(new PlaySerieTask(filmsActivity, userId, playlistId, serie, serieExecutor));
                    }
                }
                holder.dismissActions();
                return;
            }
            case 1: {
                FilmItemHolder holder = this.holder;
                if (holder.actionListener != null) {
                    ((FilmsActivity) holder.actionListener).showDescription(item);
                }
                holder.dismissActions();
                return;
            }
            default: {
                FilmItemHolder holder = this.holder;
                if (holder.actionListener != null) {
                    ((FilmsActivity) holder.actionListener).showActions(item);
                }
                holder.dismissActions();
                return;
            }
        }
    }
}
