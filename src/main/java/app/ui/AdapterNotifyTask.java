/*
 * Runnable that tells the films activity's adapter that one row changed, passing the Bundle as
 * payload so that row can be rebound partly; every kind value takes the same path.
 */
package app.ui;

import android.os.Bundle;

import com.albevo.wave_iptv.FilmsActivity;

public final class AdapterNotifyTask implements Runnable {
    public final int kind;
    public final FilmsActivity activity;
    public final int position;
    public final Bundle payload;

    /**
     * kind is the last argument, after the position and the payload.
     */
    public AdapterNotifyTask(FilmsActivity filmsActivity, int i2, Bundle bundle, int i3) {
        this.kind = i3;
        this.activity = filmsActivity;
        this.position = i2;
        this.payload = bundle;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.filmsAdapter.notifyItemChanged(this.position, this.payload);
                break;
            default:
                this.activity.filmsAdapter.notifyItemChanged(this.position, this.payload);
                break;
        }
    }
}
