package app.ui;

import android.util.Log;

import androidx.media3.common.Player;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * The VOD player's recovery steps, by kind, each with the URL or id it was posted with:
 * 0 marks the ended episode watched (executor); 1 checks, 8 s after a fallback player started,
 * that it plays, else closes with the codec error; 2 restores the stream's subtitle choice;
 * 4 reloads with software decoders after a decoder failure; 5 and 7 reload on the HLS variant of
 * the URL; 6 reloads with forced software decoding (AV1); 8 clears the saved progress of the
 * episode just switched to, which starts from zero (executor).
 */
public final class FallbackUiTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final String value;
    public final int kind;

    public FallbackUiTask(VideoPlayerActivity activity, String value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        VideoPlayerActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.markEpisodeWatched();
                break;
            case 1: {
                Player player = activity.player;
                boolean playing = player != null && player.getPlayerError() == null
                        && (player.getPlaybackState() == Player.STATE_READY || player.isPlaying());
                if (!playing && value != null && value.equals(activity.currentUrl)) {
                    Log.w("VideoPlayerActivity", "[FALLBACK] Aucune lecture 8 s après le fallback");
                    activity.handler.post(new PlayerActionTask(activity, 17));
                }
                break;
            }
            case 2:
                VideoPlayerActivity.restoreSubtitleSelection(activity, value);
                break;
            case 4:
                activity.preferSoftwareDecoding = true;
                activity.initializeFallbackPlayer(value);
                break;
            case 6:
                activity.forceSoftwareDecoding = true;
                activity.initializeFallbackPlayer(value);
                break;
            case 5:
            case 7:
                activity.initializeFallbackPlayer(value);
                break;
            case 8:
                try {
                    AppDatabase.getInstance(activity.getApplicationContext()).getEpisodeProgressDao()
                            .resetEpisodeProgress(activity.userId, activity.playlistId, value);
                } catch (Exception e) {
                    Log.w("VideoPlayerActivity", "Remise à zéro de la progression impossible", e);
                }
                break;
            default:
                break;
        }
    }
}
