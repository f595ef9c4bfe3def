package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.myapp.wave.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.data.SessionManager2;

/**
 * The loading screen that the onboarding's Skip opens: it looks up the session's active playlist
 * and goes on to the films (when the playlist has films) or the live guide; with no active
 * playlist it says so and closes.
 */
public class M3ULoadingActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_STATE = 0;
    public static final int REQUEST_CODE = 1001;

    public AppDatabase database;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Set by the stop button; the running load reads it. */
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m3u_loading_screen);
        database = AppDatabase.getInstance(this);
        continueLoading();
    }

    /** Looks up the active playlist off the main thread, then routes on the main thread. */
    public final void continueLoading() {
        SessionManager2 session = SessionManager2.getInstance(this);
        long userId = session.getUserId();
        long playlistId = session.getPlaylistId();
        executor.execute(() -> {
            PlaylistEntity playlist = database.getPlaylistDao().getPlaylistById(playlistId);
            int films = playlist == null ? 0 : database.getFilmDao().countByUserAndPlaylist(userId, playlistId);
            runOnUiThread(() -> onActivePlaylist(playlist, films));
        });
    }

    public final void onActivePlaylist(PlaylistEntity playlist, int films) {
        if (isFinishing()) {
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, getString(R.string.toast_erreur_playlist_active_introuvable), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (films > 0) {
            startActivity(new Intent(this, FilmsActivity.class));
        } else {
            Intent intent = new Intent(this, MainActivity2.class);
            intent.putExtra("navigateTo", "epg");
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
