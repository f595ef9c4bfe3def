/*
 * Handles clicks on the video player's on-screen buttons. Each instance carries a mode fixed at
 * construction, and onClick switches on it to restart playback, toggle and store autoplay, cycle
 * playback speed, open the subtitle, audio, advanced-settings or display-format dialogs, or move
 * between episodes. Every state it reads or changes lives on the VideoPlayerActivity passed in;
 * the listener keeps nothing else. Several branches call scheduleAutoHide on the activity after
 * acting, so the auto-hide timer is re-armed by those clicks but not by the others.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.ui.o_2;

import app.iptv.util.ObjectHolder;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.ArrayList;

// 播放器界面按钮的点击监听器：同一个类被多个按钮复用，
// mode 用来区分点击的是哪个按钮，真正的操作都交给 activity 执行。
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick. Values 0 to 10 have their own cases; any other value, negatives
     * included, falls to the default, which plays the next episode.
     */
    public final int mode;
    /**
     * Target of every action. onClick reads and writes its public fields directly.
     */
    public final VideoPlayerActivity activity;

    public ActionClickListener(VideoPlayerActivity videoPlayerActivity, int mode) {
        this.mode = mode;
        this.activity = videoPlayerActivity;
    }

    @Override 
    public final void onClick(View view) {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // Without a player nothing happens, and the controls are not hidden either.
                Player player = videoPlayerActivity.player;
                if (player != null) {
                    player.seekTo(0L);
                    // Playback resumes even if the player was paused before the restart.
                    videoPlayerActivity.player.setPlayWhenReady(true);
                    videoPlayerActivity.hideControls();
                    return;
                }
                return;
            }
            case 1: {
                // XOR with true flips the flag. The new value is then written to the
                // SharedPreferences held by ObjectHolder under the key autoplay_enabled.
                videoPlayerActivity.autoStart ^= true;
                ObjectHolder holder = ObjectHolder.getInstance(videoPlayerActivity);
                boolean enabled = videoPlayerActivity.autoStart;
                ((SharedPreferences) holder.primary).edit().putBoolean("autoplay_enabled", enabled).apply();
                videoPlayerActivity.updateAutoplayIcon();
                // The toast text is chosen from the value after the flip, so it reports the new
                // state.
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.autoStart ? videoPlayerActivity.getString(R.string.toast_lecture_automatique_activee) : videoPlayerActivity.getString(R.string.toast_lecture_automatique_desactivee), Toast.LENGTH_SHORT).show();
                return;
            }
            case 2:
                VideoPlayerActivity.showSubtitleTrackDialog(videoPlayerActivity);
                return;
            case 3: {
                // Cycles through speedOptions, using repeatMode as the index. For example, with
                // four options and repeatMode 3, (3 + 1) % 4 gives 0 and wraps back to the first
                // speed. The index and the chosen speed are stored together, so they stay in step.
                videoPlayerActivity.repeatMode = (videoPlayerActivity.repeatMode + 1) % videoPlayerActivity.speedOptions.length;
                videoPlayerActivity.playbackSpeed = videoPlayerActivity.speedOptions[videoPlayerActivity.repeatMode];
                Player player = videoPlayerActivity.player;
                // Without a player the new speed is still stored in playbackSpeed, but nothing is
                // applied here.
                if (player != null) {
                    player.setPlaybackParameters(new PlaybackParameters(videoPlayerActivity.playbackSpeed));
                }
                TextView textView = (TextView) videoPlayerActivity.bottomPanel.findViewById(R.id.tvSpeedLabel);
                if (textView != null) {
                    // Two decimals are shown, so a speed of 1.5 renders as V1.50x.
                    textView.setText(String.format("V%.2fx", Float.valueOf(videoPlayerActivity.playbackSpeed)));
                }
                videoPlayerActivity.scheduleAutoHide();
                return;
            }
            case 4: {
                // The dialog is skipped while the activity is finishing, but auto-hide is still
                // re-armed below.
                if (!videoPlayerActivity.isFinishing()) {
                    // labels and actions are filled in the same order, so label i is paired with
                    // action i when both are handed to the dialog.
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList actions = new ArrayList();
                    labels.add(videoPlayerActivity.getString(R.string.dialog_settings_audio_passthrough));
                    actions.add(new PlayerActionTask(videoPlayerActivity, 25));
                    labels.add(videoPlayerActivity.getString(R.string.advanced_option_audio_delay));
                    actions.add(new PlayerActionTask(videoPlayerActivity, 26));
                    labels.add(videoPlayerActivity.getString(R.string.dialog_film_technical_info));
                    actions.add(new PlayerActionTask(videoPlayerActivity, 27));
                    labels.add(videoPlayerActivity.getString(R.string.advanced_option_auto_resolution));
                    actions.add(new PlayerActionTask(videoPlayerActivity, 28));
                    // The auto-framerate entry is added only on API level 30 and above, so older
                    // devices get four entries.
                    if (Build.VERSION.SDK_INT >= 30) {
                        labels.add(videoPlayerActivity.getString(R.string.auto_framerate_title));
                        actions.add(new PlayerActionTask(videoPlayerActivity, 29));
                    }
                    // Passthrough is marked as on only when both activity flags are true.
                    boolean passthroughActive = videoPlayerActivity.isAudioPassthroughEnabled && videoPlayerActivity.isAudioReady;
                    boolean autoResolutionEnabled = ObjectHolder.getInstance(videoPlayerActivity).isAutoResolutionEnabled();
                    boolean autoFramerateEnabled = ObjectHolder.getInstance(videoPlayerActivity).getAutoFramerateMode() != 0;
                    ArrayList<String> displayLabels = new ArrayList<>();
                    // Each label is compared with its resource string to decide whether to prefix
                    // a check mark. For example, with auto resolution enabled, that entry becomes
                    // a check mark followed by the label, and the others stay as they are.
                    for (String str : labels) {
                        if (str.equals(videoPlayerActivity.getString(R.string.dialog_settings_audio_passthrough)) && passthroughActive) {
                            displayLabels.add("✓ " + str);
                        } else if (str.equals(videoPlayerActivity.getString(R.string.advanced_option_auto_resolution)) && autoResolutionEnabled) {
                            displayLabels.add("✓ " + str);
                        } else if (str.equals(videoPlayerActivity.getString(R.string.auto_framerate_title)) && autoFramerateEnabled) {
                            displayLabels.add("✓ " + str);
                        } else {
                            displayLabels.add(str);
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(videoPlayerActivity, R.style.TransparentDialogTheme);
                    builder.setTitle(videoPlayerActivity.getString(R.string.dialog_playback_advanced_title));
                    // The dialog shows the decorated labels, while DialogClickHandler receives the
                    // action list in the same order.
                    builder.setItems((CharSequence[]) displayLabels.toArray(new String[0]), new DialogClickHandler(actions, 1));
                    Dialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                    dialog.setOnDismissListener(new VideoPlayerDismissListener(videoPlayerActivity, 1));
                    dialog.show();
                }
                videoPlayerActivity.scheduleAutoHide();
                return;
            }
            case 5: {
                // This mode only re-arms auto-hide.
                videoPlayerActivity.scheduleAutoHide();
                return;
            }
            case 6: {
                videoPlayerActivity.scheduleAutoHide();
                // Auto-hide is re-armed before the episode changes. Case 10 and the default do the
                // same episode moves without re-arming.
                videoPlayerActivity.playNextEpisode();
                return;
            }
            case 7: {
                videoPlayerActivity.scheduleAutoHide();
                videoPlayerActivity.playPreviousEpisode();
                return;
            }
            case 8: {
                videoPlayerActivity.scheduleAutoHide();
                // Eight display-format choices. The same array is handed to the item handler
                // together with the activity.
                String[] options = {videoPlayerActivity.getString(R.string.dialog_adapter_conserver_ratio), videoPlayerActivity.getString(R.string.dialog_remplir_ecran), videoPlayerActivity.getString(R.string.dialog_zoom_intelligent), videoPlayerActivity.getString(R.string.dialog_format_16_9), videoPlayerActivity.getString(R.string.dialog_format_4_3), videoPlayerActivity.getString(R.string.dialog_etirer_deformer), videoPlayerActivity.getString(R.string.dialog_hauteur_fixe), videoPlayerActivity.getString(R.string.dialog_largeur_fixe)};
                AlertDialog.Builder builder = new AlertDialog.Builder(videoPlayerActivity, R.style.TransparentDialogTheme);
                builder.setTitle(videoPlayerActivity.getString(R.string.dialog_format_daffichage));
                builder.setItems(options, new o_2(videoPlayerActivity, options, 5));
                Dialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                dialog.show();
                return;
            }
            case 9:
                VideoPlayerActivity.showAudioTrackDialog(videoPlayerActivity);
                return;
            case 10: {
                videoPlayerActivity.playPreviousEpisode();
                return;
            }
            default: {
                videoPlayerActivity.playNextEpisode();
                return;
            }
        }
    }
}
