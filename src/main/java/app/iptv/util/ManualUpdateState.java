package app.iptv.util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import broadcast.BroadcastHelper;

/**
 * Manual update coordination state shared across the app process.
 */
public abstract class ManualUpdateState {

  public static final AtomicBoolean manualUpdateActive = new AtomicBoolean(false);
  public static final AtomicLong manualUpdateStartedAt = new AtomicLong(0L);

  /**
   * Sleeps once for 6 ms while a manual update is active. It does not wait for the flag to clear.
   */
  public static void waitWhileManualUpdateActive() {
    if (!manualUpdateActive.get()) {
      return;
    }
    // Brief pause while a manual update is running.
    SystemClock.sleep(6);
  }

  public static void broadcastManualUpdateState(Context context, boolean active) {
    if (context == null) {
      return;
    }
    // Carries the current manualUpdateStartedAt, so set it before broadcasting. Send failures are
    // swallowed.
    Intent intent = new Intent("com.albevo.wave_iptv.action.MANUAL_UPDATE_STATE");
    intent.putExtra("extra_manual_update_active", active);
    intent.putExtra("extra_manual_update_started_at", manualUpdateStartedAt.get());
    try {
      BroadcastHelper.getInstance(context).sendBroadcast(intent);
    } catch (Exception ignored) { }
  }

  /** When a running manual update last reported that it is alive (elapsed realtime, ms). */
  public static final AtomicLong lastHeartbeatAt = new AtomicLong(0L);

  public static void heartbeat() {
    lastHeartbeatAt.set(SystemClock.elapsedRealtime());
  }
}
