package app.playlistsync;

import android.content.Context;

import androidx.emoji2.text.t_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.UserDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.SessionManager2;

/**
 * The cloud playlist sync coordinator (the Context role of the merged leanback.widget.c0_2): the
 * session, the remote repository, the playlist and user DAOs, and a single-thread executor that
 * runs its steps one at a time, in submission order. Only the application context is kept.
 */
public final class CloudPlaylistSync {
    public final SessionManager2 session;
    public final t_2 remoteRepo;
    public final PlaylistDao playlistDao;
    public final UserDao userDao;
    public final ExecutorService executor;

    public CloudPlaylistSync(Context context) {
        executor = Executors.newSingleThreadExecutor();
        Context ctx = context.getApplicationContext();
        session = SessionManager2.getInstance(ctx);
        remoteRepo = new t_2(ctx);
        AppDatabase database = AppDatabase.getInstance(ctx);
        playlistDao = database.getPlaylistDao();
        userDao = database.getUserDao();
    }
}
