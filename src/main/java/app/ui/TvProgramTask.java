/*
 * Runs one EPG action on VideoPlayerActivity_TV, chosen by mode. Mode 0 restarts the given
 * programme: it parses the start and stop times, builds an EpgProgram flagged live when now lies
 * inside them, plays it through playTimeshift and calls updateLiveVisibility. Any other mode fills
 * descriptionView2, replays the current video size and refreshes the overlay.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TvProgramTask implements Runnable {
    public final int mode;
    public final VideoPlayerActivity_TV player;
    public final EPGEntity entity;

    public TvProgramTask(VideoPlayerActivity_TV player, EPGEntity epgEntity, int mode) {
        this.mode = mode;
        this.player = player;
        this.entity = epgEntity;
    }

    public final void run() {
        EPGEntity epgEntity = this.entity;
        VideoPlayerActivity_TV videoPlayerActivity = this.player;
        switch (this.mode) {
            case 0:
                videoPlayerActivity.getClass();
                SimpleDateFormat simpleDateFormat = null;
                // A null entity means no current programme was found; it is logged and the
                // unavailable-programme string goes to i_2.t before returning.
                if (epgEntity == null) {
                    Log.e("VideoPlayerActivity_TV", "restartCurrentProgram: Impossible de trouver le programme actuel après recherche en arrière-plan.");
                    int i = R.string.toast_programme_actuel_non_disponible_pour_le_redemarrag;
                    androidx.media3.transformer.i_2.t(videoPlayerActivity, i, videoPlayerActivity, 0);
                    return;
                }
                try {
                    // Times must be fourteen digits, a space and a numeric offset such as +0000;
                    // the offset in the text fixes the instant, and UTC is only the formatter's
                    // default zone.
                    simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date startDate = simpleDateFormat.parse(epgEntity.start);
                    Date endDate = simpleDateFormat.parse(epgEntity.stop);
                    // A null date leads to the formatting-error toast rather than to playback.
                    if (startDate != null && endDate != null) {
                        // Both times are epoch milliseconds; the live flag treats the start as
                        // inclusive and the end as exclusive, so with start 1000 and end 2000 a
                        // clock of 2000 gives false.
                        long startTime = startDate.getTime();
                        long endTime = endDate.getTime();
                        // The programme counts as current when the wall clock is inside it at the
                        // moment of the restart.
                        videoPlayerActivity.playTimeshift(new EpgProgram(String.valueOf(epgEntity.id), epgEntity.title, epgEntity.desc, startTime, endTime, startTime <= System.currentTimeMillis() && System.currentTimeMillis() < endTime));
                        videoPlayerActivity.updateLiveVisibility();
                        return;
                    }
                    Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_erreur_lors_du_formatage), Toast.LENGTH_SHORT).show();
                    return;
                } catch (ParseException e) {
                    androidx.media3.transformer.i_2.t(videoPlayerActivity, R.string.toast_erreur_lors_du_formatage, videoPlayerActivity, 0);
                    // Any other exception is swallowed and breaks out of the switch to the
                    // restart-error string at the end.
                    return;
                } catch (Exception e) {
                }
                break;
            default:
                if (videoPlayerActivity.descriptionView2 != null) {
                    String str;
                    // A null entity, a null description or an empty one all show the
                    // no-information string, and the view becomes visible either way.
                    if (epgEntity == null || (str = epgEntity.desc) == null || str.isEmpty()) {
                        videoPlayerActivity.descriptionView2.setText(videoPlayerActivity.getString(R.string.btn_pas_dinformation));
                    } else {
                        videoPlayerActivity.descriptionView2.setText(epgEntity.desc);
                    }
                    videoPlayerActivity.descriptionView2.setVisibility(View.VISIBLE);
                }
                // The player's current video size is sent through onVideoSizeChanged again once
                // the description is shown; then the overlay is refreshed.
                Player exoPlayer = videoPlayerActivity.player;
                if (exoPlayer != null && exoPlayer.getVideoSize() != null) {
                    videoPlayerActivity.onVideoSizeChanged(videoPlayerActivity.player.getVideoSize());
                }
                videoPlayerActivity.refreshOverlay();
                return;
        }
        // Reached only from mode 0 after an unexpected exception.
        androidx.media3.transformer.i_2.t(videoPlayerActivity, R.string.toast_erreur_lors_du_redmarrage, videoPlayerActivity, 0);
    }
}
