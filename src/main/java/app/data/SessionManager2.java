package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The active session: which profile (user) and which of its playlists every screen shows. The ids
 * live in preferences so that any thread reads them at once; the database keeps the matching
 * isActive flags, which serve as the backup when the preferences are lost.
 */
public final class SessionManager2 {

    public static final long NO_ID = -1L;
    private static final String PREFS_NAME = "SessionPrefs";
    private static volatile SessionManager2 instance;

    public final SharedPreferences prefs;
    public final AppDatabase database;
    public final MutableLiveData<Long> userLiveData;
    public final MutableLiveData<Long> playlistLiveData;
    /** The active playlist, posted again whenever the session changes or is reloaded. */
    public final MutableLiveData<PlaylistEntity> sessionExpired = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SessionManager2(Context context) {
        Context appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.database = AppDatabase.getInstance(appContext);
        this.userLiveData = new MutableLiveData<>(readId(prefs, "activeUserId"));
        this.playlistLiveData = new MutableLiveData<>(readId(prefs, "activePlaylistId"));
        long storedPlaylistId = getPlaylistId();
        executor.execute(() -> postActivePlaylist(storedPlaylistId));
    }

    public static SessionManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionManager2.class) {
                if (instance == null) {
                    instance = new SessionManager2(context);
                }
            }
        }
        return instance;
    }

    public static long readId(SharedPreferences prefs, String key) {
        return prefs.getLong(key, NO_ID);
    }

    public long getUserId() {
        return readId(prefs, "activeUserId");
    }

    public long getPlaylistId() {
        return readId(prefs, "activePlaylistId");
    }

    public long getActiveUserId() {
        return getUserId();
    }

    public long getActivePlaylistId() {
        return getPlaylistId();
    }

    public long currentUserId() {
        return getUserId();
    }

    public long currentPlaylistId() {
        return getPlaylistId();
    }

    public long getCurrentUserId() {
        return getUserId();
    }

    public long getCurrentPlaylistId() {
        return getPlaylistId();
    }

    /** The profile is the user of the session. */
    public long getProfileId() {
        return getUserId();
    }

    /** Both ids are known; whether they still exist is checked by {@link #validateSession()}. */
    public boolean hasValidSession() {
        return getUserId() != NO_ID && getPlaylistId() != NO_ID;
    }

    public void saveActiveUserId(long userId) {
        prefs.edit().putLong("activeUserId", userId).apply();
        userLiveData.postValue(userId);
    }

    public void saveActivePlaylistId(long playlistId) {
        prefs.edit().putLong("activePlaylistId", playlistId).apply();
        playlistLiveData.postValue(playlistId);
    }

    /** Switches the ids alone (the database flags stay), as a background update does for a while. */
    public void setUserId(long userId) {
        saveActiveUserId(userId);
    }

    public void setPlaylistId(long playlistId) {
        saveActivePlaylistId(playlistId);
        executor.execute(() -> postActivePlaylist(playlistId));
    }

    /** Stores a new session; the database flags follow in the background. */
    public void saveSession(long userId, long playlistId) {
        saveActiveUserId(userId);
        saveActivePlaylistId(playlistId);
        executor.execute(() -> {
            if (userId != NO_ID) {
                database.getUserDao().setActiveUser(userId);
                if (playlistId != NO_ID) {
                    database.getPlaylistDao().setActivePlaylist(userId, playlistId);
                }
            }
            postActivePlaylist(playlistId);
        });
    }

    public void setActiveUserId(long userId) {
        saveActiveUserId(userId);
        executor.execute(() -> {
            if (userId != NO_ID) {
                database.getUserDao().setActiveUser(userId);
                selectDefaultPlaylist(userId);
            } else {
                saveActivePlaylistId(NO_ID);
            }
        });
    }

    public void setActivePlaylistId(long playlistId) {
        executor.execute(() -> applyActivePlaylist(playlistId));
    }

    /** Activates a playlist of the current user; another user's playlist is refused. */
    public void applyActivePlaylist(long playlistId) {
        long userId = getUserId();
        if (userId == NO_ID) {
            saveActivePlaylistId(NO_ID);
            return;
        }
        database.getUserDao().setActiveUser(userId);
        PlaylistEntity playlist = playlistId != NO_ID ? database.getPlaylistDao().getPlaylistById(playlistId) : null;
        if (playlist != null && playlist.userOwnerId != userId) {
            Log.e("SessionManager", "Playlist " + playlistId + " belongs to user " + playlist.userOwnerId + ", not to " + userId);
            return;
        }
        if (playlist != null) {
            database.getPlaylistDao().setActivePlaylist(userId, playlistId);
            saveActivePlaylistId(playlistId);
            postActivePlaylist(playlistId);
        } else {
            selectDefaultPlaylist(userId);
        }
    }

    /** Picks the user's active playlist, else its first one, else none. Runs off the main thread. */
    public long selectDefaultPlaylist(long userId) {
        PlaylistEntity playlist = database.getPlaylistDao().findPlaylist(userId);
        if (playlist == null) {
            ArrayList playlists = database.getPlaylistDao().getPlaylistsByUser(userId);
            if (playlists != null && !playlists.isEmpty()) {
                playlist = (PlaylistEntity) playlists.get(0);
            }
        }
        long playlistId = playlist != null ? playlist.playlistId : NO_ID;
        if (playlist != null) {
            database.getPlaylistDao().setActivePlaylist(userId, playlistId);
        }
        saveActivePlaylistId(playlistId);
        postActivePlaylist(playlistId);
        return playlistId;
    }

    /** Tells the screens that the playlist changed (after an edit of the active one). */
    public void reloadPlaylist(long playlistId) {
        executor.execute(() -> {
            if (playlistId == getPlaylistId()) {
                postActivePlaylist(playlistId);
            }
        });
    }

    private void postActivePlaylist(long playlistId) {
        sessionExpired.postValue(playlistId != NO_ID ? database.getPlaylistDao().getPlaylistById(playlistId) : null);
    }

    public void saveLastGroupId(long playlistId, long groupId) {
        prefs.edit().putLong("lastGroupId_" + playlistId, groupId).apply();
    }

    /**
     * Checks the stored session against the database: the user exists and owns the playlist.
     * Runs off the main thread.
     */
    public boolean validateSession() {
        long userId = getUserId();
        long playlistId = getPlaylistId();
        if (userId == NO_ID || playlistId == NO_ID) {
            return false;
        }
        UserEntity user = database.getUserDao().getUserById(userId);
        PlaylistEntity playlist = database.getPlaylistDao().getPlaylistById(playlistId);
        return user != null && playlist != null && playlist.userOwnerId == userId;
    }

    /**
     * Completes a stored session that lost part of itself: the stored user (else the user the
     * database marks last active) with one of its playlists. With no stored session nothing is
     * restored, so the user chooses a profile. Runs off the main thread.
     */
    public SessionState restoreSession() {
        long storedUser = getUserId();
        boolean hasLocal = storedUser != NO_ID;
        UserEntity user = hasLocal ? database.getUserDao().getUserById(storedUser) : null;
        UserEntity backup = database.getUserDao().getCurrentUser();
        boolean hasBackup = backup != null;
        if (user == null) {
            user = backup;
        }
        if (!hasLocal || user == null) {
            return new SessionState(hasLocal, hasBackup, false, NO_ID, NO_ID);
        }
        long userId = user.userId;
        saveActiveUserId(userId);
        database.getUserDao().setActiveUser(userId);
        long playlistId = selectDefaultPlaylist(userId);
        return new SessionState(hasLocal, hasBackup, playlistId != NO_ID, userId, playlistId);
    }

    /** The profile the profile choice last showed first (-1 when none). */
    public long lastUserId() {
        return readId(prefs, "lastUserId");
    }

    public void setLastUserId(long userId) {
        prefs.edit().putLong("lastUserId", userId).apply();
    }
}
