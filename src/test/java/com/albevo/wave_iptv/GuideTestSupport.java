/*
 * Prepares each guide test. It starts an IptvServer built with port 0 and downloads the server's
 * live categories, live streams and XMLTV guide over HTTP. It then writes them to the app's Room
 * database as a user, a playlist, groups, channels and programmes, together with a session and two
 * preferences that make the launcher open the EPG screen. startGuide drives SplashActivity into
 * MainActivity2 and waits until its EpgFragment lists channels. After each test the server and
 * worker stop, and the database and session singletons are closed and cleared by reflection so the
 * next test builds them again. The static helpers poll the main looper, describe the guide in
 * failure messages and reach row views.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.data.SessionManager2;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The live guide's tests start the app from its launcher with the stand-in provider's live
 * playlist and XMLTV guide stored as the importer stores them (groups, channels, programmes).
 */
public abstract class GuideTestSupport {
    /**
     * Group 1 is start, group 2 is stop, group 3 is channel, group 4 is title and group 5 is desc.
     * Only programmes written with the attributes in exactly this order, and with desc directly
     * after title, are matched; any other layout is skipped without error. Title and description
     * text is taken as it stands, with no entity unescaping.
     */
    private static final Pattern PROGRAMME = Pattern.compile(
            "<programme start=\"([^\"]+)\" stop=\"([^\"]+)\" channel=\"([^\"]+)\"><title>([^<]*)</title><desc>([^<]*)</desc>");

    protected final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Single-thread executor behind off, so every database call in a test runs on one thread other
     * than the main looper's, in submission order; it is shut down in stopAndReset.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Filled by importStandInPlaylist before any test body runs.
     */
    protected IptvServer server;
    protected long userId;
    protected long playlistId;
    /**
     * Maps a provider category_id to the Room id returned by insertGroup; channels and subclasses
     * (for example groupIds.get("2")) look groups up through it.
     */
    protected final Map<String, Long> groupIds = new HashMap<>();
    /**
     * Set by startGuide and kept so subclasses can pause, stop, restart and resume the activity.
     */
    protected ActivityController<MainActivity2> guide;

