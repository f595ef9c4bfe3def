/*
 * Works out the video frame rate from several sources, snaps it to a standard rate and, when the
 * binding reports support, posts a FrameRateApplier with that rate to the main thread.
 * detectFramerate tries sources from most to least reliable: the player's current video format,
 * each video track format, sampled decoder output counts, then the estimator's last value. Every
 * candidate goes through reportFramerate, which keeps currentFps and currentSource and drops
 * lower-priority sources, estimator jitter and near-duplicates. loadTuning reads clamped
 * thresholds from preferences and lazily creates the estimator and ControllerBinding;
 * attachToPlayer runs it before wiring listeners. Periodic checks use checkRunnable on the
 * activity's shared main handler, which scheduleCheck debounces and reset cancels.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.ui.ChannelBrowserCallbacks;
import app.ui.ControllerBinding;

import app.iptv.util.ObjectHolder;

import app.callback2.DispatchHolder;

import app.display.RefreshListener;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import video.VideoFormatParser;

/**
 * Controller responsible for automatic framerate detection and switching.
 */
public final class AutoFramerateController {

    /**
     * Supplies the activity whose player, view, readiness flag and handler are used, and receives
     * refresh() after each accepted or cleared rate.
     */
    public final ChannelBrowserCallbacks host;
    public final PlayerSettings settings;
    /**
     * Null until loadTuning creates it; applyAutoFramerate does nothing and no rate is applied to
     * the display while it is null.
     */
    public ControllerBinding manager;
    // Standard video framerates (including common broadcast rates)
    public static final float[] STANDARD_FRAME_RATES = {
            23.976f, 24.000f, 25.000f, 29.970f, 30.000f,
            48.000f, 50.000f, 59.940f, 60.000f, 90.000f, 100.000f, 120.000f
    };

    // Framerate detection state
    public float currentFps = 0f;
    /**
     * Label of the source that set currentFps; sourcePriority of this label decides whether a new
     * report may replace it, and an empty label has priority 0.
     */
    public String currentSource = "";
    /**
     * Created once in loadTuning; its estimatedFps is the last-resort value in detectFramerate and
     * it is fed every format rate in reportFormat.
     */
    public FrameRateEstimator estimator;
    /**
     * Kept across attachToPlayer calls so the same instance is removed before it is added again,
     * avoiding double registration on one player.
     */
    public AnalyticsListener analyticsListener;
    public ExecutorService executor;

    // Tuning parameters (loaded from preferences)
    public float jitterFps = 2.0f;
    /**
     * Together with jitterFps: an estimator report that differs by less than jitterFps and comes
     * within this many ms of the last accepted estimator report is dropped; clamped to 500–60000
     * ms.
     */
    public long minIntervalMs = 6000L;
    /**
     * Clamped to 0.1–5.0 fps in loadTuning; used when deciding whether an estimator report may
     * displace a more reliable source.
     */
    public float overrideDeltaFps = 1.5f;
    /**
     * Clamped to 1–12, and smoothMinSamples is clamped to at most this value, so the minimum
     * sample count cannot exceed the window.
     */
    public int smoothWindow = 5;
    public int smoothMinSamples = 3;

    /**
     * host.activity must already be available because the player settings are read here, at
     * construction.
     */
    public AutoFramerateController(ChannelBrowserCallbacks host) {
        this.host = host;
        this.settings = host.activity.getPlayerSettings();
    }

    /**
     * A single shared instance, so removeCallbacks can cancel a pending check; scheduleCheck posts
     * it, while reset and each accepted rate cancel it.
     */
    public final AutoFramerateTask checkRunnable = new AutoFramerateTask(this, 0);

    // Anti-jitter / throttling
    public long lastRenderedFrames = -1;
    /**
     * Baseline for decoder-counter sampling; lastRenderedFrames of -1 means no baseline exists
     * yet, so the next sample only records one.
     */
    public long lastSampleTime = 0;
    /**
     * Time of the last accepted estimator report; set to 0 when another source wins, so the next
     * estimator report falls outside the anti-jitter window.
     */
    public long lastEstimateTime = 0;
    /**
     * Cleared on every scheduleCheck call.
     */
    public int sampleCount = 0;
    public boolean started = false;
    public String lastLabel = "";

