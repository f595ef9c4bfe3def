/*
 * Reacts to the outcome of a premium check in the TV player activity. On denial, each kind only
 * logs. On grant, kind 0 toggles the current channel's favourite state. Any other kind prepares
 * the channel history view by hiding the player controller and posting the rest of the work 100 ms
 * later on the main looper.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.iptv.util.PremiumGateListener;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class PremiumAccessListener implements PremiumGateListener {
    public final int kind;
    public final VideoPlayerActivity_TV activity;

    public PremiumAccessListener(VideoPlayerActivity_TV videoPlayerActivity_TV, int i) {
        this.kind = i;
        this.activity = videoPlayerActivity_TV;
    }

    @Override // app.iptv.util.PremiumGateListener
    public final void onAccessDenied() {
        switch (this.kind) {
            case 0:
                Log.d("VideoPlayerActivity_TV", "Accès aux favoris refusé depuis le bouton - utilisateur non premium");
                break;
            default:
                Log.d("VideoPlayerActivity_TV", "Accès à l'historique des chaînes refusé - utilisateur non premium");
                break;
        }
    }

    @Override // app.iptv.util.PremiumGateListener
    public final void onAccessGranted() {
        switch (this.kind) {
            case 0:
                VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
                ChannelFavManager channelFavManager = videoPlayerActivity_TV.channelFavManager;
                if (channelFavManager != null) {
                    // isFavorite chooses between remove and add, so each grant flips the state
                    // once.
                    if (channelFavManager.isFavorite) {
                        channelFavManager.removeFromFavorites();
                        return;
                    } else {
                        channelFavManager.addToFavorites();
                        return;
                    }
                }
                Log.e("VideoPlayerActivity_TV", "btnFavorites cliqué, mais channelFavoritesManager est null !");
                return;
            default:
                VideoPlayerActivity_TV videoPlayerActivity_TV2 = this.activity;
                // History proceeds only when its layout exists and controlsLocked2 is false;
                // otherwise the grant is silently ignored.
                if (videoPlayerActivity_TV2.channelHistoryLayout == null || videoPlayerActivity_TV2.controlsLocked2) {
                    return;
                }
                // The categoryAdapter field is filled lazily from DatabaseHolder.getInstance on
                // first use and reused afterwards.
                if (videoPlayerActivity_TV2.categoryAdapter == null) {
                    videoPlayerActivity_TV2.categoryAdapter = DatabaseHolder.getInstance(videoPlayerActivity_TV2);
                }
                // The controller is hidden and disabled before posting, so it stays off while the
                // delayed task waits its 100 ms.
                videoPlayerActivity_TV2.playerView.hideController();
                videoPlayerActivity_TV2.playerView.setUseController(false);
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 0), 100L);
                return;
        }
    }
}
