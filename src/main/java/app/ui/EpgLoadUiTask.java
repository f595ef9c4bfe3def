/*
 * Applies a finished EPG load to the TV player screen. It hides the channel spinner, then either
 * shows an empty or error message, or fills the mini-EPG adapter, marks the program airing now and
 * scrolls to it. It reads and writes the activity's views and adapter directly, so it has to run
 * on the UI thread. When autoScroll is set it also selects tab 1, and it ends by recording a
 * navigator timing entry keyed by channelId.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.iptv.util.IptvUtils;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import stringutil.KeyBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public final class EpgLoadUiTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    /**
     * Loaded programs as EPGEntity items; must not be null, since run calls isEmpty on it.
     */
    public final ArrayList epgList;
    /**
     * Chooses the empty-state text: true selects the EPG error string, false the no-guide string.
     */
    public final boolean isError;
    public final boolean autoScroll;
    public final ChaineTVEntity channel;
    public final long channelId;

    public EpgLoadUiTask(VideoPlayerActivity_TV videoPlayerActivity_TV, ArrayList arrayList, boolean z, boolean z2, ChaineTVEntity chaineTVEntity, long j) {
        this.activity = videoPlayerActivity_TV;
        this.epgList = arrayList;
        this.isError = z;
        this.autoScroll = z2;
        this.channel = chaineTVEntity;
        this.channelId = j;
    }

    @Override
    public final void run() {
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        // A closing activity may already have torn down its views, so the whole refresh is
        // skipped.
        if (videoPlayerActivity_TV.isFinishing() || videoPlayerActivity_TV.isDestroyed()) {
            Log.w("VideoPlayerActivity_TV", "loadAndFillEpg (UI): Activity finishing, skip UI refresh.");
            return;
        }
        View view = videoPlayerActivity_TV.channelProgressBar;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // Checked after the spinner is hidden, so a missing adapter leaves the spinner off but
        // shows neither data nor a message, and skips the tab switch and timing log.
        if (videoPlayerActivity_TV.epgAdapter2 == null) {
            Log.e("VideoPlayerActivity_TV", "loadAndFillEpg (UI): miniEpgAdapter est null, abandon.");
            return;
        }
        ArrayList arrayList = this.epgList;
        if (arrayList.isEmpty()) {
            TextView textView = videoPlayerActivity_TV.epgEmptyMessage;
            if (textView != null) {
                boolean z = this.isError;
                int i2 = R.string.message_aucun_guide_des_programmes;
                if (z) {
                    i2 = R.string.error_erreur_epg;
                }
                textView.setText(videoPlayerActivity_TV.getString(i2));
                videoPlayerActivity_TV.epgEmptyMessage.setVisibility(View.VISIBLE);
            }
            View view2 = videoPlayerActivity_TV.epgRecyclerView;
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            // Null clears any programs left from a previously shown channel.
            videoPlayerActivity_TV.epgAdapter2.setPrograms(null);
        } else {
            TextView textView2 = videoPlayerActivity_TV.epgEmptyMessage;
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
            View view3 = videoPlayerActivity_TV.epgRecyclerView;
            if (view3 != null) {
                view3.setVisibility(View.VISIBLE);
            }
            videoPlayerActivity_TV.epgAdapter2.setPrograms(arrayList);
            // The index may be -1 or out of range; the range check here only guards the diagnostic
            // log below.
            int findCurrentProgramIndex = videoPlayerActivity_TV.findCurrentProgramIndex(arrayList);
            if (findCurrentProgramIndex >= 0 && findCurrentProgramIndex < arrayList.size()) {
                try {
                    EPGEntity ePGEntity = (EPGEntity) arrayList.get(findCurrentProgramIndex);
                    // This block only builds a debug line comparing now with the offset-adjusted
                    // start and stop; any parse failure is swallowed so logging never stops the
                    // refresh.
                    DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault());
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    long time = format.parse(ePGEntity.start).getTime();
                    long time2 = format.parse(ePGEntity.stop).getTime();
                    long currentTimeMillis = System.currentTimeMillis();
                    long jO = IptvUtils.applyCatchupOffset(videoPlayerActivity_TV, time);
                    long jO2 = IptvUtils.applyCatchupOffset(videoPlayerActivity_TV, time2);
                    StringBuilder sb = new StringBuilder("[MINI-EPG] targetIndex=");
                    sb.append(findCurrentProgramIndex);
                    sb.append(" title='");
                    sb.append(ePGEntity.title);
                    sb.append("' nowLocal=");
                    sb.append(VideoPlayerActivity_TV.formatLocalTime(currentTimeMillis));
                    sb.append(" ds=");
                    sb.append(VideoPlayerActivity_TV.formatLocalTime(jO));
                    sb.append(" de=");
                    sb.append(VideoPlayerActivity_TV.formatLocalTime(jO2));
                    sb.append(" nowBetweenDisplay=");
                    sb.append(currentTimeMillis >= jO && currentTimeMillis < jO2);
                    Log.d("VideoPlayerActivity_TV", sb.toString());
                } catch (Exception unused) {
                }
            }
            // The adapter receives the raw index, -1 included; only the scroll target below is
            // clamped.
            videoPlayerActivity_TV.epgAdapter2.setCurrentIndex(findCurrentProgramIndex);
            RecyclerView recyclerView = videoPlayerActivity_TV.epgRecyclerView;
            if (recyclerView != null) {
                // Scrolling is posted to the RecyclerView's queue instead of happening at once; a
                // -1 index becomes position 0.
                recyclerView.post(new ScrollRunnable(recyclerView, findCurrentProgramIndex >= 0 ? findCurrentProgramIndex : 0, 4));
            } else {
                Log.w("VideoPlayerActivity_TV", "loadAndFillEpg (UI): RecyclerView reference lost before scroll.");
            }
        }
        if (this.autoScroll) {
            videoPlayerActivity_TV.selectTab(1, true);
        }
        // Reached on both the empty and filled paths; channel must be non-null because its nom is
        // read for the label.
        VideoPlayerActivity_TV.logNavigatorPerf(this.channelId, KeyBuilder.concat(new StringBuilder("loadAndFillEpg(channel="), this.channel.nom, ")"));
    }
}