    /**
     * Runs before every test: it resets the billing helper, imports the provider data and sets the
     * startup preferences, all before startGuide launches anything.
     */
    @Before
    public void importStandInPlaylist() throws Exception {
        // The premium state is read through a process-wide helper holding the previous test's prefs.
        Field billing = app.data.BillingHelper.class.getDeclaredField("instance");
        // Clearing the static field keeps the helper from being reused from an earlier test.
        billing.setAccessible(true);
        billing.set(null, null);
        // Serves the "default" data set found under stubs/iptvserver.
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        // The action name is appended to this prefix, for example "get_live_categories".
        String api = server.url() + "/player_api.php?username=demo&password=demo&action=";
        // The XMLTV text is fetched on the test thread before the insert block; inside this method
        // the local guide shadows the guide field.
        String guide = get(server.url() + "/xmltv.php?username=demo&password=demo");
        // off blocks until the whole import has finished, so userId, playlistId and groupIds are
        // set when this method returns.
        off(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            UserEntity user = new UserEntity();
            user.name = "Main";
            userId = db.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Stand-in";
            playlist.type = "id";
            playlist.serverUrl = server.url();
            playlist.userOwnerId = userId;
            playlistId = db.getPlaylistDao().insertPlaylist(playlist);
            // Groups are numbered 0, 1, 2 in the provider's listing order, so their order matches
            // the API response.
            int order = 0;
            for (JsonElement c : JsonParser.parseString(get(api + "get_live_categories")).getAsJsonArray()) {
                GroupEntity group = new GroupEntity();
                group.playlistId = playlistId;
                group.categoryId = c.getAsJsonObject().get("category_id").getAsString();
                group.originalName = c.getAsJsonObject().get("category_name").getAsString();
                group.type = "LIVE";
                group.order = order++;
                group.userId = userId;
                // If a category_id appears twice, the later group's id replaces the earlier one in
                // the map.
                groupIds.put(group.categoryId, db.getGroupDao().insertGroup(group));
            }
            ArrayList<ChaineTVEntity> channels = new ArrayList<>();
            // The counter is restarted so channels are numbered from 0 in stream listing order.
            order = 0;
            for (JsonElement e : JsonParser.parseString(get(api + "get_live_streams")).getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                ChaineTVEntity channel = new ChaineTVEntity();
                channel.id = s.get("stream_id").getAsInt();
                channel.userId = userId;
                channel.playlistId = playlistId;
                channel.categoryId = s.get("category_id").getAsString();
                channel.groupId = groupIds.get(channel.categoryId);
                channel.nom = s.get("name").getAsString();
                channel.tvgId = s.get("epg_channel_id").getAsString();
                // Stream 102, for example, becomes server.url() + "/live/demo/demo/102.ts", which
                // the player tests check against.
                channel.urlStream = server.url() + "/live/demo/demo/" + channel.id + ".ts";
                // tv_archive is optional in the stream JSON and falls back to 0.
                channel.tvArchive = s.has("tv_archive") ? s.get("tv_archive").getAsInt() : 0;
                channel.displayOrder = order++;
                channels.add(channel);
            }
            db.getChaineTVDao().insertAll(channels);
            ArrayList<EPGEntity> programmes = new ArrayList<>();
            Matcher m = PROGRAMME.matcher(guide);
            // Each find continues after the previous match, so every matching programme in the
            // guide becomes one EPGEntity.
            while (m.find()) {
                EPGEntity p = new EPGEntity();
                p.playlistId = playlistId;
                p.start = m.group(1);
                p.stop = m.group(2);
                p.channel = m.group(3);
                p.title = m.group(4);
                p.desc = m.group(5);
                programmes.add(p);
            }
            db.getEpgDao().insertAll(programmes);
            // Records this user and playlist as the session, which the launcher opens.
            SessionManager2.getInstance(context).saveSession(userId, playlistId);
            return null;
        });
        // Both preferences are applied after the import. startGuide depends on the "epg" startup
        // screen, because it casts the container's fragment to EpgFragment.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tv_recommendation_shown", true).apply();
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putString("startup_screen", "epg").apply();
    }

    @After
    public void stopAndReset() throws Exception {
        // Teardown order: stop the server and worker, then close the database before its file is
        // deleted.
        server.stop();
        worker.shutdown();
        // Closes the singleton database held in the static INSTANCE and nulls it, so the next
        // test's getInstance opens a new one.
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        AppDatabase open = (AppDatabase) db.get(null);
        if (open != null) open.close();
        db.set(null, null);
        // The session singleton is cleared as well, so the saved user and playlist do not carry
        // over.
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        context.deleteDatabase("iptv_database");
    }

    /**
     * Runs the call on the worker and waits for its result; an exception thrown by the call
     * reaches the caller wrapped in an ExecutionException.
     */
    protected <T> T off(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    /** From the launcher: the splash leads to the guide, which is opened with the splash's intent. */
    protected EpgFragment startGuide() throws Exception {
        // setup() takes the splash through create, start and resume.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.pendingNavigation != null);
        // Advances Robolectric's clock by five seconds so any delayed posts run at once, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // getNextStartedActivity consumes the intent, and the guide is then built from that same
        // intent so its extras arrive.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("MainActivity2"));
        guide = Robolectric.buildActivity(MainActivity2.class, next).setup();
        MainActivity2 activity = guide.get();
        // The cast fails if the container holds a screen other than the guide.
        EpgFragment fragment = (EpgFragment) activity.getSupportFragmentManager().findFragmentById(com.myapp.wave.R.id.fragment_container);
        assertNotNull(fragment);
        waitFor("the first group's channels", () -> state(fragment), () -> !fragment.getChannels().isEmpty());
        return fragment;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor("condition", () -> "", condition);
    }

    /** Waits for the condition; a failure names the wait, whether it was reached then lost, and what was seen. */
    protected static void waitFor(String what, Supplier<String> seen, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds of real time. Each pass runs the main looper's due tasks and
        // then sleeps 20 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The result is recorded before a further 100 ms of idling, which runs tasks posted since.
        // If a late reload then empties the channel list, the message reads "reached, then lost"
        // instead of "not reached".
        boolean reached = condition.getAsBoolean();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(what + (reached ? " reached, then lost" : " not reached") + "; seen: " + seen.get(), condition.getAsBoolean());
    }

    /** What the guide holds: open group, channels, selected channel, day, pending channel, groups. */
    protected static String state(EpgFragment f) {
        // A missing selection prints as "selected null" instead of throwing.
        ChaineTVEntity c = f.getSelectedChannel();
        return "group " + f.getCurrentGroupId() + ", " + f.getChannels().size() + " channels, selected "
                + (c == null ? null : c.id + " " + c.nom) + ", day " + f.getSelectedDate() + ", pending "
                + f.getPendingScrollChannelId() + ", " + f.getGroups().size() + " groups";
    }

    /** The row view at the position, after laying the list out on a TV-sized screen. */
    protected static View item(RecyclerView list, int position) {
        // View holders exist only for laid-out positions, so the list is measured and laid out at
        // exactly 1280 by 2000 first. A position outside that area has no holder and fails the
        // assertion.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Depth-first search in child order that returns the root itself when it matches, and null
     * when no view in the tree is of the type.
     */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the whole response body as UTF-8; a failed connection throws out of the caller.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
