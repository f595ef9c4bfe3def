package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albevo.wave_iptv.SerieDetailsActivity;

/**
 * Kind 2: the series details' receiver of "episode_progress_updated" (sent by the player when it
 * saves an episode's progress): the episode's progress is updated on screen and the start/resume
 * button is worked out again.
 */
public final class FragmentHolder extends BroadcastReceiver {
    public final Object target;
    public final int kind;

    public FragmentHolder(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SerieDetailsActivity activity = (SerieDetailsActivity) target;
        String episodeId = intent.getStringExtra("episodeId");
        if (episodeId == null) return;
        Intent result = new Intent().putExtra("episodeId", episodeId)
                .putExtra("progress", intent.getLongExtra("progress", 0))
                .putExtra("duration", intent.getLongExtra("duration", 0))
                .putExtra("isWatched", intent.getBooleanExtra("isWatched", false));
        activity.onActivityResult(1001, android.app.Activity.RESULT_OK, result);
    }
}
