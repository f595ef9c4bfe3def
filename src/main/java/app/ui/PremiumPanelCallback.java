/*
 * Reacts to the result of a premium access check for the TV player's side panels. A denial is only
 * logged. A grant loads programme info for the current channel, shows controlBar with its show
 * animation and sets controllerLocked.
 */
package app.ui;

import android.util.Log;

import app.iptv.util.PremiumGateListener;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import android.view.View;

public final class PremiumPanelCallback implements PremiumGateListener {

    public final VideoPlayerActivity_TV activity;

    public PremiumPanelCallback(VideoPlayerActivity_TV videoPlayerActivity_TV) {
        this.activity = videoPlayerActivity_TV;
    }

    @Override
    public void onAccessDenied() {
        Log.d("VideoPlayerActivity_TV", "Accès aux panneaux latéraux refusé - utilisateur non premium");
    }

    @Override
    public void onAccessGranted() {
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        // Because controllerLocked is set below, a second grant does nothing until that flag is
        // cleared somewhere else.
        if (videoPlayerActivity_TV.controlBar != null && !videoPlayerActivity_TV.controllerLocked) {
            Log.d("VideoPlayerActivity_TV", videoPlayerActivity_TV.getString(R.string.log_affichage_des_informations_du_programme));
            ChaineTVEntity chaineTVEntity = videoPlayerActivity_TV.currentChannel;
            if (chaineTVEntity != null) {
                // Any exception from loading programme info is swallowed, so the bar is still
                // shown.
                try {
                    videoPlayerActivity_TV.loadProgramInfo(chaineTVEntity);
                } catch (Exception unused) {
                }
            }
            videoPlayerActivity_TV.controlBar.setVisibility(View.VISIBLE);
            videoPlayerActivity_TV.controlBar.startAnimation(videoPlayerActivity_TV.controlsShowAnimation);
            videoPlayerActivity_TV.controllerLocked = true;
        }
    }
}