    /**
     * Maps framerate to standard rates based on common display frequencies
     */
    public static float snapToStandardRate(float fps) {
        // Zero stands for "unknown" to callers, so invalid input maps to 0. Otherwise the nearest
        // entry wins, and on a tie the earlier entry is kept because the comparison is strict. For
        // example, 29.5 gives 29.970 (delta 0.47 against 0.5), 24.5 gives 24.000 (tie with 25),
        // and 200 gives 120.000, since there is no upper cutoff.
        if (fps <= 0f || Float.isNaN(fps) || Float.isInfinite(fps)) {
            return 0f;
        }
        float best = fps;
        float bestDelta = Float.MAX_VALUE;
        for (float rate : STANDARD_FRAME_RATES) {
            float delta = Math.abs(fps - rate);
            if (delta < bestDelta) {
                best = rate;
                bestDelta = delta;
            }
        }
        return best;
    }

    /**
     * Returns a short HDR label for the given format, or an empty string.
     */
    public static String getHdrLabel(Format format) {
        if (format == null) {
            return "";
        }
        String mime = format.sampleMimeType;
        // Dolby Vision is identified by MIME type alone, so it is checked before colorInfo. The
        // transfer function is checked before the color space, so BT.2020 with PQ reads as HDR10
        // and BT.2020 with another transfer reads as HDR.
        if (mime != null && mime.startsWith("video/dolby-vision")) {
            return "Dolby Vision";
        }
        ColorInfo colorInfo = format.colorInfo;
        if (colorInfo == null) {
            return "";
        }
        int transfer = colorInfo.colorTransfer;
        if (transfer == C.COLOR_TRANSFER_HLG) {
            return "HLG";
        }
        if (transfer == C.COLOR_TRANSFER_ST2084) {
            return "HDR10";
        }
        if (colorInfo.colorSpace == C.COLOR_SPACE_BT2020) {
            return "HDR";
        }
        return "";
    }

    /**
     * Reliability of a framerate source: higher is more reliable.
     */
    public static int sourcePriority(String source) {
        if (source == null) {
            return 0;
        }
        // Matching is by case-insensitive substring, so "VideoFormat", "Track 2" and "Track 0
        // (SPS)" get 3, "DecoderCounters" gets 2, "Estimator" gets 1, and empty or unrecognised
        // labels get 0.
        String s = source.toLowerCase(Locale.US);
        if (s.contains("mediaextractor") || s.contains("videoformat") || s.contains("track")) {
            return 3;
        }
        if (s.contains("decoder") || s.contains("autodetection")) {
            return 2;
        }
        if (s.contains("estimator")) {
            return 1;
        }
        return 0;
    }

    public static boolean isLiveUrl(@Nullable String url) {
        if (url == null) return false;
        // Defaults to live; only the path segments and query keys below mark a URL as non-live.
        // For example, "?start=10&duration=60" is non-live, while "?start=10" alone is still live.
        String u = url.toLowerCase();

        // Treat common timeshift/catchup/VOD-like URLs as non-live.
        if (u.contains("/movie/") || u.contains("/series/")) return false;
        if (u.contains("/timeshift/") || u.contains("/catchup/") || u.contains("/replay/")) return false;

        // Query-string hints.
        if (u.contains("timeshift=")) return false;
        if (u.contains("catchup=")) return false;
        //noinspection RedundantIfStatement
        if (u.contains("start=") && u.contains("duration=")) return false;

        return true;
    }

    /**
     * Applies framerate change if necessary
     */
    public void applyAutoFramerate() {
        // Requires loadTuning to have created manager and the activity to have both player and
        // view. It re-reads the mode, then schedules the first check after 500 ms.
        if (manager != null) {
            VideoPlayerActivity_TV activity = host.activity;
            if (activity.player != null && activity.playerView != null) {
                try {
                    applyModeFromPrefs();
                    scheduleCheck(true);
                } catch (Exception e) {
                    Log.e(TAG, "Erreur lors de l'application auto-framerate", e);
                }
            }
        }
    }

