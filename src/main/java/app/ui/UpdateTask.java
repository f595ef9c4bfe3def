/*
 * Runs one refresh step of the update service and reports into shared join state. Kind 0 updates
 * films, 1 series and 2 channels; any other kind, including 3 from the short constructor, updates
 * the EPG. Each step first broadcasts a preparation status, then runs the service method. A false
 * result or any exception clears the shared success flag, and the latch is counted down in every
 * case. A caller can start several tasks on one latch and flag, await the latch, then read the
 * flag.
 */
package app.ui;

import com.myapp.wave.R;
import com.albevo.wave_iptv.UpdateService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final UpdateService service;
    /**
     * Tasks only ever clear it, so after the latch opens it is true only if it started true and
     * every sharing task succeeded; four tasks on a latch of 4 with the series step failing leave
     * it false.
     */
    public final AtomicBoolean success;
    public final CountDownLatch latch;

    public UpdateTask(UpdateService service, long j, AtomicBoolean atomicBoolean, CountDownLatch countDownLatch, int kind) {
        this.kind = kind;
        this.service = service;
        this.success = atomicBoolean;
        this.latch = countDownLatch;
    }

    public UpdateTask(UpdateService service, AtomicBoolean success, CountDownLatch latch) {
        this.kind = 3;
        this.service = service;
        this.success = success;
        this.latch = latch;
    }

    @Override
    public final void run() {
        UpdateService service = this.service;
        CountDownLatch latch = this.latch;
        AtomicBoolean success = this.success;
        // Status code passed to broadcastUpdateStatus with each preparation message.
        final int UPDATE_MESSAGE = 5;
        switch (kind) {
            case 0:
                service.getClass();
                try {
                    service.broadcastUpdateStatus(UPDATE_MESSAGE, service.getString(R.string.update_films_preparation));
                    // countDown sits in finally, so a throwing update still releases the waiting
                    // caller instead of leaving it blocked.
                    if (!service.updateFilms()) success.set(false);
                } catch (Exception e) { success.set(false); } finally { latch.countDown(); }
                return;
            case 1:
                service.getClass();
                try {
                    service.broadcastUpdateStatus(UPDATE_MESSAGE, service.getString(R.string.update_series_preparation));
                    if (!service.updateSeries()) success.set(false);
                } catch (Exception e) { success.set(false); } finally { latch.countDown(); }
                return;
            case 2:
                service.getClass();
                try {
                    service.broadcastUpdateStatus(UPDATE_MESSAGE, service.getString(R.string.update_channels_preparation));
                    if (!service.syncChannels()) success.set(false);
                } catch (Exception e) { success.set(false); } finally { latch.countDown(); }
                return;
            default:
                service.getClass();
                try {
                    service.broadcastUpdateStatus(UPDATE_MESSAGE, service.getString(R.string.update_epg_preparation));
                    if (!service.updateEpgOptimized()) success.set(false);
                } catch (Exception e) { success.set(false); } finally { latch.countDown(); }
        }
    }
}
