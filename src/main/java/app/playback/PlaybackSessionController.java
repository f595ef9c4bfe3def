/*
 * Ties a playback session to an ExoPlayer and its activity. attach stores both, starts playback
 * and posts the watchdog task on a main-looper handler; checkWatchdog reposts it every 1200 ms
 * while attached and calls resumeLive once the player has ended. retryTimeshift rebuilds the
 * source for a URL through the activity, restarts the player and records the URL via
 * updateTimeshiftUrl. reset drops both references and cancels the pending task, and two static
 * helpers rewrite and recognise catch-up URLs.
 */
package app.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.Locale;

import app.iptv.WatchdogRunnable;

import app.buffer.BufferPool;

import logging.DebugLog;

public final class PlaybackSessionController {
    public final Context context;
    public final BufferPool bufferPool;
    public final Handler handler;
    public final Timeline.Window window;
    /**
     * Posted by attach and reposted by checkWatchdog; attach and reset cancel any pending copy.
     */
    public final WatchdogRunnable watchdogTask;
    /**
     * Set together with activity by attach and cleared with it by reset; checkWatchdog acts only
     * while both are set and attached is true.
     */
    public ExoPlayer player;
    public VideoPlayerActivity_TV activity;
    public boolean resumed;
    public boolean attached;
    /**
     * Incremented by each successful resumeLive; zeroed by resetResumeStats and by
     * PlayerEventListener on STATE_READY.
     */
    public int resumeCount;
    public long lastResumeTime;
    public boolean timeshiftFlag;
    public String timeshiftUrl;
    public String lastTimeshiftUrl;
    public BufferConfig bufferConfig;
    /** Watchdog checks since the last reset. */
    public int idleCount;
    /** The catch-up is played through the path-based HLS form of officialCatchupUrl. */
    public boolean usingPathBasedCatchup;
    public String officialCatchupUrl;
    public Object retryState;

    public PlaybackSessionController(VideoPlayerActivity_TV activity) {
        BufferPool pool = new BufferPool(3);
        this.window = new Timeline.Window();
        this.resumed = false;
        this.attached = false;
        this.resumeCount = 0;
        this.lastResumeTime = 0L;
        this.timeshiftFlag = false;
        this.timeshiftUrl = null;
        this.lastTimeshiftUrl = null;
        this.watchdogTask = new WatchdogRunnable(this, 1);
        Context applicationContext = activity.getApplicationContext();
        context = applicationContext != null ? applicationContext : activity;
        bufferPool = pool;
        // Main looper, so the watchdog task runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static String buildTimeshiftUrl(String sourceUrl) {
        try {
            Uri parsed = Uri.parse(sourceUrl);
            String scheme = parsed.getScheme();
            String authority = parsed.getAuthority();
            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(authority)) {
                String username = parsed.getQueryParameter("username");
                String password = parsed.getQueryParameter("password");
                String stream = parsed.getQueryParameter("stream");
                String start = parsed.getQueryParameter("start");
                String duration = parsed.getQueryParameter("duration");
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(stream) && !TextUtils.isEmpty(start) && !TextUtils.isEmpty(duration)) {
                    // appendPath percent-encodes each value, so a password containing '/' stays
                    // one segment.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(scheme)
                            .encodedAuthority(authority)
                            .appendPath("timeshift")
                            .appendPath(username)
                            .appendPath(password)
                            .appendPath(stream)
                            .appendPath(start)
                            .appendPath(duration);
                    String result = builder.build().toString();
                    if (!result.endsWith("/")) {
                        result = result + "/";
                    }
                    // The slash ends the path; output=m3u8 follows it, so the URL still ends in m3u8.
                    return result + "?output=m3u8";
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception exception) {
            Log.w("PlaybackSessionCtrl",
                    "Unable to build timeshift path fallback", exception);
            return null;
        }
    }

