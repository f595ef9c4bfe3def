package ui;

import android.content.Context;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.concurrent.Callable;

/**
 * Loads one playlist row by id on a background executor; the live player reads the account's
 * server, user name and password from it for catch-up URLs. Null when the database or the row is
 * missing.
 */
public final class PlaylistLoadTask implements Callable<PlaylistEntity> {
    public final Context context;
    public final long playlistId;
    public final int kind;

    public PlaylistLoadTask(Context context, long playlistId, int kind) {
        this.context = context;
        this.playlistId = playlistId;
        this.kind = kind;
    }

    @Override
    public PlaylistEntity call() {
        AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());
        if (db == null) {
            return null;
        }
        return db.getPlaylistDao().getPlaylistById(playlistId);
    }
}
