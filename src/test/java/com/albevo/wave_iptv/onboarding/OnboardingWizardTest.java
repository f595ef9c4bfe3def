/*
 * Walks a fresh install through the real UI: the splash screen, the onboarding wizard or the
 * loading screen reached by skipping it, an import from a local IPTV server, then the profile and
 * playlist naming dialogs. Each test checks which screen comes next and what the database and
 * session hold. Before and after each test the database and session singletons are reset and the
 * database file deleted, and preferences point the portal spinner at the local server and mark the
 * TV dialog as answered. Waiting is done by await, which advances the main looper's clock while
 * real time passes for background threads.
 */
package com.albevo.wave_iptv.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import app.data.SessionManager2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.MainActivity2;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.sync.CloudSyncHostActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import android.widget.TextView;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.google.firebase.database.FirebaseDatabase;
import com.myapp.wave.R;
import com.renvavo.w.a.v.e.RTXSpinner;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** A fresh install, from the launcher through the onboarding wizard to the films. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingWizardTest {

    /**
     * The application context, shared by preferences, the database and the session so every step
     * sees the same storage.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    private IptvServer server;

    @Before
    public void freshInstall() throws Exception {
        resetSingletons();
        // Started after the reset so the panel URL below holds this server's address.
        server = IptvServer.start();
        // The portal spinner's list comes from this setting, pointed at the stand-in server.
        context.getSharedPreferences("rtx_panel", Context.MODE_PRIVATE).edit().putString("panel_url", server.url()).commit();
        // A phone: the one-time TV dialog is already answered.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tv_recommendation_shown", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetSingletons();
    }

    /**
     * Closes the open database before dropping its singleton and deleting the file, then drops the
     * session singleton, so the next getInstance calls start from an empty install; the cloud-sync
     * test calls it mid-test to wipe the sending side.
     */
    private void resetSingletons() throws Exception {
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        AppDatabase open = (AppDatabase) db.get(null);
        // The instance is null when nothing has opened the database yet.
        if (open != null) open.close();
        db.set(null, null);
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        context.deleteDatabase("iptv_database");
    }

    /**
     * Loops until the condition holds or ms of wall time pass, each round advancing the main
     * looper 100 ms and sleeping 20 ms so background threads progress; the condition is checked
     * once more after the loop, so it passes if it turned true at the deadline and otherwise fails
     * with the given label.
     */
    private static void await(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static <T> T off(Callable<T> call) throws Exception {
        // Runs the call on a new single thread and blocks for its result, keeping database calls
        // off the main thread; a failure inside surfaces as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** The launcher on a fresh install, up to the wizard's connection menu. */
    private AppIntroActivity startWizard() throws Exception {
        // On a fresh install the splash finishes and starts the wizard; the wizard is built from
        // that exact intent, then Next leaves the welcome slide and the method waits for the
        // connection menu's Xtream button to be visible.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await("the splash leaves", 15_000, () -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppIntroActivity.class.getName(), next.getComponent().getClassName());
        AppIntroActivity wizard = Robolectric.buildActivity(AppIntroActivity.class, next).setup().get();
        // The id comes from the appintro library's own resources.
        wizard.findViewById(com.github.appintro.R.id.next).performClick();
        await("the connection menu is shown", 5_000, () -> wizard.findViewById(R.id.xtream_load_button) != null
                && wizard.findViewById(R.id.xtream_load_button).isShown());
        return wizard;
    }

    /**
     * Returns the latest dialog only if it is a showing AlertDialog containing the given view,
     * otherwise null, so it serves as an await condition for one particular dialog.
     */
    private static AlertDialog dialogWith(int viewId) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(viewId) != null ? (AlertDialog) dialog : null;
    }

    /** After the import: the first profile is named, then the playlist, and the wizard goes on to the films. */
    private Intent nameProfileAndPlaylist(AppIntroActivity wizard) throws Exception {
        // 60 s covers the whole import, which must finish before the profile dialog appears.
        await("the first-profile dialog opens", 60_000, () -> dialogWith(R.id.btnSaveProfile) != null);
        AlertDialog profile = dialogWith(R.id.btnSaveProfile);
        ((EditText) profile.findViewById(R.id.etProfileName)).setText("Alice");
        // Saving the profile opens the playlist naming dialog next; this method depends on that
        // order.
        profile.findViewById(R.id.btnSaveProfile).performClick();
        await("the playlist naming dialog opens", 10_000, () -> dialogWith(R.id.btnConfirmRename) != null);
        AlertDialog rename = dialogWith(R.id.btnConfirmRename);
        ((EditText) rename.findViewById(R.id.etRenamePlaylistName)).setText("My TV");
        rename.findViewById(R.id.btnConfirmRename).performClick();
        // Confirming the name makes the wizard start the next screen and finish; that started
        // intent is returned for the caller to check.
        await("the wizard leaves for the main screen", 30_000, () -> wizard.isFinishing());
        return shadowOf(wizard).getNextStartedActivity();
    }

    @Test
    public void freshInstallAddsTheXtreamAccountAndLandsOnTheFilms() throws Exception {
        AppIntroActivity wizard = startWizard();
        // The spinner fills its static selection once it has read the portal list from the panel
        // URL set in the setup.
        await("the portal list is loaded", 10_000, () -> RTXSpinner.SELECTED_URL != null);
        ((EditText) wizard.findViewById(R.id.username_input)).setText("demo");
        ((EditText) wizard.findViewById(R.id.password_input)).setText("demo");
        wizard.findViewById(R.id.xtream_load_button).performClick();

        Intent main = nameProfileAndPlaylist(wizard);
        // An import with films lands on the films screen.
        assertEquals(FilmsActivity.class.getName(), main.getComponent().getClassName());
        AppDatabase db = AppDatabase.getInstance(context);
        SessionManager2 session = SessionManager2.getInstance(context);
        // The session's active ids lead to the rows the import and the dialogs wrote.
        long userId = session.getActiveUserId();
        long playlistId = session.getActivePlaylistId();
        PlaylistEntity playlist = off(() -> db.getPlaylistDao().getPlaylistById(playlistId));
        assertNotNull(playlist);
        assertEquals("My TV", playlist.name);
        assertEquals("Alice", off(() -> db.getUserDao().getUserById(userId)).name);
        assertTrue(off(() -> db.getFilmDao().countByUserAndPlaylist(userId, playlistId)) > 0);
        assertTrue(off(() -> db.getChaineTVDao().countInPlaylist(userId, playlistId)) > 0);
        // The settings screen reads the active playlist from the session's live value.
        await("the session posts the new playlist", 5_000, () -> session.sessionExpired.getValue() != null
                && session.sessionExpired.getValue().playlistId == playlistId);
    }

    /** With channels and no films, the import lands on the live guide. */
    @Test
    public void aLinkWrittenToThePairingNodeIsImported() throws Exception {
        // Switches the server to its data set named live, which has channels and no films.
        server.useData("live");
        AppIntroActivity wizard = startWizard();
        ConnectionMenuSlideFragment menu = wizard.connectionMenuFragment;
        // The menu's unique id is the key the pairing node is written under.
        assertNotNull("the pairing key", menu.uniqueId);
        HashMap<String, Object> link = new HashMap<>();
        // An M3U link with the demo account, written as a url entry.
        link.put("url", server.url() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
        // What the phone does after scanning the QR code.
        FirebaseDatabase.getInstance().getReference().child("m3uLinks").child(menu.uniqueId).setValue(link);

        Intent main = nameProfileAndPlaylist(wizard);
        // Without films the wizard starts MainActivity2 with navigateTo set to epg.
        assertEquals(MainActivity2.class.getName(), main.getComponent().getClassName());
        assertEquals("epg", main.getStringExtra("navigateTo"));
        long playlistId = SessionManager2.getInstance(context).getActivePlaylistId();
        assertTrue(off(() -> AppDatabase.getInstance(context).getChaineTVDao().getCount()) > 0);
        assertEquals("My TV", off(() -> AppDatabase.getInstance(context).getPlaylistDao().getPlaylistById(playlistId)).name);
    }

    /** The wizard's Skip (its button is hidden by the first commit; its handler is pressed) opens the loading screen. */
    private M3ULoadingActivity skipToLoadingScreen() throws Exception {
        // Skip is pressed through its view even though it is hidden; the wizard starts the loading
        // screen, which is built from that intent and returned once its QR page has attached its
        // value listener.
        AppIntroActivity wizard = startWizard();
        wizard.findViewById(com.github.appintro.R.id.skip).performClick();
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(M3ULoadingActivity.class.getName(), next.getComponent().getClassName());
        M3ULoadingActivity screen = Robolectric.buildActivity(M3ULoadingActivity.class, next).setup().get();
        // A listener in place means a link written now will be seen.
        await("the QR page waits for its pairing", 10_000, () -> screen.qrConnectionFragment.valueListener != null);
        return screen;
    }

    @Test
    public void theLoadingScreensXtreamPageLogsInWithTheTypedAccount() throws Exception {
        M3ULoadingActivity screen = skipToLoadingScreen();
        // Tab 1 is the Xtream page; the fragment's inputs exist only once its page is shown, hence
        // the wait.
        screen.tabLayout.getTabAt(1).select();
        await("the Xtream page is shown", 5_000, () -> screen.idFragment.urlInput != null && screen.viewPager.getCurrentItem() == 1);
        // The address is typed without its scheme to test that the field completes it.
        String address = server.url().substring("http://".length());
        screen.idFragment.urlInput.setText(address);
        screen.idFragment.urlInput.requestFocus();
        screen.idFragment.usernameInput.requestFocus();
        assertEquals(server.url(), screen.idFragment.urlInput.getText().toString());
        screen.idFragment.usernameInput.setText("demo");
        // A wrong password first, to see the refusal dialog, then the right one.
        screen.idFragment.passwordInput.setText("wrong");
        screen.findViewById(R.id.btnLoad).performClick();
        await("a refused account shows the authentication dialog", 30_000, () -> dialogWith(R.id.btnCancelAuth) != null);
        // Cancelling closes the dialog so the second load can proceed.
        dialogWith(R.id.btnCancelAuth).findViewById(R.id.btnCancelAuth).performClick();
        screen.idFragment.passwordInput.setText("demo");
        screen.findViewById(R.id.btnLoad).performClick();
        // The loading screen uses a different first-setup dialog from the wizard's profile dialog.
        await("the first-profile dialog opens", 60_000, () -> dialogWith(R.id.btnConfirmFirstSetup) != null);
        long playlistId = SessionManager2.getInstance(context).getActivePlaylistId();
        PlaylistEntity playlist = off(() -> AppDatabase.getInstance(context).getPlaylistDao().getPlaylistById(playlistId));
        // The playlist is stored as type id with the server address and account typed.
        assertEquals("id", playlist.type);
        assertEquals(server.url(), playlist.serverUrl);
        assertEquals("demo", playlist.username);
    }

    @Test
    public void backDuringTheLoadingScreensLoadAsksToStopItAndStaysOnTheTabs() throws Exception {
        M3ULoadingActivity screen = skipToLoadingScreen();
        // Tab 2 is the direct URL page.
        screen.tabLayout.getTabAt(2).select();
        await("the direct URL page is shown", 5_000, () -> screen.directUrlFragment.editTextDirectUrl != null && screen.viewPager.getCurrentItem() == 2);
        screen.directUrlFragment.editTextDirectUrl.setText(server.url() + "/playlist.m3u");
        screen.findViewById(R.id.btnLoad).performClick();
        // The link is offered in an AlertDialog; its positive button starts the load.
        await("the link is offered", 5_000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Main-thread tasks run one by one up to the load's start, so BACK comes before its end reaches the main thread.
        while (screen.loadTask == null) {
            // Single tasks rather than idle, so the load's start is reached without draining its
            // later completion messages.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        screen.onBackPressed();
        android.app.Dialog stop = ShadowDialog.getLatestDialog();
        // Confirms stop in the dialog that BACK opened.
        stop.findViewById(R.id.btnConfirm).performClick();
        await("the loading modal closes", 30_000, () -> !screen.findViewById(R.id.loadingModal).isShown());
        // After stopping, the dialog is gone, the screen stays open and no first-setup dialog
        // appears.
        assertTrue(!stop.isShowing() && !screen.isFinishing() && dialogWith(R.id.btnConfirmFirstSetup) == null);
        assertTrue(screen.findViewById(R.id.tabLayout).isShown());
    }

    @Test
    public void skippedWizardsLoadingScreenLoadsALinkPairedByQrCode() throws Exception {
        M3ULoadingActivity screen = skipToLoadingScreen();
        HashMap<String, Object> link = new HashMap<>();
        link.put("url", server.url() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
        // The QR page listens on its own database instance, so the link is written there under its
        // qrId.
        FirebaseDatabase.getInstance("https://link-store.example/").getReference().child("m3uLinks")
                .child(screen.qrConnectionFragment.qrId).setValue(link);
        await("the link is offered", 10_000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await("the first-profile dialog opens", 60_000, () -> dialogWith(R.id.btnConfirmFirstSetup) != null);
        AlertDialog profile = dialogWith(R.id.btnConfirmFirstSetup);
        ((EditText) profile.findViewById(R.id.etFirstProfileName)).setText("Bob");
        androidx.recyclerview.widget.RecyclerView avatars = profile.findViewById(R.id.rvFirstAvatars);
        // The dialog is never laid out in the test, so the avatar list is measured and laid out by
        // hand; otherwise findViewHolderForAdapterPosition returns null.
        avatars.measure(0, 0);
        avatars.layout(0, 0, 1000, 200);
        // Picks the avatar at position 2, which the saved profile then reports as profil9.
        avatars.findViewHolderForAdapterPosition(2).itemView.performClick();
        profile.findViewById(R.id.btnConfirmFirstSetup).performClick();
        await("the screen leaves for the films", 30_000, () -> screen.isFinishing());
        // The QR import has films, so the screen leaves for the films screen.
        assertEquals(FilmsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SessionManager2 session = SessionManager2.getInstance(context);
        long userId = session.getActiveUserId();
        long playlistId = session.getActivePlaylistId();
        UserEntity user = off(() -> AppDatabase.getInstance(context).getUserDao().getUserById(userId));
        assertEquals("Bob", user.name);
        assertEquals("profil9", user.avatar);
        assertTrue(off(() -> AppDatabase.getInstance(context).getChaineTVDao().countInPlaylist(userId, playlistId)) > 0);
    }

    @Test
    public void theCodeOfAnotherDeviceBringsItsPlaylist() throws Exception {
        // The other device: its playlist (this server's account), active, sent from its cloud-sync screen.
        AppDatabase sender = AppDatabase.getInstance(context);
        // Inserts the sender's user and an active Xtream playlist with the server's demo account,
        // and returns both ids in that order.
        long[] ids = off(() -> {
            UserEntity user = new UserEntity();
            user.name = "Sender";
            long userId = sender.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Home";
            playlist.type = "id";
            playlist.serverUrl = server.url();
            playlist.username = "demo";
            playlist.password = "demo";
            playlist.userOwnerId = userId;
            playlist.isActive = true;
            return new long[] {userId, sender.getPlaylistDao().insertPlaylist(playlist)};
        });
        // The sync screen works on the session's active user and playlist.
        SessionManager2.getInstance(context).saveSession(ids[0], ids[1]);
        // Signs in with a Google credential built from a test token before the sync screen is
        // opened.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("test-google-id-token", null));
        CloudSyncHostActivity host = Robolectric.buildActivity(CloudSyncHostActivity.class).setup().get();
        // Ticks playlists as the content to send, then asks for a code.
        host.findViewById(R.id.cbPlaylists).performClick();
        host.findViewById(R.id.btnGenerateCode).performClick();
        TextView shown = host.findViewById(R.id.tvGeneratedCode);
        TextView status = host.findViewById(R.id.tvStatusMessage);
        // Ready when the code has six characters and the status shows the pending result string.
        await("the code is shown and the playlists pushed", 10_000, () -> shown.getText().length() == 6
                && context.getString(R.string.cloud_sync_result_pending).contentEquals(status.getText()));
        String code = shown.getText().toString();
        // Wipes local storage so the import that follows depends only on what was pushed.
        resetSingletons();

        AppIntroActivity wizard = startWizard();
        ConnectionMenuSlideFragment menu = wizard.connectionMenuFragment;
        menu.showCloudSyncSection();
        // Typed in lower case to check the code is accepted regardless of case.
        menu.cloudCodeInput.setText(code.toLowerCase());
        wizard.findViewById(R.id.btn_cloud_validate).performClick();

        // The cloud import ends with the same profile and playlist dialogs as the other paths.
        Intent main = nameProfileAndPlaylist(wizard);
        assertEquals(FilmsActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(off(() -> AppDatabase.getInstance(context).getFilmDao().getCount()) > 0);
    }

    /** Back during an import asks to stop; stopping cancels it and returns to the connection menu. */
    @Test
    public void backDuringAnImportAsksToStopItAndReturnsToTheConnectionMenu() throws Exception {
        AppIntroActivity wizard = startWizard();
        await("the portal list is loaded", 10_000, () -> RTXSpinner.SELECTED_URL != null);
        ((EditText) wizard.findViewById(R.id.username_input)).setText("demo");
        ((EditText) wizard.findViewById(R.id.password_input)).setText("demo");
        wizard.findViewById(R.id.xtream_load_button).performClick();
        // Read right after the click: the task must exist at once.
        app.onboarding.LoadM3UTask task = wizard.loadTask;
        assertNotNull("the import started", task);
        // BACK during an import opens the stop confirmation instead of leaving.
        wizard.onBackPressed();
        AlertDialog confirm = dialogWith(R.id.btnConfirm);
        assertNotNull("the stop confirmation", confirm);
        confirm.findViewById(R.id.btnConfirm).performClick();

        // Cancellation and clearing loadTask happen within the confirm click, before any looper
        // time passes.
        assertTrue(task.isCancelled());
        assertEquals(null, wizard.loadTask);
        // 5 s of looper time lets any late callback from the cancelled task run, to prove none of
        // them opens the profile dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, dialogWith(R.id.btnSaveProfile));
        assertEquals(android.view.View.GONE, wizard.findViewById(R.id.loadingModal).getVisibility());
        // The connection menu is usable again.
        assertTrue(wizard.findViewById(R.id.xtream_load_button).isShown());
    }

    /** Opened to add another playlist: only the naming dialog, then the new playlist goes back to the caller. */
    @Test
    public void anExtraPlaylistReturnsToItsCaller() throws Exception {
        AppDatabase db = AppDatabase.getInstance(context);
        long userId = off(() -> {
            UserEntity user = new UserEntity();
            user.name = "Main";
            return db.getUserDao().insertUser(user);
        });
        // Marks the run as an extra playlist for the existing user, whose id is passed, and skips
        // the welcome slide.
        Intent extra = new Intent(context, AppIntroActivity.class).putExtra("is_additional_playlist", true)
                .putExtra("skip_welcome_slide", true).putExtra("user_id", userId);
        AppIntroActivity wizard = Robolectric.buildActivity(AppIntroActivity.class, extra).setup().get();
        await("the portal list is loaded", 10_000, () -> RTXSpinner.SELECTED_URL != null);
        ((EditText) wizard.findViewById(R.id.username_input)).setText("demo");
        ((EditText) wizard.findViewById(R.id.password_input)).setText("demo");
        wizard.findViewById(R.id.xtream_load_button).performClick();

        await("the playlist naming dialog opens", 60_000, () -> dialogWith(R.id.btnConfirmRename) != null);
        // No profile dialog for an extra playlist, only the naming one.
        assertEquals(null, dialogWith(R.id.btnSaveProfile));
        AlertDialog rename = dialogWith(R.id.btnConfirmRename);
        ((EditText) rename.findViewById(R.id.etRenamePlaylistName)).setText("Second");
        rename.findViewById(R.id.btnConfirmRename).performClick();
        await("the wizard returns to its caller", 10_000, () -> wizard.isFinishing());
        // The wizard returns RESULT_OK and the new playlist's id in new_playlist_id; the -1
        // default makes a missing extra fail the lookup.
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        long playlistId = shadowOf(wizard).getResultIntent().getLongExtra("new_playlist_id", -1);
        assertEquals("Second", off(() -> db.getPlaylistDao().getPlaylistById(playlistId)).name);
    }
}