    /**
     * Lowercased with Locale.US so the match ignores case whatever the device locale; null or
     * empty gives false.
     */
    public static boolean isTimeshiftUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        } else {
            String lowercaseUrl = urlString.toLowerCase(Locale.US);
            // && binds tighter than ||: any of the four substrings alone matches, but start= needs
            // duration= too, so ?start=5 gives false and /Replay/1 gives true. Every URL from
            // buildTimeshiftUrl matches through /timeshift/.
            return lowercaseUrl.contains("timeshift.php") || lowercaseUrl.contains("/timeshift/") || lowercaseUrl.contains("catchup") || lowercaseUrl.contains("replay") || lowercaseUrl.contains("start=") && lowercaseUrl.contains("duration=");
        }
    }

    /**
     * Null is ignored. If play throws, setPlayWhenReady(true) is tried once more on its own and a
     * second failure is swallowed.
     */
    public static void startPlayback(ExoPlayer exoPlayer) {
        if (exoPlayer == null) {
            return;
        }
        try {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.play();
        } catch (Exception exception) {
            try {
                exoPlayer.setPlayWhenReady(true);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * With the task cancelled the watchdog loop stops until the next attach; resumeCount and the
     * timeshift fields are kept.
     */
    public final void reset() {
        attached = false;
        player = null;
        activity = null;
        handler.removeCallbacks(watchdogTask);
    }

    /**
     * isQuickStart only picks the log label; every duration comes from config in milliseconds, and
     * the builder rejects inconsistent values such as a minimum below the playback threshold.
     */
    public final DefaultLoadControl createLoadControl(boolean isQuickStart, BufferConfig config) {
        String mode = isQuickStart ? "HLS" : "TS";
        Log.d("PlaybackSessionCtrl",
                String.format("LoadControl (%s): playback=%dms, min=%ds, max=%ds, rebuffer=%dms", mode,
                        config.bufferForPlaybackMs, config.minBufferMs / 1000, config.maxBufferMs / 1000,
                        config.bufferForPlaybackAfterRebufferMs));
        // The allocator preallocates 256 blocks of 64 KiB (16 MiB) and trims on reset; a target of
        // -1 lets the load control derive its byte target from the tracks, and time thresholds
        // take priority over it.
        return (new DefaultLoadControl.Builder())
                .setBufferDurationsMs(config.minBufferMs, config.maxBufferMs, config.bufferForPlaybackMs,
                        config.bufferForPlaybackAfterRebufferMs)
                .setAllocator(new DefaultAllocator(true, 65536, 256))
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
    }

    /**
     * Reads the activity's player, not the attached one. True only after the seek and play went
     * through; no player, a source that is not live catch-up, or any exception gives false.
     */
    public final boolean resumeLive(VideoPlayerActivity_TV activity, String reason) {
        Player player = activity.player;
        if (player != null)
            if (!activity.isLiveStream() || !activity.isMediaSourceCatchup) {
            } else {
                try {
                    Timeline timeline = player.getCurrentTimeline();
                    if (timeline != null && !timeline.isEmpty()) {
                        int index = player.getCurrentMediaItemIndex();
                        // With no current index the last window is used, so three windows give
                        // index 2.
                        if (index == C.INDEX_UNSET) {
                            index = Math.max(0, timeline.getWindowCount() - 1);
                        }

                        timeline.getWindow(index, window);
                        player.seekToDefaultPosition(index);
                    } else {
                        player.seekToDefaultPosition();
                    }

                    player.play();
                    activity.resetWatchdogTimes();
                    ++resumeCount;
                    Log.d("PlaybackSessionCtrl", "Resumed live playback (" + reason + ")");
                    activity.updatePositionText(player.getCurrentPosition());
                    activity.setHintVisible(false);
                    return true;
                } catch (Exception exception) {
                    Log.w("PlaybackSessionCtrl", "Failed to resume live playback (" + reason + ")", exception);
                    return false;
                }
            }

        return false;
    }

    /**
     * Returns false without touching the player when there is no player or no source. Otherwise
     * the player is stopped, cleared, given the new source, prepared and played;
     * isMediaSourceCatchup, currentUrl and the timeshift fields are written only after that, so a
     * throw leaves them as they were.
     */
    public final boolean retryTimeshift(VideoPlayerActivity_TV activity, String url, boolean armCatchupResume) {
        ExoPlayer player = activity.player;
        if (player == null) {
            return false;
        } else {
            // The same config object is applied to the activity and handed to createMediaSource2.
            BufferConfig config = activity.buildBufferConfig();
            activity.applyBufferConfig(config);
            BaseMediaSource mediaSource = activity.createMediaSource2(url, false, armCatchupResume, config);
            if (mediaSource == null) {
                DebugLog.log(new StringBuilder("retryTimeshiftPlayback: mediaSource null pour URL "), url, "PlaybackSessionCtrl");
                return false;
            } else {
                try {
                    activity.resetErrorState();
                    activity.clearEpgRefresh();
                    player.stop();
                    player.clearMediaItems();
                    player.setMediaSource(mediaSource);
                    activity.showLoading();
                    player.prepare();
                    player.play();
                    activity.resetWatchdogTimes();
                    activity.restartIdleTimer();
                    activity.updatePositionText(player.getCurrentPosition());
                    activity.setHintVisible(false);
                    activity.isMediaSourceCatchup = armCatchupResume;
                    activity.currentUrl = url;
                    updateTimeshiftUrl(url);
                    return true;
                } catch (Exception exception) {
                    Log.e("PlaybackSessionCtrl", "Timeshift retry failed", exception);
                    return false;
                }
            }
        }
    }

    /**
     * A null player detaches through reset. The pending task is removed before posting, so
     * repeated attaches do not stack watchdog runs; the first check comes after 1200 ms.
     */
    public final void attach(ExoPlayer newPlayer, VideoPlayerActivity_TV activity) {
        if (newPlayer == null) {
            reset();
        } else {
            player = newPlayer;
            this.activity = activity;
            attached = true;
            handler.removeCallbacks(watchdogTask);
            handler.postDelayed(watchdogTask, 1200L);
            startPlayback(newPlayer);
        }
    }

    /**
     * A non-catch-up URL clears all three fields; a different catch-up URL replaces timeshiftUrl
     * and clears the other two; the same URL again changes nothing. TextUtils.equals treats two
     * nulls as equal.
     */
    public final void updateTimeshiftUrl(String url) {
        if (!isTimeshiftUrl(url)) {
            timeshiftUrl = null;
            timeshiftFlag = false;
            lastTimeshiftUrl = null;
        } else if (!TextUtils.equals(timeshiftUrl, url)) {
            timeshiftUrl = url;
            timeshiftFlag = false;
            lastTimeshiftUrl = null;
        }
    }

    /**
     * The watchdog's check (WatchdogRunnable kind 1), every 1200 ms while attached: a live catch-up
     * that has run off its end resumes at the live point.
     */
    public final void checkWatchdog() {
        ExoPlayer current = player;
        // Returning without reposting ends the loop until the next attach.
        if (!attached || current == null || activity == null) {
            return;
        }
        idleCount++;
        // resumeLive itself ignores sources that are not live catch-up.
        if (current.getPlaybackState() == Player.STATE_ENDED) {
            resumeLive(activity, "watchdog");
        }
        handler.postDelayed(watchdogTask, 1200L);
    }

    /** Forgets the live resumes done so far, so the next restart is not throttled. */
    public final void resetResumeStats() {
        resumeCount = 0;
        lastResumeTime = 0L;
    }
}
