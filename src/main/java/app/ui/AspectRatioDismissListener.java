package app.ui;

import android.content.DialogInterface;

import androidx.media3.ui.PlayerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Closes the live player's aspect-ratio picker: the rows apply their resize mode as they are
 * clicked, so a dialog left without OK (confirmed[0] false) puts back the mode the player view had
 * when the dialog was built.
 */
public final class AspectRatioDismissListener implements DialogInterface.OnDismissListener {
    public final VideoPlayerActivity_TV activity;
    public final boolean[] confirmed;
    public final int kind;
    public final int originalResizeMode;

    public AspectRatioDismissListener(VideoPlayerActivity_TV activity, boolean[] confirmed, int kind) {
        this.activity = activity;
        this.confirmed = confirmed;
        this.kind = kind;
        PlayerView view = activity.playerView;
        this.originalResizeMode = view != null ? view.getResizeMode() : -1;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PlayerView view = activity.playerView;
        if (!confirmed[0] && view != null && originalResizeMode != -1) {
            view.setResizeMode(originalResizeMode);
        }
        activity.restorePlayerFocus();
    }
}