    /**
     * Initialize or update framerate tuning parameters from preferences.
     */
    public void loadTuning() {
        VideoPlayerActivity_TV activity = host.activity;
        // Ensure the main handler exists.
        getMainHandler();

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            float j = prefs.getFloat("pref_framerate_jitter_fps", 2.0f);
            if (Float.isNaN(j) || Float.isInfinite(j)) {
                j = 2.0f;
            }
            // Example: a stored 8.0 becomes 5.0, 0.0 becomes 0.1, and NaN falls back to 2.0.
            this.jitterFps = Math.max(0.1f, Math.min(5.0f, j));

            long interval = prefs.getLong("pref_framerate_min_interval_ms", 6000L);
            // Example: 100 ms becomes 500 ms and 120000 ms becomes 60000 ms.
            this.minIntervalMs = Math.max(500L, Math.min(60000L, interval));

            float override = prefs.getFloat("pref_framerate_override_delta_fps", 1.5f);
            if (Float.isNaN(override) || Float.isInfinite(override)) {
                override = 1.5f;
            }
            this.overrideDeltaFps = Math.max(0.1f, Math.min(5.0f, override));

            long win = prefs.getInt("pref_framerate_smooth_window", 5);
            this.smoothWindow = (int) Math.max(1L, Math.min(12L, win));

            long minSamples = prefs.getInt("pref_framerate_smooth_min_samples", 3);
            // Example: window 4 with a stored minimum of 6 gives 4.
            this.smoothMinSamples = (int) Math.max(1L, Math.min((long) this.smoothWindow, minSamples));
        } catch (Exception e) {
            Log.w(TAG, "Framerate tuning parameters reverted to defaults", e);
            this.jitterFps = 2.0f;
            this.minIntervalMs = 6000L;
            this.overrideDeltaFps = 1.5f;
            this.smoothWindow = 5;
            this.smoothMinSamples = 3;
        }

        // Built only once. The controller is passed in as both listener and adjuster through
        // FrameRateEstimatorAdapter instances, and as the sample-limit source through
        // DispatchHolder.
        if (estimator == null) {
            estimator = new FrameRateEstimator(
                    new FrameRateEstimatorAdapter(this),
                    new DispatchHolder(this, 29),
                    new FrameRateEstimatorAdapter(this),
                    TAG
            );
        }

