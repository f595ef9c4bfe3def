/*
 * Consumer that hands a lookup result to an activity's UI thread, with mode picking how to read
 * it. Mode 0 takes a List for GlobalSearchActivity; any other mode takes a PlaylistEntity for
 * M3ULoadingActivity. In the playlist mode it turns the entity into a PlaylistInfo and builds a
 * get.php URL for type "id". It takes a separate error path when no entity was found.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.List;
import java.util.function.Consumer;

public final class PlaylistResultConsumer implements Consumer {
    public final int mode;
    /**
     * Cast to GlobalSearchActivity or M3ULoadingActivity according to mode, so the activity passed
     * in must match the mode.
     */
    public final BaseActivity activity;
    public final long playlistId;

    public PlaylistResultConsumer(BaseActivity baseActivity, long j, int i) {
        this.mode = i;
        this.activity = baseActivity;
        this.playlistId = j;
    }

    @Override
    public final void accept(Object obj) {
        BaseActivity baseActivity = this.activity;
        switch (this.mode) {
            case 0:
                List list = (List) obj;
                int i = GlobalSearchActivity.UNSET_MODE;
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) baseActivity;
                // runOnUiThread posts the work when called off the main thread and runs it at once
                // when already on it.
                globalSearchActivity.runOnUiThread(new androidx.media3.exoplayer.video.k_2(globalSearchActivity, this.playlistId, list, 3));
                return;
            default:
                PlaylistEntity playlistEntity = (PlaylistEntity) obj;
                int i2 = M3ULoadingActivity.DEFAULT_MODE;
                M3ULoadingActivity m3ULoadingActivity = (M3ULoadingActivity) baseActivity;
                if (playlistEntity != null) {
                    String type = playlistEntity.getType();
                    String serverUrl = playlistEntity.getServerUrl();
                    // Values are concatenated as-is; server S, user U and password P give
                    // S/get.php?username=U&password=P&type=m3u_plus&output=ts, while other types
                    // keep the server URL unchanged.
                    if ("id".equals(type)) {
                        serverUrl = playlistEntity.getServerUrl() + "/get.php?username=" + playlistEntity.getUsername() + "&password=" + playlistEntity.getPassword() + "&type=m3u_plus&output=ts";
                    }
                    // Third argument is the URL to load, fourth the raw server URL, so both forms
                    // remain available downstream.
                    PlaylistInfo playlistInfo = new PlaylistInfo(playlistEntity.getName(), playlistEntity.getType(), serverUrl, playlistEntity.getServerUrl(), playlistEntity.getUsername(), playlistEntity.getPassword());
                    m3ULoadingActivity.runOnUiThread(new ViewActionTask(m3ULoadingActivity, playlistInfo, 0));
                } else {
                    // A null entity means the playlist id was not found in the database; the
                    // activity then gets M3ULoadingRunnable mode 2 instead of a PlaylistInfo.
                    Log.e("FadeMove", "Playlist active (ID: " + this.playlistId + ") non trouvée dans la DB!");
                    m3ULoadingActivity.runOnUiThread(new M3ULoadingRunnable(m3ULoadingActivity, 2));
                }
                return;
        }
    }
}
