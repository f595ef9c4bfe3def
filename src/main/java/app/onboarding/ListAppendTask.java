/*
 * Writes one batch of parsed items and their pending hash records through the host's DAOs. Mode 0
 * inserts into the channel table and any other mode into the series table; both then store the
 * hash records.
 */
package app.onboarding;

import java.util.ArrayList;

public final class ListAppendTask implements Runnable {


    private final int mode;
    private final LoadM3UTask host;
    private final ArrayList items;
    private final ArrayList pending;


    public ListAppendTask(LoadM3UTask host, ArrayList items, ArrayList pending, int mode) {
        this.mode = mode;
        this.host = host;
        this.items = items;
        this.pending = pending;
    }


    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                this.host.channelDao.insertAll(this.items);
                // The hash batch is skipped when empty, so no insert call is made for a batch with
                // no new hashes.
                if (!this.pending.isEmpty()) {
                    this.host.contentHashDao.insertOrUpdateBatch(this.pending);
                }
                break;
            default:
                this.host.serieDao.insertAll(this.items);
                if (!this.pending.isEmpty()) {
                    this.host.contentHashDao.insertOrUpdateBatch(this.pending);
                }
                break;
        }
    }
}