        try {
            if (manager == null) {
                manager = new ControllerBinding(activity);
            }
            // Determine auto-framerate mode from preferences.
            manager.autoFrameRateEnabled = ObjectHolder.getInstance(activity).getAutoFramerateMode() == 1;

            // Replaced on every loadTuning call, so repeated attaches leave one listener referring
            // to this controller.
            manager.listener = new RefreshListener(this);

            Log.d(TAG, "AutoFramerateManager initialisé - Support: " + manager.isSupported());
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de l'initialisation de l'auto-framerate", e);
        }
    }

    /**
     * Attaches the analytics listener and the estimator to the given player.
     */
    public void attachToPlayer(final ExoPlayer player) {
        loadTuning();

        // A null player still gets tuning, estimator and manager set up, because loadTuning runs
        // first.
        if (player == null) return;

        try {
            // Removing first makes repeated attaches to the same player register the listener only
            // once.
            if (analyticsListener != null) {
                player.removeAnalyticsListener(analyticsListener);
            }
            AnalyticsListener listener = analyticsListener;
            if (listener == null) {
                listener = new PlayerAnalyticsListener(this);
                analyticsListener = listener;
            }
            analyticsListener = listener;
            player.addAnalyticsListener(analyticsListener);

            if (estimator != null && isEstimatorEnabled()) {
                FrameRateEstimator est = estimator;
                ExoPlayer previous = est.player;
                // The estimator moves only when the player differs: it clears itself from the
                // previous player (a no-op for null), then registers on the new one.
                if (previous != player) {
                    est.detachFromPlayer(previous);
                    player.setVideoFrameMetadataListener(est);
                    Log.d(est.tag, "FrameRateEstimator attachToPlayer");
                    est.player = player;
                }
            }

            applyModeFromPrefs();
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de l'attachement auto-framerate", e);
        }
    }

    /**
     * Apply auto-framerate mode from shared preferences and push it to AutoFramerateManager.
     */
    public void applyModeFromPrefs() {
        try {
            // Read again on each call, so a preference change takes effect the next time a mode is
            // applied.
            int mode = ObjectHolder.getInstance(host.activity).getAutoFramerateMode();
            if (manager != null) {
                manager.autoFrameRateEnabled = mode == 1;
            }
        } catch (Exception e) {
            Log.w(TAG, "Impossible d'appliquer le mode auto-framerate depuis les préférences", e);
        }
    }

    private static final String TAG = "AutoFramerateCtrl";

    /**
     * Détecte le framerate depuis différentes sources.
     * Analyse TOUTES les pistes vidéo pour une détection complète.
     */
    public float detectFramerate() {
        // Once any source has been accepted, later calls return the cached currentFps until reset
        // clears it; an exception yields 0.
        VideoPlayerActivity_TV host = this.host.activity;
        try {
            Log.d(TAG, "=== Début détection framerate ===");

            // Framerate already known: return it directly.
            if (currentFps > 0f) {
                Log.d(TAG, String.format(Locale.US, "Framerate connu (%s): %.3f", currentSource, currentFps));
                return currentFps;
            }

            ExoPlayer player = host.player;
            if (player != null) {
                // Method 1: Direct check via video format
                Format videoFormat = player.getVideoFormat();
                Log.d(TAG, "Player.getVideoFormat(): " + (videoFormat != null ? videoFormat.toString() : "null"));
                // reportFormat may reject the rate (below 20 fps or a lower priority), so
                // acceptance is tested through currentFps, not the format's own value.
                reportFormat(videoFormat, "VideoFormat");
                if (currentFps > 0F) return currentFps;

                // Method 2: Analyze ALL tracks to find video tracks
                Tracks tracks = player.getCurrentTracks();
                // Video tracks are tried in group and index order, and the first one whose rate is
                // accepted ends the search.
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() == C.TRACK_TYPE_VIDEO) {
                        for (int i = 0; i < group.length; i++) {
                            Format format = group.getTrackFormat(i);
                            reportFormat(format, "Track " + i);
                            if (currentFps > 0F) return currentFps;
                        }
                    }
                }

                // Method 3: Decoder counters sampling (throttled)
                if (host.player != null) {
                    DecoderCounters dc = host.player.getVideoDecoderCounters();
                    if (dc != null) {
                        // Refreshes the counters before the rendered count is read.
                        dc.ensureUpdated();
                        long now = SystemClock.elapsedRealtime();
                        long frames = dc.renderedOutputBufferCount;
                        float observed = 0f;
                        // A rate is computed only when at least 12 frames and 400 ms separate two
                        // calls; any shorter gap just moves the baseline forward. For example, 30
                        // frames over 1000 ms give 30.000, 60 frames over 1001 ms give about
                        // 59.94, which snaps to 59.940, and results outside 15–120 give nothing.
                        if (lastRenderedFrames >= 0 && now > lastSampleTime) {
                            long df = frames - lastRenderedFrames;
                            long dt = now - lastSampleTime;
                            if (df >= 12 && dt >= 400) { // robust sampling
                                float obs = (df * 1000f) / dt;
                                lastRenderedFrames = frames;
                                lastSampleTime = now;
                                // Guard against implausible values
                                if (obs >= 15f && obs <= 120f) {
                                    observed = snapToStandardRate(obs);
                                }
                            } else {
                                lastRenderedFrames = frames;
                                lastSampleTime = now;
                            }
                        } else {
                            lastRenderedFrames = frames;
                            lastSampleTime = now;
                        }
                        if (observed > 0F) {
                            reportFramerate("DecoderCounters", observed);
                            return observed;
                        }
                    }
                }
            }
            // Method 4: Use estimator as fallback
            if (estimator != null && isEstimatorEnabled()) {
                // The raw estimate is passed on here; reportFramerate snaps it and enforces the
                // estimator gating.
                float est = estimator.estimatedFps;
                if (est > 0) {
                    reportFramerate("Estimator", est);
                    return est;
                }
            }
            return currentFps;

        } catch (Exception e) {
            Log.w(TAG, "Erreur lors de la détection du framerate", e);
            return 0f;
        }
    }

    /**
     * The handler is stored on the activity, so the controller and the activity share one
     * main-looper handler; checkRunnable must be posted and removed on that same instance.
     */
    public Handler getMainHandler() {
        VideoPlayerActivity_TV activity = host.activity;
        if (activity.mainHandler == null) {
            activity.mainHandler = new Handler(Looper.getMainLooper());
        }
        return activity.mainHandler;
    }

    /**
     * Réinitialise l'état de détection
     */
    public void reset() {
        // Clearing currentFps before host.refresh lets the host see the cleared state; the pending
        // check is cancelled and the decoder baseline is dropped, but sampleCount and lastLabel
        // keep their values.
        currentFps = 0f;
        currentSource = "";
        host.refresh();
        if (estimator != null) estimator.reset();
        started = false;
        getMainHandler().removeCallbacks(checkRunnable);
        lastRenderedFrames = -1;
        lastSampleTime = 0;
        lastEstimateTime = 0;
    }

    public boolean isEstimatorEnabled() {
        VideoPlayerActivity_TV activity = host.activity;
        // Read on every call, so toggling the preference or the activity's readiness takes effect
        // immediately.
        return activity.isReady
                && !((SharedPreferences) ObjectHolder.getInstance(activity).primary).getBoolean("framerate_estimator_disabled", false);
    }

    public void scheduleCheck(boolean firstRun) {
        // Gives up and cancels any pending check only when there is no supported manager and the
        // activity is also not ready.
        if ((manager == null || !manager.isSupported()) && !host.activity.isReady) {
            getMainHandler().removeCallbacks(checkRunnable);
            return;
        }
        // Debounce the check
        Handler h = getMainHandler();
        // Debounces: repeated calls leave only the latest post, which fires after 500 ms on the
        // first run and after 1200 ms otherwise.
        h.removeCallbacks(checkRunnable);
        sampleCount = 0;
        h.postDelayed(checkRunnable, firstRun ? 500L : 1200L);
    }

    public void reportFormat(Format f, String source) {
        if (f == null) return;
        float fps = f.frameRate;
        String label = source;
        // When the format has no rate, it is parsed from the codec initialization data. The "
        // (SPS)" suffix still contains the original label, so the priority is unchanged.
        if (fps == Format.NO_VALUE || fps <= 0f) {
            float parsed = VideoFormatParser.extractFrameRate(f.sampleMimeType, f.initializationData);
            if (parsed > 0f) {
                label = source + " (SPS)";
                fps = parsed;
            }
        }
        if (fps == Format.NO_VALUE || fps <= 0f) return;
        if (estimator != null && isEstimatorEnabled()) {
            // The estimator receives container rates too, so its estimatedFps follows the format
            // before timestamp sampling has gathered enough frames.
            estimator.submitRate(fps);
        }
        reportFramerate(label, fps);
    }

    public void reportFramerate(String source, float rate) {
        if (rate <= 0f) return;

        // Ignorer toute valeur trop basse: seuil de fiabilité minimal (~20 fps)
        if (rate < 20f) {
            Log.d(TAG, String.format(Locale.US, "Framerate ignoré car trop faible (%.3f fps) via %s", rate, source));
            return;
        }

        String src = source == null ? "" : source.toLowerCase(Locale.US);
        boolean isDecoderHint = src.contains("decoder") || src.contains("autodetection");
        boolean isEstimator = src.contains("estimator");

        float normalized = snapToStandardRate(rate);
        if (normalized <= 0f) return;

        if (isEstimator && !isEstimatorEnabled()) {
            return;
        }

        int newPrio = sourcePriority(source);
        int curPrio = sourcePriority(currentSource);

        // Ne pas remplacer une source plus fiable (newPrio < curPrio)
        if (currentFps > 0f && newPrio < curPrio) {
            Log.d(TAG, String.format(Locale.US,
                    "Framerate ignoré: source %s (prio %d) moins fiable que %s (prio %d)",
                    source, newPrio, currentSource, curPrio));
            return;
        }

        // Gating des estimations basées sur l'estimateur
        if (isEstimator && currentFps > 0f) {
            float delta = Math.abs(normalized - currentFps);
            long now = SystemClock.elapsedRealtime();
            // Si la source actuelle est plus fiable et que la variation est petite, on ignore
            if (curPrio > newPrio && delta < overrideDeltaFps) {
                Log.d(TAG, String.format(Locale.US, "FramerateEstimator ignoré: source actuelle %s plus fiable (delta=%.3f fps)", currentSource, delta));
                return;
            }
            // Applique la fenêtre anti-jitter sur variations mineures
            if (delta < jitterFps && (now - lastEstimateTime) < minIntervalMs) {
                Log.d(TAG, String.format(Locale.US, "FramerateEstimator ignoré: variation mineure (%.3f fps) dans la fenêtre de cache", delta));
                return;
            }
        }

        // Éviter oscillations même pour mêmes sources
        if (currentFps > 0f && Math.abs(normalized - currentFps) <= 0.3f && source.equals(currentSource)) {
            return;
        }

        float oldFps = currentFps;
        String oldSource = currentSource;
        currentFps = normalized;
        currentSource = source;
        if (isEstimator) {
            lastEstimateTime = SystemClock.elapsedRealtime();
        } else {
            // Zeroing here lets the next estimator report skip the anti-jitter window.
            lastEstimateTime = 0L;
        }
        host.refresh();

        Handler h = getMainHandler();
        // An accepted rate makes any pending check unnecessary, so the check is cancelled.
        h.removeCallbacks(checkRunnable);
        boolean transitionFromZero = oldFps <= 0f;
        boolean materialChange = Math.abs(normalized - oldFps) >= 1.0f;
        boolean sourceChange = !source.equals(oldSource);
        if (transitionFromZero || materialChange || sourceChange) {
            Log.i(TAG, String.format(Locale.US, "Framerate détecté via %s: %.3f", source, normalized));
        }
        // Apply on the main thread only if the manager supports it
        if (manager != null && manager.isSupported()) {
            h.post(new FrameRateApplier(this, normalized, 0));
        }
    }
}
