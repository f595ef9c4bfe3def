/*
 * Supplies playlist data for background work. Mode 0 returns the PlaylistEntity for the id from
 * M3ULoadingActivity's database. Any other mode returns an EPG InputStream for AppIntroActivity,
 * or null. The EPG path prefers the playlist's own epgUrl, unwraps it with
 * NetworkUtils.maybeGunzip, and records on the activity whether that URL was used or failed. With
 * no URL, or after a failed download, it falls back to an XtreamClient. Each branch casts the
 * activity, so the activity type must match the mode.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import api.XtreamClient;
import app.iptv.util.NetworkUtils;

import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Supplier;

public final class EpgStreamSupplier implements Supplier {
    public final int mode;
    public final AppCompatActivity activity;
    public final long playlistId;

    public EpgStreamSupplier(AppCompatActivity appCompatActivity, long playlistId, int mode) {
        this.mode = mode;
        this.activity = appCompatActivity;
        this.playlistId = playlistId;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            // This branch has no try block, so any exception from the DAO propagates to the caller
            // of get.
            case 0: {
                M3ULoadingActivity m3ULoadingActivity = (M3ULoadingActivity) this.activity;
                return m3ULoadingActivity.database.getPlaylistDao().getPlaylistById(this.playlistId);
            }
            default: {
                AppIntroActivity appIntroActivity = (AppIntroActivity) this.activity;
                long id = this.playlistId;
                try {
                    Log.d("AppIntroActivity", "EPG Background - R\u00e9cup\u00e9ration des informations de la playlist depuis la DB");
                    PlaylistEntity playlistEntity = appIntroActivity.database.getPlaylistDao().getPlaylistById(id);
                    if (playlistEntity == null) {
                        Log.w("AppIntroActivity", "Playlist introuvable dans la base de donn\u00e9es pour l'ID: " + id);
                    } else {
                        // An epgUrl made only of whitespace counts as absent, so the code goes
                        // straight to the credential check.
                        if (playlistEntity.getEpgUrl() != null && !playlistEntity.getEpgUrl().trim().isEmpty()) {
                            try {
                                // The flag is set before connecting and is not reset in the catch,
                                // so after a failed download both epgFromUrl and epgUrlFailed are
                                // true.
                                appIntroActivity.epgFromUrl = true;
                                String epgUrl = playlistEntity.getEpgUrl().trim();
                                appIntroActivity.rememberEpgUrl(epgUrl);
                                Log.d("AppIntroActivity", "EPG Background - T\u00e9l\u00e9chargement EPG depuis epgUrl fournie");
                                URLConnection connection = NetworkUtils.openConnection(new URL(epgUrl), 30000, 30000, true);
                                // Nothing here closes the returned stream, so whoever calls get
                                // takes it open.
                                return NetworkUtils.maybeGunzip(connection, connection.getInputStream());
                            }
                            catch (Exception exception) {
                                // A failure does not return here. Control falls through to the
                                // credential check, so an Xtream source can still supply the EPG.
                                Log.w("AppIntroActivity", "EPG Background - epgUrl fournie invalide, fallback sur comportement par d\u00e9faut", exception);
                                appIntroActivity.epgUrlFailed = true;
                            }
                        }
                        // Credentials count only when all three of username, password and
                        // serverUrl are non-empty.
                        boolean hasCredentials = !TextUtils.isEmpty(playlistEntity.username)
                                && !TextUtils.isEmpty(playlistEntity.password)
                                && !TextUtils.isEmpty(playlistEntity.serverUrl);
                        // A playlist of type "id" takes the API path even when its credentials are
                        // empty.
                        if ("id".equals(playlistEntity.type) || hasCredentials) {
                            Log.d("AppIntroActivity", "EPG Background - Cr\u00e9ation de l'API instance");
                            XtreamClient client = new XtreamClient(playlistEntity.serverUrl, playlistEntity.username, playlistEntity.password);
                            Log.d("AppIntroActivity", "EPG Background - R\u00e9cup\u00e9ration du stream EPG via API");
                            // Any exception from creating the client or fetching the stream lands
                            // in the outer catch, which logs it and leads to the null return.
                            return (InputStream) client.getEpgStream().get();
                        }
                    }
                }
                catch (Exception exception) {
                    Log.w("AppIntroActivity", "EPG background processing failed during API call", exception);
                }
                // Reached when the playlist is missing, when neither source applies, or after any
                // failure caught above.
                return null;
            }
        }
    }
}
