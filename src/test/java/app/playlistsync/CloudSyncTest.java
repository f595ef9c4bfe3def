/*
 * Tests cloud sync between two installs in one process. A sender database is seeded, and the
 * sending screen is driven by clicks until it shows a six-character code and its push has mapped
 * the playlist. Local state is then wiped, and the code is confirmed and pulled as a new device
 * would do it. Backend pairing state and sign-in survive the wipe, which clears only the database,
 * the session singleton and session prefs. Database work goes through one worker thread, and
 * main-thread callbacks are delivered by polling waits that idle the Robolectric looper. Further
 * tests cover a signed-out sender, a pull before confirmation, and wrong or expired codes.
 */
package app.playlistsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.t_2;
import androidx.test.core.app.ApplicationProvider;

import app.cloudsync.CloudSyncRepository;
import app.cloudsync.PairingResultContinuation;
import app.data.SessionManager2;
import app.iptv.util.DeviceIdentityProvider;
import app.iptv.util.ObjectHolder;

import c4.EncryptedPrefsLoader;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;
import com.albevo.wave_iptv.sync.CloudSyncHostActivity;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.myapp.wave.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import viewmodel.ConfirmPairingState;
import viewmodel.PairingCallback;

/** Cloud sync between two installs: the sending screen's pairing code and push, the receiving pull. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Every database query the tests make goes through this one thread, so none runs on the main
     * thread, where Room refuses queries by default.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void freshInstall() throws Exception {
        // This is also called mid-test to turn the sender into a new install. The database is
        // closed and deleted, the session singleton is cleared, and its prefs are wiped with
        // commit so the removal is finished before the next step.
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
        // Blocks the caller until the worker returns; an exception thrown by the call arrives
        // wrapped in ExecutionException.
        return worker.submit(call).get();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Gives async work up to ten seconds, idling the main looper on each pass so posted
        // callbacks run; the final assert names the wait that timed out.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** A device with a playlist (active), a favourite film, a favourite channel and a history entry. */
    private long seedSender() throws Exception {
        AppDatabase database = AppDatabase.getInstance(context);
        // All inserts run together on the worker, and the favourites and the history entry point
        // at the new user id and playlist id.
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
        // The session is saved on these ids so the sending screen exports this user's data.
        SessionManager2.getInstance(context).saveSession(ids[0], ids[1]);
        return ids[1];
    }

    private static void signIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("test-google-id-token", null));
    }

    /** The sending screen: ticks as shown, presses the button; returns the code it shows. */
    private String generateCodeOnScreen(long playlistId) throws Exception {
        CloudSyncHostActivity activity = Robolectric.buildActivity(CloudSyncHostActivity.class).setup().get();
        activity.findViewById(R.id.cbPlaylists).performClick();
        activity.findViewById(R.id.cbFavorites).performClick();
        activity.findViewById(R.id.cbHistory).performClick();
        activity.findViewById(R.id.btnGenerateCode).performClick();
        TextView code = activity.findViewById(R.id.tvGeneratedCode);
        TextView countdown = activity.findViewById(R.id.tvCodeCountdown);
        TextView status = activity.findViewById(R.id.tvStatusMessage);
        // The code text is polled until it has six characters, which shows generation has
        // finished.
        await("the code is shown", () -> code.getText().length() == 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.codeContainer).getVisibility());
        // The countdown starts at ten minutes, so just after showing it reads 10:00 or 09:00 to
        // 09:59.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches(".*(10:00|09:[0-5][0-9]).*"));
        AppDatabase database = AppDatabase.getInstance(context);
        await("the push mapped the playlist", () -> {
            try {
                // A mapping row for the sent playlist appears only once the push has written it; a
                // failing query counts as not yet, and the wait retries.
                return off(() -> database.getPlaylistSyncMappingDao().getMappingByPlaylistId(playlistId)) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The pending-result message marks the end of the push.
        await("the push ended", () -> context.getString(R.string.cloud_sync_result_pending).contentEquals(status.getText()));
        return code.getText().toString();
    }

    /** What the onboarding's code entry sends: confirmSyncPairing through the view model's states. */
    private ConfirmPairingState confirm(CloudSyncViewModel viewModel, String code) throws Exception {
        ObjectHolder device = DeviceIdentityProvider.getInstance(context).resolveDeviceId();
        HashMap<String, Object> payload = new HashMap<>();
        // The entry is normalised, so " abcdef " is sent as "ABCDEF".
        payload.put("code", code.trim().toUpperCase());
        payload.put("targetDeviceId", device.primary);
        // The device info is copied into a new HashMap, so the payload holds its own map.
        payload.put("deviceInfo", new HashMap((HashMap) device.secondary));
        CloudSyncRepository.attachAuthContext(payload);
        // Status 2 is set before the call, and the wait below ends only when a callback replaces
        // it.
        viewModel.restoreStatus.setValue(new ConfirmPairingState(2, null, null));
        CloudSyncRepository repository = viewModel.cloudRepository;
        // The callable's result passes through the repository's continuation, and the success or
        // failure listener then writes the final state into the view model.
        repository.functions.getHttpsCallable("confirmSyncPairing").call(payload)
                .continueWith(new PairingResultContinuation(repository, 1))
                .addOnSuccessListener(new PairingCallback(viewModel, 4))
                .addOnFailureListener(new PairingCallback(viewModel, 5));
        await("the code was answered", () -> ((ConfirmPairingState) viewModel.restoreStatus.getValue()).status != 2);
        return (ConfirmPairingState) viewModel.restoreStatus.getValue();
    }

    @Test
    public void sendingScreenShowsTheCodeWithItsCountdownAndPushesPlaylistsFavouritesAndHistory() throws Exception {
        long playlistId = seedSender();
        signIn();
        String code = generateCodeOnScreen(playlistId);
        // Codes use only upper-case letters and the digits 2 to 9.
        assertTrue(code, code.matches("[A-Z2-9]{6}"));
    }

    @Test
    public void freshInstallEnteringTheCodePullsEverythingAndLandsWithThePlaylistActive() throws Exception {
        long sentPlaylist = seedSender();
        signIn();
        String code = generateCodeOnScreen(sentPlaylist);
        // Wiping local state here leaves the pairing and the pushed data on the backend for the
        // pull.
        freshInstall();

        CloudSyncViewModel viewModel = new CloudSyncViewModel();
        // Lower case and padding exercise the normalisation in confirm.
        ConfirmPairingState confirmed = confirm(viewModel, " " + code.toLowerCase() + " ");
        // A confirmed pairing reports status 3 and carries the session used by the pull below.
        assertEquals(3, confirmed.status);
        CloudPlaylistSync sync = new CloudPlaylistSync(context);
        Object[] outcome = new Object[1];
        // The prefs loader runs first on the sync's executor; on success the coordinator pulls the
        // confirmed session, and the array receives either "ok" or the exception.
        Tasks.call(sync.executor, new EncryptedPrefsLoader(sync, 7))
                .onSuccessTask(new CloudSyncCoordinator(sync, confirmed.session.sessionId))
                .addOnCompleteListener(task -> outcome[0] = task.isSuccessful() ? "ok" : task.getException());
        await("the import ended", () -> outcome[0] != null);
        assertEquals("ok", outcome[0]);

        AppDatabase database = AppDatabase.getInstance(context);
        SessionManager2 session = SessionManager2.getInstance(context);
        // The pull must have saved a new session, and the checks below read its ids.
        long userId = session.getUserId();
        long playlistId = session.getPlaylistId();
        PlaylistEntity playlist = off(() -> database.getPlaylistDao().getPlaylistById(playlistId));
        assertNotNull("the session's playlist exists", playlist);
        assertEquals("Home", playlist.name);
        // The password arrives intact, and the playlist is active again.
        assertEquals("secret", playlist.password);
        assertTrue(playlist.isActive);
        // The favourites keep their content ids, film 42 and channel 7, under the new user and
        // playlist ids.
        assertEquals(new ArrayList<>(java.util.Arrays.asList(42)), off(() -> database.getMovieFavoriteDao().getFavoriteMovieIds(userId, playlistId)));
        assertEquals(new ArrayList<>(java.util.Arrays.asList(7)), off(() -> database.getChaineFavoriteDao().getFavoriteChannelIds(userId, playlistId)));
        ArrayList history = off(() -> database.getWatchHistoryDao().getWatchHistory(10, userId, playlistId));
        assertEquals(1, history.size());
        // The history entry keeps its 600 watched seconds.
        assertEquals(600, ((WatchHistoryEntity) history.get(0)).durationWatched);
    }

    @Test
    public void signedOutSenderSeesThePermissionErrorAndNoCode() throws Exception {
        // Clearing the auth singleton by reflection leaves no signed-in user.
        Field auth = FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
        CloudSyncHostActivity activity = Robolectric.buildActivity(CloudSyncHostActivity.class).setup().get();
        activity.findViewById(R.id.btnGenerateCode).performClick();
        TextView status = activity.findViewById(R.id.tvStatusMessage);
        await("the error is shown", () -> context.getString(R.string.cloud_sync_error_permission).contentEquals(status.getText()));
        // No code is generated: the container stays hidden and the code text stays empty.
        assertEquals(View.GONE, activity.findViewById(R.id.codeContainer).getVisibility());
        assertEquals(0, ((TextView) activity.findViewById(R.id.tvGeneratedCode)).getText().length());
    }

    @Test
    public void pullBeforeThePairingIsConfirmedFailsAndWritesNothing() throws Exception {
        HashMap<String, Object> request = new HashMap<>();
        request.put("deviceId", "sender-device");
        // The code is created directly through the callable with a sender device id and is never
        // confirmed.
        com.google.android.gms.tasks.Task<HttpsCallableResult> created = FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("createSyncPairingCode").call(request);
        await("the code was created", created::isComplete);
        String sessionId = (String) ((Map<?, ?>) created.getResult().getData()).get("sessionId");
        Object[] outcome = new Object[1];
        // The coordinator starts from an already completed task, skipping the prefs loader, and is
        // given the unconfirmed session id.
        Tasks.forResult(1L).onSuccessTask(new CloudSyncCoordinator(new CloudPlaylistSync(context), sessionId))
                .addOnCompleteListener(task -> outcome[0] = task.isSuccessful() ? "ok" : task.getException());
        await("the import ended", () -> outcome[0] != null);
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof Exception);
        // The failed pull must leave the playlist table empty.
        assertEquals(0, (int) off(() -> AppDatabase.getInstance(context).getPlaylistDao().countPlaylists()));
    }

    @Test
    public void wrongAndExpiredCodesShowTheirErrors() throws Exception {
        long playlistId = seedSender();
        signIn();
        String code = generateCodeOnScreen(playlistId);
        CloudSyncViewModel viewModel = new CloudSyncViewModel();

        // Picks a six-letter code other than the real one; "BBBBBB" is used only if the real code
        // happens to be "AAAAAA".
        ConfirmPairingState wrong = confirm(viewModel, code.equals("AAAAAA") ? "BBBBBB" : "AAAAAA");
        assertEquals(4, wrong.status);
        // Both refusals give status 4, and the error field tells them apart: 1 for this one, 2 for
        // the expired code below.
        assertEquals(1, ((t_2) wrong.error).a);

        // The code's ten minutes are over.
        Class<?> backend = Class.forName("com.google.firebase.functions.CallableBackend");
        Field byCode = backend.getDeclaredField("SESSIONS_BY_CODE");
        byCode.setAccessible(true);
        // The backend's sessions map, keyed by code, is read by reflection, and this session's
        // expiry is set one millisecond in the past.
        Object pairing = ((Map<?, ?>) byCode.get(null)).get(code);
        Field expiresAt = pairing.getClass().getDeclaredField("expiresAt");
        expiresAt.setAccessible(true);
        expiresAt.setLong(pairing, System.currentTimeMillis() - 1);
        ConfirmPairingState expired = confirm(viewModel, code);
        assertEquals(4, expired.status);
        assertEquals(2, ((t_2) expired.error).a);
    }
}
