/*
 * Holds a channel with the title and time window of its current programme, and computes how far
 * that programme has progressed. computeProgress shifts start and end through
 * IptvUtils.applyCatchupOffset for the given context and then compares them with the clock. A time
 * after the end gives 100, a time before the start gives 0, and otherwise the result is elapsed
 * over total as an integer percent.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import app.iptv.util.IptvUtils;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.MyApplication;

public final class ChannelHistoryItem {
    public final ChaineTVEntity channel;
    public String programTitle = null;
    public long startTime = 0;
    public long endTime = 0;
    public int progress = 0;

    public ChannelHistoryItem(ChaineTVEntity chaineTVEntity) {
        this.channel = chaineTVEntity;
    }

    public final int computeProgress(Context context) {
        // A null context is replaced by the application context, so the offset can still be read.
        if (context == null) {
            return computeProgress(MyApplication.appContext());
        }
        long currentTimeMillis = System.currentTimeMillis();
        long start = this.startTime;
        long end = this.endTime;
        // Zero in either bound means the times were never set, and the method returns 0.
        if (start != 0 && end != 0) {
            long startDisplay = IptvUtils.applyCatchupOffset(context, start);
            long endDisplay = IptvUtils.applyCatchupOffset(context, end);
            if (currentTimeMillis > endDisplay) {
                Log.d("ChannelHistoryItem", String.format("Programme terminé: current=%d > endDisplay=%d, delta=%d min", Long.valueOf(currentTimeMillis), Long.valueOf(endDisplay), Long.valueOf((currentTimeMillis - endDisplay) / 60000)));
                return 100;
            }
            if (currentTimeMillis < startDisplay) {
                Log.d("ChannelHistoryItem", String.format("Programme pas encore commencé: current=%d < startDisplay=%d, delta=%d min", Long.valueOf(currentTimeMillis), Long.valueOf(startDisplay), Long.valueOf((startDisplay - currentTimeMillis) / 60000)));
                return 0;
            }
            long elapsed = currentTimeMillis - startDisplay;
            long total = endDisplay - startDisplay;
            // Example: start 20:00, end 21:00 and now 20:15 give 900000 ms elapsed out of 3600000,
            // so 100*900000/3600000 = 25.
            int percent = (int) ((100 * elapsed) / total);
            Log.d("ChannelHistoryItem", String.format("Progression en cours: %d%% (elapsed=%d min, total=%d min)", Integer.valueOf(percent), Long.valueOf(elapsed / 60000), Long.valueOf(total / 60000)));
            return percent;
        }
        Log.d("ChannelHistoryItem", "Calcul de progression impossible: temps non définis");
        return 0;
    }
}
