package androidx.media3.exoplayer.analytics;

import android.util.Log;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import app.playlistsync.CloudPlaylistSync;

/**
 * The app's task steps under the name its callers use (not part of Media3), picked by kind. 28
 * ends a cloud import on the coordinator's executor: the imported user becomes the session's, with
 * the playlist the merge left active as the session's playlist.
 */
public final class a_2 implements SuccessContinuation {
    public final Object target;
    public final Object argument;
    public final int kind;

    public a_2(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public Task then(Object result) {
        CloudPlaylistSync coordinator = (CloudPlaylistSync) target;
        long userId = (Long) argument;
        return Tasks.call(coordinator.executor, () -> {
            // A failure here is only logged: the import itself is already in the database.
            try {
                coordinator.session.saveActiveUserId(userId);
                PlaylistEntity entity = coordinator.playlistDao.findPlaylist(userId);
                if (entity != null) {
                    coordinator.session.saveSession(userId, entity.getPlaylistId());
                }
                Log.d("CloudPlaylistSyncCoord", "importToCurrentUser() applied payload and updated active playlist");
            } catch (Exception e) {
                Log.w("CloudPlaylistSyncCoord", "Unable to set the active playlist after import", e);
            }
            return null;
        });
    }
}
