/*
 * Handles the completion of a playlist's authenticate call by turning the result into expiration
 * text for that playlist. accept receives either a JSON result or a throwable. On success it reads
 * user_info.exp_date, formats it, caches the text in the view model's contentCache under the
 * playlist id and passes it, with the item's selection flag, to updateCachedPlaylist. Errors fall
 * back to earlier cached text or to the item's not-available text. Whatever the outcome, the
 * client's requests are cancelled and the playlist id is removed from pendingKeys.
 */
package viewmodel;

import android.util.Log;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.PlaylistManagementViewModel;

import api.XtreamClient;
import datetime.DateFormatter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class PlaylistAuthCallback implements BiConsumer {
    public final PlaylistManagementViewModel viewModel;
    public final PlaylistItem item;
    public final PlaylistEntity playlist;
    public final XtreamClient client;

    public PlaylistAuthCallback(PlaylistManagementViewModel playlistManagementViewModel, PlaylistItem playlistItem, PlaylistEntity playlistEntity, XtreamClient xtreamClient) {
        this.viewModel = playlistManagementViewModel;
        this.item = playlistItem;
        this.playlist = playlistEntity;
        this.client = xtreamClient;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        JSONObject jSONObject = (JSONObject) obj;
        Throwable th = (Throwable) obj2;
        PlaylistManagementViewModel model = this.viewModel;
        boolean z = this.item.isSelected;
        ConcurrentHashMap expirationCache = model.contentCache;
        XtreamClient xtreamClient = this.client;
        String str = this.item.notAvailableText;
        Set pendingRequests = model.pendingKeys;
        PlaylistEntity playlistEntity = this.playlist;
        try {
            // On a call failure, an earlier cached date is preferred over the not-available text,
            // so one failed call keeps the last known expiration on screen.
            if (th != null) {
                Log.e("PlaylistMgmtVM", "Erreur appel API (authenticate) pour playlist ID: " + playlistEntity.getPlaylistId(), th);
                String cached = (String) expirationCache.get(playlistEntity.getPlaylistId());
                model.updateCachedPlaylist(cached == null ? str : cached, z, playlistEntity.getPlaylistId());
            } else if (jSONObject != null && jSONObject.has("user_info")) {
                JSONObject userInfo = jSONObject.optJSONObject("user_info");
                // An exp_date that is absent or JSON null shows the not-available text.
                if (userInfo != null && userInfo.has("exp_date") && !userInfo.isNull("exp_date")) {
                    long optLong = userInfo.optLong("exp_date", 0L);
                    // Zero or a negative value means no date is shown; optLong also returns the
                    // fallback 0 when the value can't be read as a number.
                    if (optLong > 0) {
                        // exp_date is in seconds and the formatter is given milliseconds, so 86400
                        // becomes 86400000.
                        String formatted = DateFormatter.formatDate(optLong * 1000);
                        expirationCache.put(playlistEntity.getPlaylistId(), formatted);
                        model.updateCachedPlaylist(formatted, z, playlistEntity.getPlaylistId());
                    } else {
                        model.updateCachedPlaylist(str, z, playlistEntity.getPlaylistId());
                    }
                } else {
                    model.updateCachedPlaylist(str, z, playlistEntity.getPlaylistId());
                }
            } else {
                model.updateCachedPlaylist(str, z, playlistEntity.getPlaylistId());
            }
        } catch (Exception e) {
            String cached = (String) expirationCache.get(playlistEntity.getPlaylistId());
            model.updateCachedPlaylist(cached != null ? cached : str, z, playlistEntity.getPlaylistId());
        } finally {
            xtreamClient.cancelRequests();
            pendingRequests.remove(playlistEntity.getPlaylistId());
        }
    }
}
