/*
 * Drives the app under Robolectric the way the system would. start prepares the environment and
 * launches the launcher activity, then alternates a scripted step with pass, which advances the
 * main looper's clock in 50 ms slices and calls settle after each slice. settle turns what the app
 * asked Robolectric for (activities and services started or stopped, activities finishing) into
 * lifecycle calls on the controllers kept in stack and services, and close sends results back
 * through the started map. An intent that resolves to no class of the app is parked in
 * systemActivity until a pick or cancel step answers it. report prints the front activity's
 * windows, plus toasts and notifications counted past the toasts and notifications fields so each
 * shows once, and saves a screenshot.
 */
package com.albevo.wave_iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import iptvserver.IptvServer;

/**
 * The app's start command, not a test (the normal suite excludes it): runs the app under Robolectric as
 * Android does. It starts the IPTV stand-in server (stubs/iptvserver) and prints its URL, then the
 * manifest's Application class (Robolectric creates it), then the MAIN/LAUNCHER activity of
 * src/main/AndroidManifest.xml, then every activity and service of the app that it starts, driven by
 * the steps file given with -Dsteps=FILE. After the start and after each step it prints the foreground
 * activity, its visible texts (and those of a dialog in front of it) and saves a PNG screenshot under
 * target/screens/ (Robolectric's native graphics).
 *
 * <pre>
 *   mvn -B -o test -Dtest=AppStart [-Dsteps=src/test/resources/steps/example.txt] [-Dqualifiers=...]
 * </pre>
 *
 * Steps, one a line (# starts a comment; ${server} stands for the stand-in server's URL):
 * <pre>
 *   click ID|TEXT        click the view with that id name (android:NAME for framework ids) or visible text
 *   type ID|HINT TEXT    type TEXT into the edit field with that id name or hint ("quote" a hint with spaces)
 *   key KEYCODE_NAME [N|long]   press a key N times (or hold it) in the front window
 *   back                 press BACK
 *   wait MS              let MS milliseconds pass (main looper and background work)
 *   pick PATH|URI        answer the system activity the app started for a result (document picker...)
 *                        with a file, as content://appstart.documents/ABSOLUTE_PATH like a picker
 *                        gives, or with the file:// or content:// Uri written
 *   cancel               answer that system activity with RESULT_CANCELED
 *   data NAME            switch the stand-in server to data set stubs/iptvserver/data/NAME
 *   launch               start the launcher activity again, as a tap on the app's icon (a second launch)
 * </pre>
 * Options: -Dqualifiers=w960dp-h540dp-land-television (Robolectric's device qualifiers), -Diptv.port=N,
 * -Diptv.data=NAME and -Diptv.log=true for the server, -Drobolectric.logging=stdout for the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The manifest parser is namespace aware, so android:name and the other android: attributes
     * are read with getAttributeNS under this URI.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The app's activities, the front one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** How each activity was started: its intent, the activity that started it and the request code. */
    private final Map<Activity, Started> started = new IdentityHashMap<>();
    /**
     * The last intent that resolved to nothing of the app, kept so a later pick or cancel step can
     * hand a result to the activity that started it; a newer one replaces it, and answering clears
     * it.
     */
    private Started systemActivity;
    /** The app's running services, by class. */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids for startCommand, pre-incremented, so the first start gets 1 and every start
     * across all services gets a new one.
     */
    private int startId;
    /**
     * Started at the beginning of start and stopped in its finally block, so it also goes down
     * when a step crashes.
     */
    private IptvServer server;
    /**
     * The launcher intent, kept so the launch step can start a copy of it again.
     */
    private Intent main;
    private final File screens = new File("target/screens");
    /**
     * Running screenshot number; as the two-digit name prefix it keeps the PNG files in step
     * order.
     */
    private int shots;
    /**
     * How many toasts report has already printed, so it only prints those shown since.
     */
    private int toasts;
    /**
     * How many notifications report has already printed; later reports print only the ones posted
     * after them.
     */
    private int notifications;

    /**
     * A start request. requestCode is -1 when no result is expected, and starter is null for the
     * launcher start, so close and the pick step send back a result only when both are set.
     */
    private static final class Started {
        final Intent intent;
        final Activity starter;
        final int requestCode;

        Started(Intent intent, Activity starter, int requestCode) {
            this.intent = intent;
            this.starter = starter;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void start() throws Exception {
        // With no launcher declared the run stops here, and the test passes without starting
        // anything.
        String launcher = launcherActivity(new File("src/main/AndroidManifest.xml"));
        if (launcher == null) {
            System.out.println("No launcher activity is in the build yet (src/main/AndroidManifest.xml declares no"
                    + " activity with MAIN/LAUNCHER): there is nothing to start.");
            return;
        }
        String qualifiers = System.getProperty("qualifiers", "");
        // The qualifiers are applied before any activity is built, so the activities are created
        // for that device configuration.
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        screens.mkdirs();
        // Images from an earlier run are deleted, so the folder holds only this run's numbered
        // screenshots.
        for (File old : screens.listFiles()) {
            old.delete();
        }
        // The server's URL only exists once it runs, so it starts before the preference that
        // points the app at it is written.
        server = IptvServer.start();
        // The portal list setting (rtx_panel/panel_url) points at the stand-in, as on a device set up for it.
        RuntimeEnvironment.getApplication().getSharedPreferences("rtx_panel", Context.MODE_PRIVATE).edit()
                .putString("panel_url", server.url()).commit();
        Robolectric.buildContentProvider(PickedFiles.class).create(PickedFiles.AUTHORITY);
        // The device's video and audio decoders (Robolectric has none of its own), as the playback tests use.
        player.PlaybackTestSupport.addDecoders();
        // An application class that configures WorkManager itself is left to do so; otherwise
        // WorkManager gets a default configuration before any activity runs.
        if (!(RuntimeEnvironment.getApplication() instanceof androidx.work.Configuration.Provider)) {
            // What the libraries' merged manifest does at start (androidx.startup): WorkManager's default setup.
            androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(),
                    new androidx.work.Configuration.Builder().build());
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("IPTV stand-in server: " + server.url() + " (user demo, password demo)");
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Launcher activity: " + launcher);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.main = main;
            // No starter and request code -1: the launcher start expects no result.
            launch(main, null, -1);
            // 300 ms let the first frames, posted work and anything started during onCreate run
            // before the first report.
            pass(300);
            report("start");
            String steps = System.getProperty("steps", "");
            if (!steps.isEmpty()) {
                int n = 0;
                for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
                    // Lines are trimmed before the comment check, so indented # lines are skipped
                    // too; ${server} is replaced anywhere in a line, including the arguments of
                    // type and pick.
                    line = line.trim().replace("${server}", server.url());
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    // Only real steps are counted, so blank and comment lines do not shift the
                    // step numbers.
                    n++;
                    System.out.println();
                    System.out.println("> step " + n + ": " + line);
                    try {
                        step(line);
                        // a user takes a moment before the next input: frames are drawn, posted work runs
                        pass(300);
                    } catch (Throwable crash) {
                        System.out.println("The app crashed at step " + n + " (" + line + "): " + crash);
                        // Rethrown after naming the step, so the test fails while the finally
                        // block still stops the server.
                        throw crash;
                    }
                    report(line);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The MAIN activity with category LAUNCHER (or LEANBACK_LAUNCHER), as a class name. */
    static String launcherActivity(File manifest) throws Exception {
        // Namespace awareness is required for getAttributeNS with the android URI to return the
        // android: attributes.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(manifest).getDocumentElement();
        String pkg = root.getAttribute("package");
        String found = null;
        // Activities are scanned before aliases; for an alias the class returned is the one its
        // targetActivity names.
        for (String tag : new String[] {"activity", "activity-alias"}) {
            NodeList activities = root.getElementsByTagName(tag);
            for (int i = 0; i < activities.getLength(); i++) {
                Element activity = (Element) activities.item(i);
                String name = activity.getAttributeNS(ANDROID, tag.equals("activity") ? "name" : "targetActivity");
                NodeList filters = activity.getElementsByTagName("intent-filter");
                for (int f = 0; f < filters.getLength(); f++) {
                    Element filter = (Element) filters.item(f);
                    boolean isMain = hasValue(filter, "action", "android.intent.action.MAIN");
                    // A LAUNCHER match returns at once. A LEANBACK_LAUNCHER match is only kept,
                    // the first one found, as the answer when no LAUNCHER match turns up anywhere
                    // in the manifest.
                    if (isMain && hasValue(filter, "category", "android.intent.category.LAUNCHER")) {
                        return className(pkg, name);
                    }
                    if (isMain && found == null && hasValue(filter, "category", "android.intent.category.LEANBACK_LAUNCHER")) {
                        found = className(pkg, name);
                    }
                }
            }
        }
        return found;
    }

    /**
     * True when any element with that tag inside the filter has android:name equal to value; a
     * missing attribute reads as an empty string under DOM and simply does not match.
     */
    private static boolean hasValue(Element filter, String tag, String value) {
        NodeList nodes = filter.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (value.equals(((Element) nodes.item(i)).getAttributeNS(ANDROID, "name"))) {
                return true;
            }
        }
        return false;
    }

    private static String className(String pkg, String name) {
        // A leading dot appends to the package, a dotted name is already full, a bare name gets
        // package and dot: with package p.q, .Main and Main both give p.q.Main, and a.b.Main stays
        // a.b.Main.
        return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
    }

    /** The document provider a picker's answer points at: the machine's files, by absolute path. */
    public static final class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "appstart.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type is guessed from the file name's extension, with the generic binary type
            // when nothing matches.
            String type = URLConnection.guessContentTypeFromName(uri.getPath());
            return type != null ? type : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string the app passes becomes ParcelFileDescriptor flags, so a file can be
            // opened for writing as well; a file that cannot be opened throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- activities

    private Activity front() {
        // The front activity is the last controller in stack; null once every activity has closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The app's class that an intent names (or that its manifest resolves it to), else null. */
    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> appClass(Intent intent, Class<T> kind) {
        ComponentName component = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        // An intent without a component is resolved through the package manager; a match in
        // another package counts as not the app's, and launch then treats it as a system activity.
        if (component == null) {
            ResolveInfo info = kind == Service.class ? app.getPackageManager().resolveService(intent, 0)
                    : app.getPackageManager().resolveActivity(intent, 0);
            ComponentInfo found = info == null ? null : info.serviceInfo != null ? info.serviceInfo : info.activityInfo;
            if (found == null || !app.getPackageName().equals(found.packageName)) {
                return null;
            }
            component = new ComponentName(found.packageName, found.name);
        }
        try {
            // The class is loaded without running its static initializers; a class of the wrong
            // kind, or one that cannot be found, also gives null.
            Class<?> type = Class.forName(component.getClassName(), false, getClass().getClassLoader());
            return kind.isAssignableFrom(type) ? (Class<? extends T>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * One controller per service class, as on a device: the first start creates the service, and
     * every start, the first included, calls startCommand with the next start id.
     */
    private void startService(Intent intent) {
        Class<? extends Service> type = appClass(intent, Service.class);
        if (type == null) {
            System.out.println("  service outside the app: " + intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            System.out.println("  starting service " + type.getName());
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * The controller is removed before it is destroyed, so a second stop of the same class does
     * nothing; a null type, as appClass gives for a service outside the app, also finds nothing.
     */
    private void stopService(Class<?> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            System.out.println("  service " + type.getName() + " stopped");
            controller.destroy();
        }
    }

    /**
     * Three outcomes: an intent naming a class of the app's package that is not in the build is
     * dropped, one resolving to nothing of the app becomes the pending system activity, and any
     * other builds the activity on top of the stack.
     */
    private void launch(Intent intent, Activity starter, int requestCode) {
        Class<? extends Activity> type = appClass(intent, Activity.class);
        ComponentName named = intent.getComponent();
        if (type == null && named != null && named.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("  activity not in the build: " + named.getClassName());
            return;
        }
        if (type == null) {
            systemActivity = new Started(intent, starter, requestCode);
            System.out.println("  system activity started (outside the app): " + intent
                    + (requestCode >= 0 ? "; answer it with `pick FILE` or `cancel`" : ""));
            return;
        }
        System.out.println("  starting " + type.getName());
        int flags = intent.getFlags();
        // CLEAR_TASK closes every activity, top first and without resuming any, so the new
        // activity starts on an empty stack.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.get(stack.size() - 1), false);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // CLEAR_TOP looks from the top down for an activity of the same class; those above it
            // are closed and it receives the intent through onNewIntent instead of a new instance
            // being built.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        close(stack.get(stack.size() - 1), false);
                    }
                    ActivityController<? extends Activity> existing = stack.get(i);
                    // When it was already on top it is paused and resumed around the new intent;
                    // otherwise it sat stopped below, so it is restarted before resuming.
                    if (i == stack.size() - 1) {
                        existing.pause().newIntent(intent).resume();
                    } else {
                        existing.newIntent(intent).restart().resume();
                    }
                    return;
                }
            }
        }
        // The activity below is paused before the new one is created and stopped only after the
        // new one is set up, the order Android follows when one activity covers another.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Keyed by the activity instance in an identity map, so close can find who expects this
        // activity's result.
        started.put(controller.get(), new Started(intent, starter, requestCode));
        stack.add(controller);
        // setup runs create, start, post-create, resume and visible, so the new activity is drawn
        // and can take input.
        controller.setup();
        if (below != null && stack.contains(below)) {
            below.stop();
        }
    }

    /** Destroys an activity; when it was the front one, the one below comes back (with its result). */
    private void close(ActivityController<? extends Activity> controller, boolean resumeBelow) {
        Activity activity = controller.get();
        // Read before the removal, since front looks at the top of stack.
        boolean wasFront = activity == front();
        stack.remove(controller);
        // An activity already destroyed is not driven through its lifecycle again; only the front
        // one is resumed, so only it needs a pause before stop.
        if (!activity.isDestroyed()) {
            if (wasFront) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        Started how = started.remove(activity);
        // A result goes back only when a request code was given and the starter still lives; it
        // carries the code and intent the closing activity set with setResult.
        if (how != null && how.requestCode >= 0 && how.starter != null && !how.starter.isDestroyed()) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(how.starter).receiveResult(how.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        // The activity below comes back only when the closed one was in front and the caller asks
        // for it; the CLEAR_TASK and CLEAR_TOP paths pass false because another activity takes the
        // top right after.
        if (wasFront && resumeBelow && !stack.isEmpty()) {
            System.out.println("  back to " + front().getClass().getName());
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Runs what is due on the main looper, then starts and closes activities until nothing changes. */
    private void settle() {
        // At most 50 rounds, so an app that keeps starting activities cannot hold the run forever;
        // each round first runs the work due on the main looper.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Application app = RuntimeEnvironment.getApplication();
            List<Intent> intents = new ArrayList<>();
            // Takes every activity start the app has asked for since the last round.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                intents.add(i);
            }
            // The front activity's start-for-result requests give request codes, matched to the
            // taken intents by identity; an intent with no match starts with -1 and will get no
            // result.
            Map<Intent, Integer> codes = new IdentityHashMap<>();
            Activity front = front();
            if (front != null) {
                ShadowActivity shadow = shadowOf(front);
                for (ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult(); r != null;
                        r = shadow.getNextStartedActivityForResult()) {
                    codes.put(r.intent, r.requestCode);
                }
            }
            // getNextStartedActivity hands out the most recent intent first, so reversing launches
            // them in the order the app asked.
            Collections.reverse(intents);
            for (Intent intent : intents) {
                Integer code = codes.get(intent);
                // Every intent of the round gets as its starter the activity that was in front
                // when the round began.
                launch(intent, front, code == null ? -1 : code);
                changed = true;
            }
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                startService(i);
                changed = true;
            }
            for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
                stopService(appClass(i, Service.class));
                changed = true;
            }
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                // Services that called stopSelf are destroyed as well.
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    stopService(c.get().getClass());
                    changed = true;
                }
            }
            // Scanned from the top down; each finishing or destroyed activity is closed, which
            // sends its result and resumes the one below.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (i < stack.size() && (stack.get(i).get().isFinishing() || stack.get(i).get().isDestroyed())) {
                    System.out.println("  " + stack.get(i).get().getClass().getName() + " finished");
                    close(stack.get(i), true);
                    changed = true;
                }
            }
            // A round that changed nothing ends the loop; otherwise the next round runs the looper
            // again for work the changes posted.
            if (!changed) {
                return;
            }
        }
    }

    // ---- steps

    private void step(String line) throws Exception {
        // The verb is split off at the first whitespace and lower-cased; the trimmed rest is the
        // argument, empty when there is none.
        String[] words = line.split("\\s+", 2);
        String verb = words[0].toLowerCase(Locale.ROOT);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (verb) {
            case "click": {
                // A quoted target keeps its spaces; only the quoted text is used and anything
                // after it is dropped.
                arg = arg.startsWith("\"") ? split(arg)[0] : arg;
                View view = find(arg);
                if (view == null) {
                    System.out.println("  no visible view with id or text \"" + arg + "\"");
                } else {
                    click(view);
                }
                break;
            }
            case "type": {
                String[] parts = split(arg);
                View view = find(parts[0]);
                if (!(view instanceof EditText)) {
                    System.out.println("  no visible edit field with id or hint \"" + parts[0] + "\"");
                } else {
                    EditText edit = (EditText) view;
                    // Focus comes first so the field behaves as one being typed in; the cursor is
                    // then put after the text, where typing would leave it.
                    edit.requestFocus();
                    edit.setText(parts[1]);
                    edit.setSelection(edit.getText().length());
                }
                break;
            }
            case "back":
                press(KeyEvent.KEYCODE_BACK, 1, false);
                break;
            case "key": {
                String[] parts = arg.split("\\s+");
                // Names such as KEYCODE_DPAD_DOWN are upper-cased first, so steps may write them
                // in lower case; an unknown name is reported and the step does nothing.
                int code = KeyEvent.keyCodeFromString(parts[0].toUpperCase(Locale.ROOT));
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    System.out.println("  unknown key " + parts[0]);
                    break;
                }
                boolean hold = parts.length > 1 && parts[1].equals("long");
                // A second word long holds the key; a number repeats it, so key KEYCODE_DPAD_DOWN
                // 3 presses down three times.
                press(code, parts.length > 1 && !hold ? Integer.parseInt(parts[1]) : 1, hold);
                break;
            }
            case "wait":
                pass(Long.parseLong(arg));
                break;
            case "pick":
            case "cancel": {
                // Only a system activity that an activity started can be answered, since the
                // result goes to that starter.
                if (systemActivity == null || systemActivity.starter == null) {
                    System.out.println("  no system activity is waiting for an answer");
                    break;
                }
                Started pending = systemActivity;
                // Cleared before answering, so each pending request is answered once.
                systemActivity = null;
                if (verb.equals("cancel")) {
                    shadowOf(pending.starter).receiveResult(pending.intent, Activity.RESULT_CANCELED, null);
                } else {
                    Uri uri = arg.startsWith("content:") || arg.startsWith("file:") ? Uri.parse(arg)
                            : new Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY)
                                    .path(new File(arg).getAbsolutePath()).build();
                    // Read and write grants go with the answer, as a document picker's result
                    // carries them.
                    Intent data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    System.out.println("  answering with " + uri);
                    shadowOf(pending.starter).receiveResult(pending.intent, Activity.RESULT_OK, data);
                }
                break;
            }
            case "data":
                server.useData(arg);
                break;
            case "launch":
                // A copy of the saved launcher intent, so nothing this launch changes on it
                // reaches the one kept.
                launch(new Intent(main), null, -1);
                break;
            default:
                System.out.println("  unknown step \"" + verb + "\"");
        }
    }

    /** "a b c" gives a and "b c"; a quoted first word may hold spaces: "\"a b\" c" gives a b and c. */
    private static String[] split(String arg) {
        // A closing quote found after the opening one marks the quoted word; without one the
        // argument is split at the first whitespace with the quote kept, and a single word gives
        // an empty rest.
        int end = arg.startsWith("\"") ? arg.indexOf('"', 1) : -1;
        if (end > 0) {
            return new String[] {arg.substring(1, end), arg.substring(end + 1).trim()};
        }
        String[] parts = arg.split("\\s+", 2);
        return new String[] {parts[0], parts.length > 1 ? parts[1] : ""};
    }

    /** Lets ms milliseconds pass: the main looper's clock and, in real time, background threads. */
    private void pass(long ms) throws InterruptedException {
        // Steps of 50 ms: each sleeps 50 ms of real time for background threads, moves the looper
        // clock by 50 ms or by what is left, then settles; wait 120 gives clock slices of 50, 50
        // and 20 ms.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            settle();
        }
    }

    private void press(int code, int times, boolean hold) {
        for (int i = 0; i < times; i++) {
            // Each press goes to the window in front at that moment, which an earlier press may
            // have changed; with no window the remaining presses are dropped.
            View window = frontWindow();
            if (window == null) {
                return;
            }
            if (window.getViewRootImpl() != null && window.isInTouchMode()) {
                // As on a device, a key press leaves touch mode, so that focus shows and moves.
                window.getViewRootImpl().touchModeChanged(false);
                shadowOf(Looper.getMainLooper()).idle();
            }
            long now = SystemClock.uptimeMillis();
            // Whether some view used the down event decides whether focus is moved by hand after
            // the up.
            boolean handled = window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            if (hold) {
                // A hold lets 600 ms pass on the looper clock, then sends a repeat marked
                // FLAG_LONG_PRESS, as a held key does, before the up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                window.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1,
                        0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
            }
            window.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
            if (!handled) {
                moveFocus(window, code);
            }
            settle();
        }
    }

    /** What the view root does with an arrow or TAB key that no view used: focus moves that way. */
    private static void moveFocus(View window, int code) {
        // Only the four arrows and TAB move focus; any other key maps to 0 and nothing moves.
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_TAB ? View.FOCUS_FORWARD : 0;
        if (direction == 0) {
            return;
        }
        View focused = window.findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        // With nothing focused the window takes focus in that direction; when the search finds no
        // next view, focus stays where it was.
        if (focused == null) {
            window.requestFocus(direction);
        } else if (next != null) {
            next.requestFocus(direction);
        }
    }

    private static void click(View view) {
        // Walks up from the found view to the first clickable view, so a text inside a clickable
        // row clicks the row; a view whose parent is an AdapterView gets an item click at its
        // position instead, and if neither turns up the view itself is clicked.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    /** A shown view of the front window: by id name first, else by text, hint or content description. */
    private View find(String spec) {
        Application app = RuntimeEnvironment.getApplication();
        // android:NAME looks up a framework id; a name that is no id gives 0, and then only the
        // text search runs.
        boolean framework = spec.startsWith("android:");
        int id = app.getResources().getIdentifier(framework ? spec.substring(8) : spec, "id",
                framework ? "android" : app.getPackageName());
        List<View> windows = windows();
        // Windows are searched front first, so a dialog's view wins over one behind it.
        Collections.reverse(windows);
        for (View window : windows) {
            if (id != 0) {
                View v = window.findViewById(id);
                if (v != null && v.isShown()) {
                    return v;
                }
            }
            // An exact match anywhere in the window beats a partial one, so Play finds a button
            // labelled Play before one labelled Play all.
            View v = byText(window, spec, true);
            if (v == null) {
                v = byText(window, spec, false);
            }
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View byText(View v, String text, boolean exact) {
        // A view not shown is skipped together with everything under it.
        if (!v.isShown()) {
            return null;
        }
        List<CharSequence> labels = new ArrayList<>();
        // The content description, and for text views the text and hint, are each trimmed; exact
        // compares ignoring case, otherwise containment is checked on lower-cased text; children
        // are then searched depth first in child order.
        labels.add(v.getContentDescription());
        if (v instanceof TextView) {
            labels.add(((TextView) v).getText());
            labels.add(((TextView) v).getHint());
        }
        for (CharSequence label : labels) {
            if (label != null && label.length() > 0) {
                String s = label.toString().trim();
                if (exact ? s.equalsIgnoreCase(text) : s.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    return v;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- what the screen shows

    /** The front activity's window and the windows (dialogs, popups) in front of it, front one last. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity front = front();
        if (front == null) {
            return out;
        }
        View decor = front.getWindow().getDecorView();
        out.add(decor);
        // WindowManagerGlobal lists every root view currently added to the window manager, the
        // activities' windows among them.
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> activityWindows = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            activityWindows.add(c.get().getWindow().getDecorView());
        }
        // A dialog shown in onCreate is added before the activity's own window: start after the one below.
        int below = stack.size() < 2 ? -1 : all.indexOf(stack.get(stack.size() - 2).get().getWindow().getDecorView());
        for (int i = below + 1; i < all.size(); i++) {
            View root = all.get(i);
            // Windows of activities are skipped, as are roots that are not visible or not
            // attached.
            if (!activityWindows.contains(root) && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) {
                out.add(root);
            }
        }
        return out;
    }

    /**
     * The last window is the one in front: a dialog or popup when one shows, else the activity's
     * own window; null with no activity.
     */
    private View frontWindow() {
        List<View> windows = windows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    private void report(String step) throws Exception {
        Activity front = front();
        System.out.println("activity: " + (front == null ? "(none: the app shows no activity)" : front.getClass().getName()));
        // Only toasts shown since the last report are printed; each text is read from the toast's
        // shadow field text.
        if (ShadowToast.shownToastCount() > toasts) {
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (int i = toasts; i < shown.size(); i++) {
                Object text = ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text");
                System.out.println("toast: " + text);
            }
            toasts = ShadowToast.shownToastCount();
        }
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
        // Only notifications posted since the last report are printed, as title / text.
        for (int i = notifications; i < posted.size(); i++) {
            System.out.println("notification: " + posted.get(i).extras.getString(Notification.EXTRA_TITLE) + " / "
                    + posted.get(i).extras.getString(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();
        // With no activity nothing further is printed and no screenshot is taken.
        if (front == null) {
            return;
        }
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            // Every window after the first is a dialog or popup, named by its window title when it
            // has window layout params, else by its class.
            if (i > 0) {
                ViewGroup.LayoutParams params = windows.get(i).getLayoutParams();
                System.out.println("dialog or popup in front: " + (params instanceof WindowManager.LayoutParams
                        ? ((WindowManager.LayoutParams) params).getTitle() : windows.get(i).getClass().getSimpleName()));
            }
            List<String> lines = new ArrayList<>();
            texts(windows.get(i), false, lines);
            for (String line : lines) {
                System.out.println("  " + line);
            }
        }
        System.out.println("screenshot: " + screenshot(windows, step));
    }

    /** Shown texts, hints of empty fields and labelled clickable images; » marks what has focus. */
    private static void texts(View v, boolean focused, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree; the focus flag is passed down, so
        // everything inside a focused view gets the mark.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        focused |= v.isFocused();
        String mark = focused ? "» " : "";
        String id = "";
        // Only ids from 0x01000000 up are looked up as resources, with android: added for
        // framework ids; a lookup that fails leaves the id out.
        if (v.getId() >= 0x01000000) {
            try {
                String pkg = v.getResources().getResourcePackageName(v.getId());
                id = "  #" + (pkg.equals("android") ? "android:" : "") + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // an id made at run time
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Checkboxes, switches and other compound buttons are prefixed [x] or [ ].
            String check = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
            // A view with text prints it on one line; an empty one is listed only as an edit
            // field's hint, or as (no text) when it is a compound button or clickable.
            if (t.getText().length() > 0) {
                out.add(mark + check + t.getText().toString().replace('\n', ' ') + id);
            } else if (t instanceof EditText && t.getHint() != null) {
                out.add(mark + "[" + t.getHint() + "]" + id);
            } else if (!check.isEmpty() || v.isClickable()) {
                out.add(mark + check + "(no text)" + id);
            }
        } else if (v instanceof ImageView && (v.isClickable() || v.isFocusable()) && (!id.isEmpty() || v.getContentDescription() != null)) {
            out.add(mark + "<image" + (v.getContentDescription() != null ? " " + v.getContentDescription() : "") + ">" + id);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), focused, out);
            }
        }
    }

    /** Draws the activity's window and, dimmed behind them, the windows in front of it, centred. */
    private String screenshot(List<View> windows, String step) throws Exception {
        // The activity's window sets the bitmap size, at least 1 by 1 for a window not yet laid
        // out.
        View decor = windows.get(0);
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View window : windows.subList(1, windows.size())) {
            // Each window in front first dims everything drawn so far with translucent black, then
            // is drawn centred: a 400-wide dialog on a 960-wide screen starts at x 280.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // The shot number, then the step with each run of other characters turned into a dash and
        // dashes at both ends removed: step click Log in as the fourth shot gives
        // 03-click-Log-in.png.
        String name = String.format(Locale.ROOT, "%02d-%s.png", shots++,
                step.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", ""));
        // Names over 60 characters are cut to 56 and given .png again, 60 characters in all.
        File file = new File(screens, name.length() > 60 ? name.substring(0, 56) + ".png" : name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
