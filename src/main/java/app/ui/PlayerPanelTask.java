/*
 * Background job that saves an edited playlist. For an id-type playlist whose server, user or
 * password changed, it first checks the new credentials against the Xtream server. It then copies
 * the form values into the view model's current playlist, writes it through the DAO only if
 * something differs, and reloads the session when that playlist is the active one. Results go back
 * through the view model's LiveData with postValue, so run() can work off the main thread. Each
 * save outcome posts false to isLoading; closeEvent gets true on success and false on an error,
 * but nothing when the credential check fails.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;
import com.myapp.wave.R;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import api.XtreamClient;
import app.data.SessionManager2;

/**
 * Runs one of three jobs chosen by mode; each constructor stores differently typed values in the
 * same shared fields, and run() casts them back for that mode only. Here: mode 1, saving an edited
 * playlist (the live player's modes wait in PlayerPanelTask.2.java).
 */
public final class PlayerPanelTask implements Runnable {
    /**
     * Always 1 here, as the only constructor sets it; run() does nothing for any other value.
     */
    public final int mode;
    /**
     * The Object slots hold the constructor arguments under generic names: owner is the view
     * model, payload the type, textView the server URL, extra the user name, extraView the
     * password, flags the M3U URL, labels the EPG URL and progressOrImage the name.
     */
    public final Object owner;
    public final Object payload;
    public final Object textView;
    public final Object extra;
    public final Object extraView;
    public final Object flags;
    public final Object labels;
    public final Object progressOrImage;

    public PlayerPanelTask(EditPlaylistViewModel viewModel, String type, String serverUrl, String username, String password, String m3uUrl, String epgUrl, String name) {
        this.mode = 1;
        this.owner = viewModel;
        this.payload = type;
        this.textView = serverUrl;
        this.extra = username;
        this.extraView = password;
        this.flags = m3uUrl;
        this.labels = epgUrl;
        this.progressOrImage = name;
    }

    @Override
    public final void run() {
            Object extraView = this.extraView;

            Object progressOrImage = this.progressOrImage;

            Object textView = this.textView;

            Object owner = this.owner;

            Object labels = this.labels;

            Object flags = this.flags;

            Object extra = this.extra;

            Object payload = this.payload;
            switch (mode) {
            case 1: {
                String type = (String) payload;
                String serverUrl = (String) textView;
                String username = (String) extra;
                String password = (String) extraView;
                String m3uUrl = (String) flags;
                String epgUrl = (String) labels;
                String name = (String) progressOrImage;
                EditPlaylistViewModel editPlaylistViewModel = (EditPlaylistViewModel) owner;
                MutableLiveData closeEvent = editPlaylistViewModel.closeEvent;
                SessionManager2 sessionManager = editPlaylistViewModel.sessionManager;
                MutableLiveData saveStatus = editPlaylistViewModel.saveStatus;
                MutableLiveData isLoading = editPlaylistViewModel.isLoading;
                try {
                    // Without a loaded original there is nothing to edit, so this throws into the
                    // catch below, which reports the error.
                    if (editPlaylistViewModel.currentPlaylist == null) {
                        throw new IllegalStateException(editPlaylistViewModel.getApplication().getString(R.string.error_playlist_originale_non_chargee));
                    }
                    // The comparison ignores case, so types such as ID or Id also take the
                    // credential path.
                    boolean idConnexionDetected = "id".equalsIgnoreCase(type);
                    if (idConnexionDetected) {
                        // The server is contacted only if one of the three credentials differs
                        // from the stored playlist; unchanged credentials skip the network.
                        if (!TextUtils.equals(editPlaylistViewModel.currentPlaylist.getServerUrl(), serverUrl) || !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getUsername(), username) || !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getPassword(), password)) {
                            XtreamClient client = new XtreamClient(serverUrl, username, password);
                            CompletableFuture future = client.authenticate();
                            try {
                                // Blocks this thread for up to 15 seconds; a timeout, a failure or
                                // a reply without user_info ends in the inner catch.
                                JSONObject authResult = (JSONObject) future.get(15L, TimeUnit.SECONDS);
                                client.cancelRequests();
                                if (authResult == null || !authResult.has("user_info")) {
                                    throw new Exception(editPlaylistViewModel.getApplication().getString(R.string.error_echec_authentification_id_edit));
                                }
                            } catch (Exception e2) {
                                // Requests are cancelled on both the success and failure paths; a
                                // failed check posts the message and clears loading, but leaves
                                // the playlist unchanged and sends nothing to closeEvent.
                                client.cancelRequests();
                                saveStatus.postValue(String.format(editPlaylistViewModel.getApplication().getString(R.string.error_echec_verification_format), e2.getMessage()));
                                isLoading.postValue(false);
                                return;
                            }
                        }
                    } else if ("M3U_URL".equalsIgnoreCase(type) && TextUtils.equals(editPlaylistViewModel.currentPlaylist.getServerUrl(), m3uUrl)) {
                        TextUtils.equals(editPlaylistViewModel.currentPlaylist.getEpgUrl(), epgUrl);
                    }
                    PlaylistEntity playlist = editPlaylistViewModel.currentPlaylist;
                    // Change detection must run before the setters below, because playlist is the
                    // same object as editPlaylistViewModel.currentPlaylist. A null name throws here and
                    // goes to the error path.
                    boolean changed = !TextUtils.equals(playlist.getName(), name.trim()) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getType(), type) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getServerUrl(), "id".equalsIgnoreCase(type) ? serverUrl : m3uUrl);
                    // Credentials are kept only for the id type; switching an id playlist to
                    // M3U_URL, for example, stores null user name and password.
                    String username2 = "id".equalsIgnoreCase(type) ? username : null;
                    String password2 = "id".equalsIgnoreCase(type) ? password : null;
                    // The EPG URL is kept for type M3U or when it is non-empty; M3U_URL with an
                    // empty EPG field stores null, while M3U stores the empty string.
                    String epgUrl2 = ("M3U".equalsIgnoreCase(type) || !TextUtils.isEmpty(epgUrl)) ? epgUrl : null;
                    // changed2 is true if any of the six stored fields would differ from its new
                    // value.
                    boolean changed2 = changed | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getUsername(), username2) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getPassword(), password2) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getEpgUrl(), epgUrl2);
                    playlist.setName(name.trim());
                    playlist.setType(type);
                    playlist.setServerUrl(idConnexionDetected ? serverUrl : m3uUrl);
                    playlist.setUsername(username2);
                    playlist.setPassword(password2);
                    playlist.setEpgUrl(epgUrl2);
                    if (changed2) {
                        // The setters above have already changed the in-memory object in either
                        // case; only the database write depends on changed2.
                        editPlaylistViewModel.playlistDao.updatePlaylist(playlist);
                    }
                    // The session is told to reload only when the edited playlist is the one it
                    // currently has.
                    if (playlist.getPlaylistId() == sessionManager.getCurrentPlaylistId()) {
                        sessionManager.reloadPlaylist(playlist.getPlaylistId());
                    }
                    isLoading.postValue(false);
                    closeEvent.postValue(true);
                    return;
                } catch (Exception e3) {
                    Log.e("EditPlaylistVM", "Erreur lors de la sauvegarde de la playlist", e3);
                    saveStatus.postValue(String.format(editPlaylistViewModel.getApplication().getString(R.string.error_sauvegarde_format), e3.getMessage()));
                    isLoading.postValue(false);
                    closeEvent.postValue(false);
                    return;
                }
            }            default:
                return;
            }
    }
}
