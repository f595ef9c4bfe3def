/*
 * Completion callback that takes a result and an error. Every variant ignores both and removes the
 * key from the activity's pendingKeys, so the key is released whether the work succeeded or
 * failed.
 */
package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.function.BiConsumer;

public final class PendingRemover implements BiConsumer {
    public final int variant;
    public final FilmsActivity activity;
    public final String key;

    public PendingRemover(FilmsActivity filmsActivity, String key, int i) {
        this.variant = i;
        this.activity = filmsActivity;
        this.key = key;
    }

    @Override
    public final void accept(Object result, Object error) {
        switch (this.variant) {
            case 0:
                this.activity.pendingKeys.remove(this.key);
                return;
            default:
                this.activity.pendingKeys.remove(this.key);
                return;
        }
    }
}
