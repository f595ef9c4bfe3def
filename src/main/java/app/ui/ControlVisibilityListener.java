/*
 * Relays the player controller's visibility changes to the hosting activity. The kind given at
 * construction selects the branch. For kind 0 the activity is treated as a VideoPlayerActivity,
 * and its showControls or hideControls is called on each change.
 */
package app.ui;

import android.view.View;

import androidx.media3.ui.PlayerControlView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;


/**
 * Listener sur la visibilité du contrôleur du lecteur.
 * <br>kind 0: VideoPlayerActivity (showControls/hideControls)
 * <br>autre: VideoPlayerActivity_TV (onControllerShown, gestion EPG/boutons de navigation)
 */
public final class ControlVisibilityListener implements PlayerControlView.VisibilityListener {

    public final int kind;
    public final BaseActivity activity;

    public ControlVisibilityListener(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onVisibilityChange(int visibility) {
        switch (kind) {
            case 0: {
                VideoPlayerActivity playerActivity = (VideoPlayerActivity) activity;
                // Only View.VISIBLE counts as shown; INVISIBLE and GONE both lead to hideControls.
                if (visibility == View.VISIBLE) {
                    playerActivity.showControls();
                } else {
                    playerActivity.hideControls();
                }
                break;
            }
        }
    }
}
