/*
 * Shows one film's details and starts the player either from the beginning or from a saved
 * position. onCreate takes the user and playlist ids from the intent, falling back to the session.
 * It loads a progress-and-favourite pair off the main thread, then the film row, and hands both to
 * showFilm on the UI thread. showFilm keeps the film, title and stream URL that play() sends
 * later. When plot, genres, director, cast or release date is blank, it asks the intent's Xtream
 * account for get_vod_info and redraws. Once a film is loaded, onResume reads the stored row
 * again.
 */
package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.bumptech.glide.Glide;
import com.myapp.wave.R;

import java.util.concurrent.CompletableFuture;

import org.json.JSONException;

import api.XtreamClient;
import app.data.SessionManager2;
import app.ui.BackgroundLoader;
import app.ui.FavoriteConsumer;
import app.ui.FilmDetailsTask;
import app.ui.FilmProgressSaveTask;
import app.ui.UiActionRunnable;
import app.update.DispatchFunction;

/**
 * Details of a film: its information, favourite toggle, play from the start or resume from the
 * saved position (long press on Play: the player chooser). Runs through FilmDetailsTask,
 * FilmProgressSaveTask, BackgroundLoader (0), UiActionRunnable (10-12) and DispatchFunction (3).
 */
public class FilmDetailsActivity extends BaseActivity {
    public AppDatabase database;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These are placeholders until onCreate replaces them with the intent extras or the session's
     * ids. Both film lookups on this screen are scoped by userId and playlistId.
     */
    public long userId = -1;
    public long profileId = -1;
    public long playlistId = -1;
    public boolean isFavorite;
    public FilmEntity film;
    public String title;
    public String videoUrl;
    /**
     * This is where Resume starts. A value of 0 hides the Resume button and makes play() send
     * should_resume false.
     */
    public long resumePosition;
    public TextView dateView;
    private Button playButton;
    private Button resumeButton;
    private Button favoriteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film_details);
        database = AppDatabase.getInstance(getApplicationContext());
        userId = getIntent().getLongExtra("userId", SessionManager2.getInstance(this).getUserId());
        profileId = userId;
        playlistId = getIntent().getLongExtra("playlistId", SessionManager2.getInstance(this).getPlaylistId());
        dateView = findViewById(R.id.film_details_date);
        View[] views = new View[3];
        // The run receives the empty array. views[0] and views[2] are read back as the Play and
        // Favourite buttons, so the run must have set them before returning.
        new UiActionRunnable(this, views, 10).run();
        playButton = (Button) views[0];
        resumeButton = findViewById(R.id.film_details_resume);
        favoriteButton = (Button) views[2];
        playButton.setOnClickListener(v -> play(0));
        resumeButton.setOnClickListener(v -> play(resumePosition));
        favoriteButton.setOnClickListener(v -> {
            // Clicks are ignored until a film is loaded. After that, FilmDetailsTask gets the film
            // id with code 1 on the shared background pool of FilmsActivity.
            if (film != null) FilmsActivity.runInBackground(new FilmDetailsTask(this, film.id, 1));
        });
        // A missing extra gives -1. If no row matches, loaded is null, and showFilm shows the
        // not-found toast and closes the screen.
        final int filmId = getIntent().getIntExtra("filmId", -1);
        // The favourite flag and saved progress, then the film; a failure shows the loading error.
        CompletableFuture.supplyAsync(new BackgroundLoader(this, filmId, 0)).thenAcceptAsync(state -> {
            // thenAcceptAsync without an executor runs on the common ForkJoin pool, so this
            // database read stays off the main thread.
            FilmEntity loaded = database.getFilmDao().findOneInRange(filmId, userId, playlistId);
            runOnUiThread(() -> showFilm(loaded, (Pair<FilmProgressEntity, Boolean>) state));
        }).exceptionally(new DispatchFunction(this, 3));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the player: the saved position, and the information the player stored, are read again.
        if (film == null) return;
        FilmsActivity.runInBackground(new FilmDetailsTask(this, film.id, 2));
        final int filmId = film.id;
        FilmsActivity.runInBackground(() -> {
            FilmEntity stored = database.getFilmDao().findOneInRange(filmId, userId, playlistId);
            // If the row is gone, the current display is left as it is.
            if (stored != null) runOnUiThread(() -> showInfo(stored));
        });
    }

    private void showFilm(FilmEntity loaded, Pair<FilmProgressEntity, Boolean> state) {
        // An unknown film ends the screen before any field is set, so film stays null and play()
        // does nothing.
        if (loaded == null) {
            Toast.makeText(this, R.string.toast_erreur_film_non_trouv, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        film = loaded;
        title = loaded.nom;
        videoUrl = loaded.urlStream;
        isFavorite = state.second;
        showInfo(loaded);
        updateFavoriteButton();
        new FilmProgressSaveTask(this, state.first, 0).run();
        // Any single blank field triggers the fetch. Whitespace counts as blank, so genres of "  "
        // trigger it even when every other field is filled.
        if (isEmpty(loaded.description) || isEmpty(loaded.genres) || isEmpty(loaded.realisateur) || isEmpty(loaded.acteurs) || isEmpty(loaded.dateSortie)) fetchInfo(loaded);
    }

    /** The film's title, plot, genre, duration, rating, director, cast, date and poster. */
    public void showInfo(FilmEntity loaded) {
        // showInfo is also reached from background callbacks through runOnUiThread, which can
        // arrive after the activity is destroyed. In that case nothing is drawn.
        if (isDestroyed()) return;
        ((TextView) findViewById(R.id.tvFilmName)).setText(loaded.nom);
        ((TextView) findViewById(R.id.film_details_description)).setText(loaded.description);
        ((TextView) findViewById(R.id.film_details_info)).setText(join(loaded.genres, loaded.duree, loaded.note, loaded.realisateur, loaded.acteurs));
        // Without a date this step is skipped, so dateView keeps whatever it already showed.
        if (loaded.dateSortie != null && !loaded.dateSortie.isEmpty()) new UiActionRunnable(this, loaded.dateSortie, 12).run();
        ImageView poster = findViewById(R.id.film_details_poster);
        // The default image shows while the poster loads and replaces a poster that fails to load.
        Glide.with(poster).load(loaded.logoUrl).placeholder(R.drawable.default_image).error(R.drawable.default_image).into(poster);
    }

    /** Information the database lacks: the provider's get_vod_info, stored as the player stores it. An M3U film (no account) keeps what it has. */
    private void fetchInfo(FilmEntity loaded) {
        String server = getIntent().getStringExtra("serverUrl");
        String user = getIntent().getStringExtra("username");
        String password = getIntent().getStringExtra("password");
        if (server == null || isEmpty(user) || isEmpty(password)) return;
        // thenAccept runs on whichever thread completes the future. The storing step below
        // therefore stays off the main thread, unless the future had already completed when
        // thenAccept was attached.
        new XtreamClient(server, user, password).fetchFilmInfo(loaded.id).thenAccept(response -> {
            try {
                // A response without an info object changes nothing, neither the row nor the
                // screen. Malformed JSON, caught below, drops the update the same way.
                if (response == null || !response.has("info")) return;
                FavoriteConsumer.applyFilmInfo(loaded, response.getJSONObject("info"));
            } catch (JSONException e) {
                return;
            }
            // The entity passed to applyFilmInfo goes, together with the database, to
            // UiActionRunnable with code 17 before the screen is redrawn from it.
            new UiActionRunnable(database, loaded, 17).run();
            runOnUiThread(() -> showInfo(loaded));
        });
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(p.trim());
        }
        return sb.toString();
    }

    public void updateFavoriteButton() {
        favoriteButton.setText(isFavorite ? R.string.text_retirer_des_favoris : R.string.text_ajouter_aux_favoris);
    }

    /** The saved progress (or null): a resume button shows for a started, unfinished film. */
    public void updateProgress(FilmProgressEntity progress) {
        // A watched film counts as not started. For example, progress 125000 on an unwatched film
        // gives 125000 and shows Resume, while the same progress on a watched film gives 0 and
        // hides it.
        resumePosition = progress != null && !progress.isWatched ? progress.progress : 0;
        resumeButton.setVisibility(resumePosition > 0 ? View.VISIBLE : View.GONE);
    }

    /** Starts the player. */
    public void play(long startPosition) {
        if (film == null) return;
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("filmId", film.id);
        intent.putExtra("filmName", title);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("extension", film.extension);
        intent.putExtra("userId", userId);
        intent.putExtra("playlistId", playlistId);
        // Play passes 0, so should_resume is false and start_position is 0. Resume passes the
        // saved position instead.
        intent.putExtra("should_resume", startPosition > 0);
        intent.putExtra("start_position", startPosition);
        // The account, as the details got it: the player builds the Xtream URL and reads get_vod_info with it.
        for (String key : new String[]{"serverUrl", "username", "password"}) intent.putExtra(key, getIntent().getStringExtra(key));
        startActivity(intent);
    }
}
