package ui;

import android.view.View;

import com.albevo.wave_iptv.VideoPlayerActivity;

/** Gives the focus back to the view (by id) that had it before an episode change. */
public final class FocusRestoreTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final int viewId;
    public final int kind;

    public FocusRestoreTask(VideoPlayerActivity activity, int viewId, int kind) {
        this.activity = activity;
        this.viewId = viewId;
        this.kind = kind;
    }

    @Override
    public void run() {
        View view = activity.findViewById(viewId);
        if (view != null) view.requestFocus();
    }
}
