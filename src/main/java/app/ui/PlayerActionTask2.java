/*
 * Runs one of several player-screen actions on a TV video activity, chosen by an integer action
 * code. Some codes do UI work directly, such as hiding views, building dialogs and emptying lists.
 * Others load history or EPG data and hand the result back through runOnUiThread with a follow-up
 * task such as TvPlaybackUpdater or TvProgramTask. Action 8 chains to action 22 of this same class
 * on failure, action 9 forwards work to the activity's background executor, and action 28 swaps a
 * Dolby Vision video track for an SDR one and then sets a flag that makes later runs return early.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.ui2.AutoFramerateController;

import java.util.ArrayList;
import java.util.Iterator;

public final class PlayerActionTask2 implements Runnable {
    public final int action;
    public final VideoPlayerActivity_TV activity;

    /**
     * action is read only by run(); a code that no case matches makes run() do nothing.
     */
    public PlayerActionTask2(VideoPlayerActivity_TV activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        View view;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        switch (this.action) {
            case 0:
                View view2 = videoPlayerActivity_TV.loadingView;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                    return;
                }
                return;
            case 4:
                // getClass() only forces a NullPointerException when the activity reference is
                // null, before any work starts.
                videoPlayerActivity_TV.getClass();
                try {
                    ArrayList recentChannels = videoPlayerActivity_TV.channelRepository.getHistory();
                    ArrayList arrayList = new ArrayList();
                    Iterator iterator = recentChannels.iterator();
                    while (iterator.hasNext()) {
                        ChaineTVEntity chaineTVEntity = (ChaineTVEntity) iterator.next();
                        // The loop keeps walking the whole history after ten valid items are kept;
                        // later entries are neither added nor logged. Example: if entries 3 and 5
                        // lack a tvgId, both are logged and skipped, and the list ends up with
                        // entries 1, 2, 4 and 6 to 12.
                        if (arrayList.size() < 10) {
                            if (chaineTVEntity == null || chaineTVEntity.tvgId == null || chaineTVEntity.tvgId.isEmpty()) {
                                Log.w("VideoPlayerActivity_TV", "preloadInitialHistoryData: Ignoring invalid history item - entity null or missing tvgId: " + (chaineTVEntity != null ? chaineTVEntity.nom : "null"));
                            } else {
                                arrayList.add(new ChannelHistoryItem(chaineTVEntity));
                            }
                        }
                    }
                    // Posting is skipped once the activity is finishing or destroyed, so no update
                    // is queued for a screen that is going away.
                    if (!videoPlayerActivity_TV.isFinishing() && !videoPlayerActivity_TV.isDestroyed()) {
                        videoPlayerActivity_TV.runOnUiThread(new TvPlaybackUpdater(videoPlayerActivity_TV, arrayList, 0));
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    // Any failure here is dropped silently; unlike action 8, no error task is
                    // posted.
                    return;
                }
            case 5:
                videoPlayerActivity_TV.refreshOverlay();
                return;
            case 6:
                videoPlayerActivity_TV.refreshOverlay();
                return;
            case 8:
                videoPlayerActivity_TV.getClass();
                System.currentTimeMillis();
                try {
                    ArrayList history = videoPlayerActivity_TV.channelRepository.getHistory();
                    // Caps the list at ten entries. A 25-item history yields a new list of items 0
                    // to 9, copied so it is not a view of the repository's list; ten or fewer
                    // entries are passed on as the same list.
                    ArrayList arrayList2 = history.size() > 10 ? new ArrayList(history.subList(0, 10)) : history;
                    System.currentTimeMillis();
                    videoPlayerActivity_TV.runOnUiThread(new TvPlaybackUpdater(videoPlayerActivity_TV, arrayList2, 1));
                    return;
                } catch (Exception unused2) {
                    // On failure, action 22 runs on the UI thread; it shows a toast and calls
                    // onHistoryLoadFailed.
                    videoPlayerActivity_TV.runOnUiThread(new PlayerActionTask2(videoPlayerActivity_TV, 22));
                    return;
                }
            case 9:
                if (videoPlayerActivity_TV.currentChannel != null) {
                    // Without a current channel nothing is scheduled; otherwise TvUiTask kind 14
                    // runs on the activity's background executor.
                    videoPlayerActivity_TV.runOnBackgroundExecutor(new TvUiTask(videoPlayerActivity_TV, 14));
                    return;
                }
                return;
            case 10:
                videoPlayerActivity_TV.getClass();
                try {
                    Dialog dialog = new Dialog(videoPlayerActivity_TV);
                    dialog.setContentView(R.layout.dialog_single_choice_list);
                    TextView textView3 = (TextView) dialog.findViewById(R.id.tvDialogTitle);
                    TextView textView4 = (TextView) dialog.findViewById(R.id.tvDialogSubtitle);
                    RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.rvChoices);
                    Button button = (Button) dialog.findViewById(R.id.btnOk);
                    textView3.setText(videoPlayerActivity_TV.getString(R.string.dialog_settings_aspect_ratio));
                    textView4.setText("");
                    // The four option strings are added in a fixed order, which gives each option
                    // its position in the list.
                    ArrayList arrayList3 = new ArrayList();
                    arrayList3.add(videoPlayerActivity_TV.getString(R.string.dialog_adapter_conserver_ratio));
                    arrayList3.add(videoPlayerActivity_TV.getString(R.string.dialog_remplir_ecran));
                    arrayList3.add(videoPlayerActivity_TV.getString(R.string.dialog_hauteur_fixe));
                    arrayList3.add(videoPlayerActivity_TV.getString(R.string.dialog_largeur_fixe));
                    recyclerView.setLayoutManager(new LinearLayoutManager(videoPlayerActivity_TV));
                    RecyclerView.Adapter scrollFocusHelper = new ScrollFocusHelper(videoPlayerActivity_TV, arrayList3, recyclerView, 0);
                    // setHasStableIds must be called before setAdapter, because RecyclerView
                    // rejects the call once the adapter has observers.
                    scrollFocusHelper.setHasStableIds(true);
                    recyclerView.setAdapter(scrollFocusHelper);
                    // The same one-element array goes to both the click listener and the dismiss
                    // listener, so a value one of them writes is visible to the other.
                    boolean[] confirmed = {false};
                    button.setOnClickListener(new ConfirmClickListener(confirmed, dialog, 0));
                    dialog.setOnDismissListener(new AspectRatioDismissListener(videoPlayerActivity_TV, confirmed, 0));
                    dialog.show();
                    // Posted to the list's queue so the focus step runs after show() and the
                    // current layout work.
                    recyclerView.post(new RecyclerFocusRunnable(recyclerView, 10));
                    return;
                } catch (Exception e3) {
                    // If building the dialog fails, nothing is shown and the error is logged.
                    Log.e("VideoPlayerActivity_TV", "Erreur lors de l'ouverture du dialogue aspect ratio", e3);
                    return;
                }
            case 11:
                VideoPlayerActivity_TV.showAudioTracksDialog(videoPlayerActivity_TV);
                return;
            case 12:
                videoPlayerActivity_TV.getClass();
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(videoPlayerActivity_TV, R.style.CustomDialogTheme);
                    View viewInflate = videoPlayerActivity_TV.getLayoutInflater().inflate(R.layout.dialog_audio_passthrough, null);
                    Switch passthroughSwitch = (Switch) viewInflate.findViewById(R.id.switch_audio_passthrough);
                    TextView textView5 = (TextView) viewInflate.findViewById(R.id.text_passthrough_status);
                    TextView textView6 = (TextView) viewInflate.findViewById(R.id.text_passthrough_warning);
                    // The switch starts from the current audioFlagEnabled value in both branches.
                    passthroughSwitch.setChecked(videoPlayerActivity_TV.audioFlagEnabled);
                    // When passthrough is not allowed, the switch is disabled and gets no change
                    // listener, so only the status and warning texts change.
                    if (!videoPlayerActivity_TV.audioPassthroughAllowed) {
                        textView5.setText(videoPlayerActivity_TV.getString(R.string.audio_passthrough_status_not_supported));
                        passthroughSwitch.setEnabled(false);
                        textView6.setText(videoPlayerActivity_TV.getString(R.string.audio_passthrough_toggle_error));
                    } else {
                        textView5.setText(videoPlayerActivity_TV.audioFlagEnabled ? videoPlayerActivity_TV.getString(R.string.audio_passthrough_status_enabled) : videoPlayerActivity_TV.getString(R.string.audio_passthrough_status_disabled));
                        passthroughSwitch.setOnCheckedChangeListener(new PassthroughToggleListener(videoPlayerActivity_TV, textView5, 1));
                    }
                    alertDialogBuilder.setView(viewInflate);
                    // The dialog is created before the buttons are wired because both button
                    // listeners take the dialog instance.
                    AlertDialog alertDialog2Create = alertDialogBuilder.create();
                    Button button2 = (Button) viewInflate.findViewById(R.id.btn_cancel);
                    Button button3 = (Button) viewInflate.findViewById(R.id.btn_ok);
                    // Buttons are looked up in the inflated view and null-checked, so a layout
                    // without one still shows the dialog.
                    if (button2 != null) {
                        button2.setOnClickListener(new AuthCancelClickListener(alertDialog2Create, 10));
                        button2.setOnFocusChangeListener(new FocusAnimationListener(14));
                    }
                    if (button3 != null) {
                        button3.setOnClickListener(new MultiActionClickListener(videoPlayerActivity_TV, passthroughSwitch, alertDialog2Create, 11));
                        button3.setOnFocusChangeListener(new FocusAnimationListener(15));
                    }
                    alertDialog2Create.show();
                    return;
                } catch (Exception e2) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors de l'ouverture du dialogue passthrough", e2);
                    return;
                }
            case 13:
                VideoPlayerActivity_TV.showSubtitlesDialog(videoPlayerActivity_TV);
                return;
            case 14:
                videoPlayerActivity_TV.showAdvancedOptionsDialog();
                return;
            case 15:
                VideoPlayerActivity_TV.showAutoFramerateDialog(videoPlayerActivity_TV);
                return;
            case 16:
                videoPlayerActivity_TV.refreshOverlay();
                return;
            case 22:
                // Action 8 posts this code when loading history fails.
                Toast.makeText(videoPlayerActivity_TV, videoPlayerActivity_TV.getString(R.string.toast_erreur_lors_du_chargement_de_lhistorique), Toast.LENGTH_SHORT).show();
                videoPlayerActivity_TV.onHistoryLoadFailed();
                return;
            case 24:
                View view12 = videoPlayerActivity_TV.channelProgressBar;
                if (view12 != null) {
                    view12.setVisibility(View.GONE);
                }
                // Unlike action 25, this also clears recentChannelIds before emptying the adapter.
                videoPlayerActivity_TV.recentChannelIds.clear();
                androidx.recyclerview.widget.ListAdapter clearedAdapter = videoPlayerActivity_TV.channelAdapter3;
                if (clearedAdapter != null) {
                    // Submitting a new empty list removes all of the adapter's rows.
                    clearedAdapter.submitList(new ArrayList());
                    return;
                }
                return;
            case 25:
                View view13 = videoPlayerActivity_TV.channelProgressBar;
                if (view13 != null) {
                    view13.setVisibility(View.GONE);
                }
                androidx.recyclerview.widget.ListAdapter emptiedAdapter = videoPlayerActivity_TV.channelAdapter3;
                if (emptiedAdapter != null) {
                    emptiedAdapter.submitList(new ArrayList());
                    return;
                }
                return;
            case 27:
                // The EPG lookup runs on the calling thread, and only showing the result moves to
                // the UI thread; currentChannel is passed without the null check that action 9
                // makes.
                EPGEntity epgEntityFindCurrentEpg = videoPlayerActivity_TV.findCurrentEpg(videoPlayerActivity_TV.currentChannel);
                videoPlayerActivity_TV.runOnUiThread(new TvProgramTask(videoPlayerActivity_TV, epgEntityFindCurrentEpg, 0));
                return;
            case 28:
                ExoPlayer exoPlayer = videoPlayerActivity_TV.player;
                // Runs only with a live player while isReleased and hasDolbyRetried are both
                // false; isReleased is set below, so after one Dolby Vision detection later calls
                // return early.
                if (exoPlayer != null && !videoPlayerActivity_TV.isReleased && !videoPlayerActivity_TV.hasDolbyRetried) {
                    Format videoFormat = exoPlayer.getVideoFormat();
                    String mimeType;
                    // Dolby Vision is detected by the MIME type prefix of the current video
                    // format; a missing format or MIME type counts as not Dolby Vision.
                    boolean isDolbyVision = videoFormat != null && (mimeType = videoFormat.sampleMimeType) != null && mimeType.startsWith("video/dolby-vision");
                    if (isDolbyVision) {
                        // Replace the Dolby Vision video track with an SDR one when one exists
                        tvui.VideoTrackChoice sdrTrack = videoPlayerActivity_TV.selectBestVideoTrack(videoPlayerActivity_TV.player.getCurrentTracks(), false);
                        // With no SDR alternative the flag is still set, so the check is not
                        // repeated.
                        if (sdrTrack == null) {
                            videoPlayerActivity_TV.isReleased = true;
                            return;
                        }
                        // Track type 2 is media3's video type: existing video overrides are
                        // dropped and replaced by one that pins the chosen group and track index.
                        TrackSelectionParameters.Builder builderClearOverridesOfType = videoPlayerActivity_TV.player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(2);
                        builderClearOverridesOfType.setOverrideForType(new TrackSelectionOverride(sdrTrack.group.getMediaTrackGroup(), sdrTrack.trackIndex));
                        videoPlayerActivity_TV.player.setTrackSelectionParameters(builderClearOverridesOfType.build());
                        videoPlayerActivity_TV.isReleased = true;
                        // If an auto-framerate controller exists, its last label is cleared and
                        // its host refreshed after the switch.
                        AutoFramerateController autoFramerateController = videoPlayerActivity_TV.mediaSourceFactory;
                        if (autoFramerateController != null) {
                            autoFramerateController.lastLabel = "";
                            autoFramerateController.host.refresh();
                        }
                        androidx.media3.transformer.i_2.t(videoPlayerActivity_TV, R.string.hdr_mode_force_sdr, videoPlayerActivity_TV, 0);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
