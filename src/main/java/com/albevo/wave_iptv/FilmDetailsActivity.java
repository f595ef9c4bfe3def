package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.bumptech.glide.Glide;
import com.myapp.wave.R;

import app.data.SessionManager2;
import app.ui.FilmDetailsTask;

/**
 * Details of a film: its information, favourite toggle, play from the start or resume from the
 * saved position. Written from the calls of FilmDetailsTask, FilmProgressSaveTask,
 * LongClickHandler (1) and BackgroundLoader (0).
 */
public class FilmDetailsActivity extends BaseActivity {
    public AppDatabase database;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long userId = -1;
    public long profileId = -1;
    public long playlistId = -1;
    public boolean isFavorite;
    public FilmEntity film;
    public String title;
    public String videoUrl;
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
        playButton = findViewById(R.id.btnWatchMovie);
        resumeButton = findViewById(R.id.film_details_resume);
        favoriteButton = findViewById(R.id.btnFavorite);
        playButton.setOnClickListener(v -> play(0));
        resumeButton.setOnClickListener(v -> play(resumePosition));
        favoriteButton.setOnClickListener(v -> {
            if (film != null) FilmsActivity.runInBackground(new FilmDetailsTask(this, film.id, 1));
        });
        final int filmId = getIntent().getIntExtra("filmId", -1);
        FilmsActivity.runInBackground(() -> {
            FilmEntity loaded = database.getFilmDao().findOneInRange(filmId, userId, playlistId);
            boolean favorite = loaded != null && database.getMovieFavoriteDao().isFavoriteMovie(filmId, userId, playlistId);
            runOnUiThread(() -> showFilm(loaded, favorite));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the player: the saved position is read again.
        if (film != null) FilmsActivity.runInBackground(new FilmDetailsTask(this, film.id, 2));
    }

    private void showFilm(FilmEntity loaded, boolean favorite) {
        if (loaded == null) {
            Toast.makeText(this, R.string.toast_erreur_film_non_trouv, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        film = loaded;
        title = loaded.nom;
        videoUrl = loaded.urlStream;
        isFavorite = favorite;
        ((TextView) findViewById(R.id.tvFilmName)).setText(loaded.nom);
        ((TextView) findViewById(R.id.film_details_description)).setText(loaded.description);
        ((TextView) findViewById(R.id.film_details_info)).setText(join(loaded.genres, loaded.duree, loaded.note, loaded.realisateur, loaded.acteurs));
        if (loaded.dateSortie != null && !loaded.dateSortie.isEmpty()) {
            dateView.setText(loaded.dateSortie);
            dateView.setVisibility(View.VISIBLE);
        }
        ImageView poster = findViewById(R.id.film_details_poster);
        Glide.with(poster).load(loaded.logoUrl).placeholder(R.drawable.default_image).error(R.drawable.default_image).into(poster);
        updateFavoriteButton();
        FilmsActivity.runInBackground(new FilmDetailsTask(this, film.id, 0));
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
        intent.putExtra("should_resume", startPosition > 0);
        intent.putExtra("start_position", startPosition);
        startActivity(intent);
    }
}
