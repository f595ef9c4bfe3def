/*
 * Seeds the data each films-screen test starts from: a user, a playlist it owns, an Action VOD
 * group with films 1 to 45, and a Drama SERIE group with series 7. It then saves that user and
 * playlist as the session, so activities open on them. waitFor lets main-thread and background
 * work finish before a test asserts. text and row read views from the screens.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import org.junit.Before;

import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.data.SessionManager2;

/** A seeded profile and playlist (films, a series) for the films screens' tests. */
public abstract class FilmsTestSupport extends DbTestSupport {
    /**
     * Filled by seed before each test; subclasses use these ids to add rows of their own.
     */
    protected AppDatabase db;
    protected long user;
    protected long playlist;
    protected long actionGroup;
    protected long dramaSeries;

    @Before
    public void seed() throws Exception {
        db = AppDatabase.getInstance(context());
        user = off(() -> {
            UserEntity u = new UserEntity();
            u.name = "Alice";
            u.createdAt = new Date();
            return db.getUserDao().insertUser(u);
        });
        playlist = off(() -> {
            PlaylistEntity p = new PlaylistEntity();
            p.userOwnerId = user;
            p.name = "Stand-in";
            p.type = "id";
            p.addedDate = new Date();
            return db.getPlaylistDao().insertPlaylist(p);
        });
        // The groups' external ids "1" and "2" keep the two findOrCreateGroup calls from matching
        // each other.
        actionGroup = off(() -> db.getGroupDao().findOrCreateGroup(playlist, "1", "Action", "VOD", user).id);
        dramaSeries = off(() -> db.getGroupDao().findOrCreateGroup(playlist, "2", "Drama", "SERIE", user).id);
        offRun(() -> {
            ArrayList<FilmEntity> films = new ArrayList<>();
            for (int i = 1; i <= 45; i++) {
                FilmEntity f = new FilmEntity();
                f.id = i;
                f.userId = user;
                f.playlistId = playlist;
                f.groupId = actionGroup;
                // Zero-padded two-digit names, so film 3 is "Film 03", as the tests expect.
                f.nom = String.format("Film %02d", i);
                f.urlStream = "http://127.0.0.1/movie/u/p/" + i + ".mp4";
                f.description = "About film " + i;
                f.genres = "Action";
                f.extension = "mp4";
                films.add(f);
            }
            db.getFilmDao().insertAll(films);
            SerieEntity s = new SerieEntity();
            s.seriesId = 7;
            s.userId = user;
            s.playlistId = playlist;
            s.groupId = dramaSeries;
            s.title = "The Series";
            db.getSerieDao().insertSerie(s);
        });
        // The session is saved last, once the rows it points at exist.
        SessionManager2.getInstance(context()).saveSession(user, playlist);
    }

    /** The stand-in's account on the playlist, as an Xtream import leaves it. */
    protected void giveAccount(String server) throws Exception {
        // Reads the whole playlist row, sets the three account fields and writes it back, so its
        // other columns are kept.
        offRun(() -> {
            PlaylistEntity p = db.getPlaylistDao().getPlaylistById(playlist);
            p.serverUrl = server;
            p.username = "demo";
            p.password = "demo";
            db.getPlaylistDao().updatePlaylist(p);
        });
    }

    /**
     * Up to 300 rounds. Each advances the main looper 10 ms and checks, then sleeps 10 ms so
     * worker threads can run. This gives about 3 s of real time before the AssertionError.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static View row(RecyclerView list, int position) throws InterruptedException {
        // An exact 1000 × 4000 measure and layout make the list bind holders; a position that does
        // not fit in that area has no holder and fails the assertNotNull.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

}
