package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import app.ui.ChannelCache;
import app.ui.ProgramGuideSchedule;
import broadcast.BroadcastHelper;

import com.myapp.wave.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.List;

/** The guide follows a guide-data update through GroupOrderChangedReceiver: notice, then the new programmes. */
@RunWith(RobolectricTestRunner.class)
public class GuideUpdateBroadcastTest extends GuideTestSupport {

    private void send(String action, boolean active) {
        BroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.albevo.wave_iptv." + action)
                .putExtra("extra_epg_playlist_id", playlistId).putExtra("extra_epg_update_active", active));
    }

    @Test
    public void aGuideUpdateShowsItsNoticeAndThenTheNewProgrammes() throws Exception {
        EpgFragment f = startGuide();
        View updating = f.requireView().findViewById(R.id.epg_update_view);
        send("ACTION_EPG_UPDATE_IN_PROGRESS", true);
        waitFor(() -> updating.getVisibility() == View.VISIBLE && f.isEpgUpdating());

        DateTimeFormatter xmltv = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        LocalDate today = LocalDate.now(f.getZoneId());
        off(() -> {
            EPGEntity p = new EPGEntity();
            p.playlistId = playlistId;
            p.channel = f.getSelectedChannel().tvgId;
            p.title = "Late Special";
            p.start = xmltv.format(today.atTime(23, 10).atZone(f.getZoneId()));
            p.stop = xmltv.format(today.atTime(23, 40).atZone(f.getZoneId()));
            AppDatabase.getInstance(context).getEpgDao().insertAll(List.of(p));
            return null;
        });
        send("ACTION_EPG_UPDATE_IN_PROGRESS", false);
        waitFor(() -> updating.getVisibility() == View.GONE);
        send("ACTION_EPG_UPDATED", false);
        waitFor(() -> f.schedulesOf(f.getSelectedChannel()).stream().map(ProgramGuideSchedule::getDisplayTitle).anyMatch("Late Special"::equals));
        // The live player's zapping list is the open group's channels.
        assertEquals(2, ChannelCache.channels.size());
    }
}
