package app.playlistsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;

import app.data.SessionManager2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Cloud sync between two installs through the sync coordinator: the push of a paired device, the pull of a fresh install. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class CloudPlaylistSyncTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void freshInstall() throws Exception {
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        AppDatabase open = (AppDatabase) db.get(null);
        if (open != null) open.close();
        db.set(null, null);
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        context.deleteDatabase("iptv_database");
        context.getSharedPreferences("SessionPrefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private <T> T off(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** A device with a playlist (active), a favourite film, a favourite channel and a history entry. */
    private long seedSender() throws Exception {
        AppDatabase database = AppDatabase.getInstance(context);
        long[] ids = off(() -> {
            UserEntity user = new UserEntity();
            user.name = "Sender";
            long userId = database.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Home";
            playlist.type = "id";
            playlist.serverUrl = "http://127.0.0.1:8080";
            playlist.username = "alice";
            playlist.password = "secret";
            playlist.userOwnerId = userId;
            playlist.isActive = true;
            long playlistId = database.getPlaylistDao().insertPlaylist(playlist);
            database.getMovieFavoriteDao().saveFavoriteMovie(new MovieFavoriteEntity(userId, playlistId, 42));
            database.getChaineFavoriteDao().saveFavoriteChannel(new ChaineFavoriteEntity(userId, playlistId, 7));
            WatchHistoryEntity watched = new WatchHistoryEntity();
            watched.userId = userId;
            watched.playlistId = playlistId;
            watched.contentType = "MOVIE";
            watched.contentId = "42";
            watched.durationWatched = 600;
            watched.totalDuration = 5400;
            database.getWatchHistoryDao().insertWatchEntry(watched);
            return new long[] {userId, playlistId};
        });
        SessionManager2.getInstance(context).saveSession(ids[0], ids[1]);
        return ids[1];
    }

    private Map<String, Object> call(String name, Map<String, Object> data) throws Exception {
        Task<HttpsCallableResult> task = FirebaseFunctions.getInstance("europe-west1").getHttpsCallable(name).call(data);
        await(name + " answered", task::isComplete);
        return (Map<String, Object>) task.getResult().getData();
    }

    private Object run(Task<?> task) throws InterruptedException {
        Object[] outcome = new Object[1];
        task.addOnCompleteListener(done -> outcome[0] = done.isSuccessful() ? "ok" : done.getException());
        await("the sync ended", () -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void pairedInstallsPushThenPullPlaylistsFavouritesAndHistoryWithThePlaylistActive() throws Exception {
        long sentPlaylist = seedSender();
        HashMap<String, Object> request = new HashMap<>();
        request.put("deviceId", "sender-device");
        Map<String, Object> pairing = call("createSyncPairingCode", request);
        String sessionId = (String) pairing.get("sessionId");

        CloudPlaylistSync sender = new CloudPlaylistSync(context);
        long senderUser = SessionManager2.getInstance(context).getUserId();
        assertEquals("ok", run(Tasks.forResult(senderUser).continueWithTask(new CloudSyncCoordinator(sender, sessionId))));
        AppDatabase senderDb = AppDatabase.getInstance(context);
        assertNotNull("the push mapped the playlist to its remote uuid",
                off(() -> senderDb.getPlaylistSyncMappingDao().getMappingByPlaylistId(sentPlaylist)));
        freshInstall();

        HashMap<String, Object> confirm = new HashMap<>();
        confirm.put("code", pairing.get("code"));
        confirm.put("targetDeviceId", "fresh-device");
        assertEquals(sessionId, call("confirmSyncPairing", confirm).get("sessionId"));
        CloudPlaylistSync receiver = new CloudPlaylistSync(context);
        assertEquals("ok", run(Tasks.forResult(1L).onSuccessTask(new CloudSyncCoordinator(receiver, sessionId))));

        AppDatabase database = AppDatabase.getInstance(context);
        SessionManager2 session = SessionManager2.getInstance(context);
        long userId = session.getUserId();
        long playlistId = session.getPlaylistId();
        assertEquals(1L, userId);
        PlaylistEntity playlist = off(() -> database.getPlaylistDao().getPlaylistById(playlistId));
        assertNotNull("the session's playlist exists", playlist);
        assertEquals("Home", playlist.name);
        assertEquals("secret", playlist.password);
        assertTrue(playlist.isActive);
        assertEquals(new ArrayList<>(Arrays.asList(42)), off(() -> database.getMovieFavoriteDao().getFavoriteMovieIds(userId, playlistId)));
        assertEquals(new ArrayList<>(Arrays.asList(7)), off(() -> database.getChaineFavoriteDao().getFavoriteChannelIds(userId, playlistId)));
        ArrayList history = off(() -> database.getWatchHistoryDao().getWatchHistory(10, userId, playlistId));
        assertEquals(1, history.size());
        assertEquals(600, ((WatchHistoryEntity) history.get(0)).durationWatched);
    }

    @Test
    public void pullBeforeThePairingIsConfirmedFailsAndWritesNothing() throws Exception {
        HashMap<String, Object> request = new HashMap<>();
        request.put("deviceId", "sender-device");
        String sessionId = (String) call("createSyncPairingCode", request).get("sessionId");
        CloudPlaylistSync receiver = new CloudPlaylistSync(context);
        Object outcome = run(Tasks.forResult(1L).onSuccessTask(new CloudSyncCoordinator(receiver, sessionId)));
        assertTrue(String.valueOf(outcome), outcome instanceof Exception);
        assertEquals(0, (int) off(() -> AppDatabase.getInstance(context).getPlaylistDao().countPlaylists()));
    }
}
