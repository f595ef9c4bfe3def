/*
 * Holds timing state for a live channel: fixed timeouts in milliseconds set by the constructor,
 * timestamps that stay C.TIME_UNSET until first recorded, and a main-looper handler alongside a
 * TaskRunner built around this object. PlayerEventListener stamps lastReadyTime with
 * elapsedRealtime whenever buffering starts while playWhenReady is set.
 */
package app.playback;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;

import app.ui.LiveStreamChecker;

import app.iptv.TaskRunner;

public final class PlaybackWatchdog {
    public final LiveStreamChecker host;
    /**
     * Main looper, so anything posted here runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long stallTimeoutMs;
    public final long bufferingTimeoutMs;
    public final long loadTimeoutMs;
    public final long seekTimeoutMs;
    public final long liveTimeoutMs;
    public final long retryDelayMs;
    public final long reconnectTimeoutMs;

    public long lastPlayTime = C.TIME_UNSET;
    public long lastStallTime = C.TIME_UNSET;
    public long lastReadyTime = C.TIME_UNSET;
    public long pendingSeekIndex = -1;
    public long bytesLoaded = 0L;
    public long lastBytesTime = 0L;
    public boolean stalled = false;

    public final TaskRunner timeoutCheck;
    public PlaybackWatchdog(LiveStreamChecker host) {
        timeoutCheck = new TaskRunner(this, 7);
        this.host = host;
        this.reconnectTimeoutMs = 10000L;
        this.stallTimeoutMs = 15000L;
        this.bufferingTimeoutMs = 5000L;
        this.loadTimeoutMs = 40000L;
        this.seekTimeoutMs = 20000L;
        this.liveTimeoutMs = 45000L;
        this.retryDelayMs = 7000L;
    }
}
