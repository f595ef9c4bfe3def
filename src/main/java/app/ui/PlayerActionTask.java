/*
 * Runs one of many player-screen actions for VideoPlayerActivity, chosen by an integer id fixed at
 * construction, so one Runnable class can be posted to the UI thread for each need. Most actions
 * work directly on the activity's fields and methods: they show a toast and finish, hide views,
 * clear the episode list, or flip a stored playback option and restart the player. The
 * re-authentication action sends its early failures back through runOnUiThread as new instances of
 * this class with ids 18 and 19. Larger actions build the audio passthrough, audio offset and
 * technical-info dialogs, and any id without its own case toggles the auto-framerate mode.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import api.XtreamClient;
import app.iptv.util.IptvUtils;
import app.iptv.util.ObjectHolder;
import app.update.DispatchFunction;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;


import java.util.ArrayList;
import java.util.Locale;

/**
 * A Runnable whose behaviour depends only on the id and activity given to the constructor, so the
 * same instance repeats the same action each time it runs.
 */
public final class PlayerActionTask implements Runnable {
    /**
     * Ids 0 to 28 have their own case. Every other value, negative ones included, falls through to
     * the default branch, which toggles auto-framerate.
     */
    public final int actionId;
    /**
     * The one activity every case reads and changes. Nothing here checks whether it is still
     * alive, except case 27, which tests isFinishing().
     */
    public final VideoPlayerActivity activity;

    public PlayerActionTask(VideoPlayerActivity videoPlayerActivity, int i) {
        this.actionId = i;
        this.activity = videoPlayerActivity;
    }

    /**
     * Every case touches views, toasts or dialogs, so this is expected to run on the UI thread.
     * Case 12 starts asynchronous work and posts its own failures back with runOnUiThread.
     */
    @Override // java.lang.Runnable
    public final void run() {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        // The action id selects which player UI task runs.
        switch (this.actionId) {
            case 0:
                videoPlayerActivity.markEpisodeWatched();
                break;
            case 1:
                // Only a short toast appears. The activity is neither finished nor otherwise
                // changed.
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_lecture_automatique_de_l_episode_suivant), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                videoPlayerActivity.startEpisodeFromIntent();
                break;
            case 3:
                // Ids 3, 4, 5, 11, 17, 18, 19, 21 and 22 share this pattern: a toast followed by
                // finish(). Each of them therefore closes the player screen after showing its
                // message.
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_missing_video_url), Toast.LENGTH_LONG).show();
                videoPlayerActivity.finish();
                break;
            case 4:
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_erreur_film_non_trouv), Toast.LENGTH_SHORT).show();
                videoPlayerActivity.finish();
                break;
            case 5:
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_erreur_lors_du_chargement_du_film), Toast.LENGTH_SHORT).show();
                videoPlayerActivity.finish();
                break;
            case 6:
                videoPlayerActivity.restartPlaybackWatchdog();
                break;
            case 7:
                // GONE removes the bar from layout rather than just hiding it, so neighbouring
                // views can take its space.
                videoPlayerActivity.bottomBarView.setVisibility(View.GONE);
                break;
            case 8:
                ExoPlayer player = videoPlayerActivity.player;
                // With no player yet, applyFrameRateFromFormat receives null instead of a format.
                videoPlayerActivity.applyFrameRateFromFormat(player != null ? player.getVideoFormat() : null);
                break;
            case 9:
                // Film info is rebound only while controlsVisible3 is true. Otherwise the action
                // does nothing.
                if (videoPlayerActivity.controlsVisible3) {
                    videoPlayerActivity.bindFilmInfo2();
                    break;
                }
                break;
            case 10:
            case 14:
                // Ids 10 and 14 both replace the episode list with an empty one while keeping the
                // current film. The step is skipped if the adapter has not been created yet.
                RelatedContentAdapter relatedContentAdapter = videoPlayerActivity.episodeAdapter;
                if (relatedContentAdapter != null) {
                    relatedContentAdapter.updateData(new ArrayList<>(), videoPlayerActivity.film, null);
                    break;
                }
                break;
            case 11:
                // This message is a literal string, unlike the resource strings the other error
                // cases use.
                Toast.makeText(videoPlayerActivity, "URL de fallback invalide", Toast.LENGTH_LONG).show();
                videoPlayerActivity.finish();
                break;
            case 12:
                try {
                    // The client takes serverUrl, username and password from ObjectHolder's
                    // primary preferences. A missing key gives an empty string, not null.
                    ObjectHolder objectHolder = ObjectHolder.getInstance(videoPlayerActivity);
                    XtreamClient xtreamClient = new XtreamClient(((SharedPreferences) objectHolder.primary).getString("serverUrl", ""), ((SharedPreferences) ObjectHolder.getInstance(videoPlayerActivity).primary).getString("username", ""), ((SharedPreferences) ObjectHolder.getInstance(videoPlayerActivity).primary).getString("password", ""));
                    // The completeness check reads a separate file, LoginPrefs, opened with mode 0
                    // (Context.MODE_PRIVATE), using its own username, password and url keys.
                    SharedPreferences sharedPreferences = videoPlayerActivity.getSharedPreferences("LoginPrefs", 0);
                    String string = sharedPreferences.getString("username", "");
                    String string2 = sharedPreferences.getString("password", "");
                    String string3 = sharedPreferences.getString("url", "");
                    // If any of the three LoginPrefs values is empty, no request is made and id 18
                    // shows the authentication error and finishes. This runs as a newly posted
                    // task, not inline.
                    if (string.isEmpty() || string2.isEmpty() || string3.isEmpty()) {
                        videoPlayerActivity.runOnUiThread(new PlayerActionTask(videoPlayerActivity, 18));
                        break;
                    } else {
                        // authenticate() returns a future. Its result goes to ResultConsumer and
                        // any failure to DispatchFunction. The break runs immediately, so the
                        // outcome arrives later, outside this call.
                        xtreamClient.authenticate().thenAccept(new ResultConsumer(videoPlayerActivity, 1)).exceptionally(new DispatchFunction(videoPlayerActivity, 8));
                        break;
                    }
                } catch (Exception e) {
                    // This catches only exceptions thrown while the client is built, the
                    // preferences are read or the request starts. The error is logged and id 19 is
                    // posted to show a toast and finish.
                    Log.e("VideoPlayerActivity", "Erreur lors de la réauthentification", e);
                    videoPlayerActivity.runOnUiThread(new PlayerActionTask(videoPlayerActivity, 19));
                    break;
                }
            case 13:
                videoPlayerActivity.bottomInfoView.setVisibility(View.GONE);
                break;
            case 15:
                // Ids 15 and 16 do the same thing: they call enableNextButton and nothing else.
                videoPlayerActivity.enableNextButton();
                break;
            case 16:
                videoPlayerActivity.enableNextButton();
                break;
            case 17:
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_video_codec_not_supported), Toast.LENGTH_LONG).show();
                videoPlayerActivity.finish();
                break;
            case 18:
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_erreur_dauthentification), Toast.LENGTH_SHORT).show();
                videoPlayerActivity.finish();
                break;
            case 19:
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_erreur_lors_de_la_reauthentification), Toast.LENGTH_SHORT).show();
                videoPlayerActivity.finish();
                break;
            case 20:
                // getStringExtra returns null when the intent has no videoUrl extra, so
                // setSourceUrl may receive null.
                videoPlayerActivity.setSourceUrl(videoPlayerActivity.getIntent().getStringExtra("videoUrl"));
                break;
            case 21:
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_echec_de_la_reauthentification), Toast.LENGTH_SHORT).show();
                videoPlayerActivity.finish();
                break;
            case 22:
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_erreur_lors_de_la_reauthentification), Toast.LENGTH_SHORT).show();
                videoPlayerActivity.finish();
                break;
            case 23:
                videoPlayerActivity.playerView.requestFocus();
                break;
            case 24:
                // The flag is set after handleLongBackPress returns, so that method still sees the
                // earlier value of backLongPressed.
                videoPlayerActivity.handleLongBackPress();
                videoPlayerActivity.backLongPressed = true;
                break;
            case 25:
                // Without audio readiness the dialog is never built, and only the not-supported
                // toast appears.
                if (!videoPlayerActivity.isAudioReady) {
                    Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.audio_passthrough_status_not_supported), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    try {
                        // All dialog construction is inside this try, so a failed inflate or a
                        // missing view is logged and no dialog appears, instead of the exception
                        // reaching the caller.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(videoPlayerActivity, R.style.CustomDialogTheme);
                        View inflate = videoPlayerActivity.getLayoutInflater().inflate(R.layout.dialog_audio_passthrough, null);
                        Switch passthroughSwitch = (Switch) inflate.findViewById(R.id.switch_audio_passthrough);
                        TextView textView = (TextView) inflate.findViewById(R.id.text_passthrough_status);
                        TextView textView2 = (TextView) inflate.findViewById(R.id.text_passthrough_warning);
                        // The switch starts from the activity's current passthrough setting. The
                        // status text below also follows this starting value.
                        boolean z = videoPlayerActivity.isAudioPassthroughEnabled;
                        passthroughSwitch.setChecked(z);
                        if (!videoPlayerActivity.isAudioReady) {
                            textView.setText(videoPlayerActivity.getString(R.string.audio_passthrough_status_not_supported));
                            passthroughSwitch.setEnabled(false);
                            textView2.setText(videoPlayerActivity.getString(R.string.audio_passthrough_toggle_error));
                        } else {
                            textView.setText(z ? videoPlayerActivity.getString(R.string.audio_passthrough_status_enabled) : videoPlayerActivity.getString(R.string.audio_passthrough_status_disabled));
                            // The toggle listener receives the status text view, so it can act on
                            // the same label that was set from the starting state.
                            passthroughSwitch.setOnCheckedChangeListener(new PassthroughToggleListener(videoPlayerActivity, textView, 1));
                        }
                        alertDialogBuilder.setView(inflate);
                        // The dialog is created before the buttons are wired, because both button
                        // listeners need the dialog instance.
                        AlertDialog create = alertDialogBuilder.create();
                        Button button = (Button) inflate.findViewById(R.id.btn_cancel);
                        Button button2 = (Button) inflate.findViewById(R.id.btn_ok);
                        // findViewById returns null when the layout lacks a view, so each button
                        // is wired only if it exists.
                        if (button != null) {
                            button.setOnClickListener(new AuthCancelClickListener(create, 8));
                            button.setOnFocusChangeListener(new FocusAnimationListener(10));
                        }
                        if (button2 != null) {
                            // The OK listener receives the switch as well as the dialog, so it can
                            // read the state the user chose.
                            button2.setOnClickListener(new MultiActionClickListener(videoPlayerActivity, passthroughSwitch, create, 9));
                            button2.setOnFocusChangeListener(new FocusAnimationListener(9));
                        }
                        create.show();
                        // enableNextButton runs after the dialog is shown. Reaching it depends on
                        // every earlier step in the try succeeding.
                        videoPlayerActivity.enableNextButton();
                    } catch (Exception e2) {
                        Log.e("VideoPlayerActivity", "Erreur lors de l'ouverture du dialogue passthrough", e2);
                    }
                    break;
                }
            case 26:
                // While passthrough audio is active, the offset dialog is refused and only a toast
                // is shown.
                if (videoPlayerActivity.passthroughAudioActive) {
                    Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.audio_passthrough_offset_unavailable), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // The offset dialog uses the transparent theme and is then given a fully
                    // transparent window background, so only the layout's own drawing is visible.
                    AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(videoPlayerActivity, R.style.TransparentDialogTheme);
                    View inflate2 = LayoutInflater.from(videoPlayerActivity).inflate(R.layout.dialog_audio_offset, null);
                    alertDialogBuilder2.setView(inflate2);
                    TextView textView3 = (TextView) inflate2.findViewById(R.id.textAudioOffsetValue);
                    Button button3 = (Button) inflate2.findViewById(R.id.btnDecrease);
                    Button button4 = (Button) inflate2.findViewById(R.id.btnReset);
                    Button button5 = (Button) inflate2.findViewById(R.id.btnIncrease);
                    Button button6 = (Button) inflate2.findViewById(R.id.btnApply);
                    Dialog create2 = alertDialogBuilder2.create();
                    // getWindow() is used right after create(); the ColorDrawable with colour 0 is
                    // fully transparent.
                    create2.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    create2.show();
                    // The value label is filled after show(), starting from the activity's
                    // lastPosition, which serves here as the current audio offset.
                    VideoPlayerActivity.setDelayText(textView3, videoPlayerActivity.lastPosition);
                    // All three offset listeners share the value label and differ only by index: 0
                    // on Decrease, 1 on Increase and 2 on Reset.
                    button3.setOnClickListener(new AudioOffsetClickListener(videoPlayerActivity, textView3, 0));
                    button5.setOnClickListener(new AudioOffsetClickListener(videoPlayerActivity, textView3, 1));
                    button4.setOnClickListener(new AudioOffsetClickListener(videoPlayerActivity, textView3, 2));
                    // Apply receives the dialog so the dialog can be closed from its listener.
                    button6.setOnClickListener(new ActionClickListener3(videoPlayerActivity, create2, 10));
                    // Left and right focus are chained explicitly as Decrease, Reset, Increase,
                    // Apply, so D-pad movement follows the buttons in order.
                    button3.setNextFocusRightId(R.id.btnReset);
                    button4.setNextFocusLeftId(R.id.btnDecrease);
                    button4.setNextFocusRightId(R.id.btnIncrease);
                    button5.setNextFocusLeftId(R.id.btnReset);
                    button5.setNextFocusRightId(R.id.btnApply);
                    button6.setNextFocusLeftId(R.id.btnIncrease);
                    // The key listener is attached to the dialog itself, not to any single button.
                    create2.setOnKeyListener(new DialogKeyListener(create2, 1));
                    break;
                }
            case 27:
                // Nothing is built when the activity is finishing, so no dialog is attached to a
                // window that is going away. The action then does nothing.
                if (!videoPlayerActivity.isFinishing()) {
                    View inflate3 = LayoutInflater.from(videoPlayerActivity).inflate(R.layout.dialog_film_technical_info, null);
                    TextView textView4 = (TextView) inflate3.findViewById(R.id.textFilmTitle);
                    TextView textView5 = (TextView) inflate3.findViewById(R.id.textVideoCodecValue);
                    TextView textView6 = (TextView) inflate3.findViewById(R.id.textVideoResolutionValue);
                    TextView textView7 = (TextView) inflate3.findViewById(R.id.textVideoBitrateValue);
                    TextView textView8 = (TextView) inflate3.findViewById(R.id.textAudioCodecValue);
                    TextView textView9 = (TextView) inflate3.findViewById(R.id.textAudioChannelsValue);
                    TextView textView10 = (TextView) inflate3.findViewById(R.id.textAudioSampleRateValue);
                    TextView textView11 = (TextView) inflate3.findViewById(R.id.textAudioBitrateValue);
                    TextView textView12 = (TextView) inflate3.findViewById(R.id.textAudioOffsetValue);
                    TextView textView13 = (TextView) inflate3.findViewById(R.id.textPassthroughValue);
                    TextView textView14 = (TextView) inflate3.findViewById(R.id.textStreamFormatValue);
                    FilmEntity filmEntity = videoPlayerActivity.film;
                    // The title comes from film.nom when a film is set. Otherwise it uses the
                    // bottom bar text if that is non-empty, else null, which the next step
                    // replaces with the generic title.
                    String string4 = filmEntity != null ? filmEntity.nom : (videoPlayerActivity.bottomBarView == null || TextUtils.isEmpty(videoPlayerActivity.bottomBarView.getText())) ? null : videoPlayerActivity.bottomBarView.getText().toString();
                    if (TextUtils.isEmpty(string4)) {
                        string4 = videoPlayerActivity.getString(R.string.dialog_film_technical_info_title);
                    }
                    if (textView4 != null) {
                        textView4.setText(string4);
                    }
                    ExoPlayer exoPlayer = videoPlayerActivity.player;
                    // Both formats are null when there is no player, and every row below then
                    // relies on the per-film caches or shows N/A.
                    Format videoFormat = exoPlayer != null ? exoPlayer.getVideoFormat() : null;
                    ExoPlayer exoPlayer2 = videoPlayerActivity.player;
                    Format audioFormat = exoPlayer2 != null ? exoPlayer2.getAudioFormat() : null;
                    // The per-film caches are files named by the film id, for example
                    // video_cache_42 and audio_cache_42 for filmId 42. When filmId is 0 or less,
                    // both are null and every cache fallback is skipped.
                    SharedPreferences sharedPreferences2 = videoPlayerActivity.filmId > 0 ? videoPlayerActivity.getSharedPreferences("video_cache_" + videoPlayerActivity.filmId, 0) : null;
                    SharedPreferences sharedPreferences3 = videoPlayerActivity.filmId > 0 ? videoPlayerActivity.getSharedPreferences("audio_cache_" + videoPlayerActivity.filmId, 0) : null;
                    // The video codec text prefers Format.codecs, then sampleMimeType, then the
                    // cached codec_name. An empty result shows the N/A label.
                    String str = videoFormat != null ? !TextUtils.isEmpty(videoFormat.codecs) ? videoFormat.codecs : !TextUtils.isEmpty(videoFormat.sampleMimeType) ? videoFormat.sampleMimeType : null : null;
                    if (TextUtils.isEmpty(str) && sharedPreferences2 != null) {
                        str = sharedPreferences2.getString("codec_name", "");
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(TextUtils.isEmpty(str) ? videoPlayerActivity.getString(R.string.text_na_uppercase) : str);
                    if (videoFormat != null) {
                        String hdrType = VideoPlayerActivity.getHdrType(videoFormat);
                        if (!TextUtils.isEmpty(hdrType)) {
                            sb.append("\n").append(videoPlayerActivity.getString(R.string.tech_hdr_label, hdrType));
                        }
                        float f = videoFormat.frameRate;
                        // -1 is Format.NO_VALUE. The frame rate line is added only when a real
                        // positive rate is known.
                        if (f != -1.0f && f > 0.0f) {
                            sb.append("\n").append(videoPlayerActivity.getString(R.string.tech_frame_rate_label, Float.valueOf(videoFormat.frameRate)));
                        }
                        if (videoFormat.colorInfo != null) {
                            sb.append("\n").append(videoPlayerActivity.getString(R.string.tech_color_info_label, String.valueOf(videoFormat.colorInfo)));
                        }
                    }
                    String str2 = "";
                    try {
                        // The display's current refresh rate is formatted with Locale.US to two
                        // decimals, so 59.94 always prints with a dot. Any exception, or a rate of
                        // 0 or less, leaves str2 empty and omits the line.
                        Display defaultDisplay = videoPlayerActivity.getWindowManager().getDefaultDisplay();
                        if (defaultDisplay != null) {
                            float refreshRate = defaultDisplay.getMode() != null ? defaultDisplay.getMode().getRefreshRate() : 0.0f;
                            if (refreshRate > 0.0f) {
                                str2 = String.format(Locale.US, "%.2f", Float.valueOf(refreshRate));
                            }
                        }
                    } catch (Exception unused) {
                    }
                    if (!TextUtils.isEmpty(str2)) {
                        sb.append("\n").append(videoPlayerActivity.getString(R.string.tech_applied_frame_rate_label, str2));
                    }
                    sb.append("\n");
                    // The device HDR row stays "unknown" if the display is null or the query
                    // throws, and becomes "none" when no HDR types are reported.
                    String str3 = "unknown";
                    try {
                        Display defaultDisplay2 = videoPlayerActivity.getWindowManager().getDefaultDisplay();
                        if (defaultDisplay2 != null) {
                            Display.HdrCapabilities hdrCapabilities = defaultDisplay2.getHdrCapabilities();
                            if (hdrCapabilities == null || hdrCapabilities.getSupportedHdrTypes() == null || hdrCapabilities.getSupportedHdrTypes().length == 0) {
                                str3 = "none";
                            } else {
                                int[] supportedHdrTypes = hdrCapabilities.getSupportedHdrTypes();
                                ArrayList arrayList = new ArrayList();
                                // The Display.HdrCapabilities type constants 1 to 4 become their
                                // names, and any other value is listed raw. For example, types {2,
                                // 3} give "HDR10, HLG", and an unlisted 5 gives "HDR(5)".
                                for (int supportedHdrType : supportedHdrTypes) {
                                    if (supportedHdrType == 1) {
                                        arrayList.add("Dolby Vision");
                                    } else if (supportedHdrType == 2) {
                                        arrayList.add("HDR10");
                                    } else if (supportedHdrType == 3) {
                                        arrayList.add("HLG");
                                    } else if (supportedHdrType == 4) {
                                        arrayList.add("HDR10+");
                                    } else {
                                        arrayList.add("HDR(" + supportedHdrType + ")");
                                    }
                                }
                                str3 = TextUtils.join(", ", arrayList);
                            }
                        }
                    } catch (Exception unused2) {
                    }
                    sb.append(videoPlayerActivity.getString(R.string.tech_device_hdr_label, str3));
                    videoPlayerActivity.setInfoText(textView5, sb.toString());
                    int width = videoFormat != null ? videoFormat.width : -1;
                    // A width of -1 (NO_VALUE) falls back to the cached width string. The cached
                    // value is parsed only when the cache exists, and null is passed when it does
                    // not.
                    if (width == -1) {
                        width = VideoPlayerActivity.parseIntOrDefault(sharedPreferences2 != null ? sharedPreferences2.getString("width", "") : null);
                    }
                    int height = videoFormat != null ? videoFormat.height : -1;
                    if (height == -1) {
                        height = VideoPlayerActivity.parseIntOrDefault(sharedPreferences2 != null ? sharedPreferences2.getString("height", "") : null);
                    }
                    // The resolution is shown only when both sides are positive. For example, 1920
                    // and 1080 give "1920x1080"; anything else shows N/A.
                    String str4 = (width <= 0 || height <= 0) ? null : width + "x" + height;
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(videoPlayerActivity.getString(R.string.tech_applied_resolution_label, str4 == null ? videoPlayerActivity.getString(R.string.text_na_uppercase) : str4));
                    try {
                        ExoPlayer exoPlayer3 = videoPlayerActivity.player;
                        VideoSize videoSize = exoPlayer3 != null ? exoPlayer3.getVideoSize() : null;
                        // The surface size line is added only when the player reports positive
                        // dimensions. A failure here is swallowed, so the applied resolution row
                        // still appears.
                        if (videoSize != null && videoSize.width > 0 && videoSize.height > 0) {
                            sb2.append("\n").append(videoPlayerActivity.getString(R.string.tech_surface_resolution_label, Integer.valueOf(videoSize.width), Integer.valueOf(videoSize.height)));
                        }
                    } catch (Exception unused3) {
                    }
                    videoPlayerActivity.setInfoText(textView6, sb2.toString());
                    // The video bitrate tries bitrate, then averageBitrate when that is -1, then
                    // the cached BPS value whenever the result is still 0 or less. Only a positive
                    // value is formatted; otherwise null is passed.
                    long videoBitrate = videoFormat != null ? videoFormat.bitrate : -1L;
                    if (videoBitrate == -1) {
                        videoBitrate = videoFormat != null ? videoFormat.averageBitrate : -1L;
                    }
                    if (videoBitrate <= 0 && sharedPreferences2 != null) {
                        videoBitrate = VideoPlayerActivity.parseLongOrDefault(sharedPreferences2.getString("BPS", ""));
                    }
                    videoPlayerActivity.setInfoText(textView7, videoBitrate > 0 ? videoPlayerActivity.formatBitrateMbps(String.valueOf(videoBitrate)) : null);
                    // The audio codec follows the same chain as video: codecs, then
                    // sampleMimeType, then codec_name from audio_cache.
                    String str5 = audioFormat != null ? !TextUtils.isEmpty(audioFormat.codecs) ? audioFormat.codecs : !TextUtils.isEmpty(audioFormat.sampleMimeType) ? audioFormat.sampleMimeType : null : null;
                    if (TextUtils.isEmpty(str5) && sharedPreferences3 != null) {
                        str5 = sharedPreferences3.getString("codec_name", "");
                    }
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(TextUtils.isEmpty(str5) ? videoPlayerActivity.getString(R.string.text_na_uppercase) : str5);
                    sb3.append("\n");
                    // passthroughAudioActive selects the passthrough label here and in the
                    // passthrough status row. In case 26 the same flag blocks the offset dialog.
                    sb3.append(videoPlayerActivity.passthroughAudioActive ? videoPlayerActivity.getString(R.string.tech_audio_output_passthrough) : videoPlayerActivity.getString(R.string.tech_audio_output_pcm));
                    sb3.append("\n");
                    ArrayList arrayList2 = new ArrayList();
                    // Each encoding in VideoPlayerActivity.audioEncodings that the capabilities
                    // support becomes its format label. Supported ids other than the seven handled
                    // ones add nothing, and a null capabilities object leaves the list empty.
                    if (videoPlayerActivity.audioCapabilities != null) {
                        for (int encoding : VideoPlayerActivity.audioEncodings) {
                            if (videoPlayerActivity.audioCapabilities.supportsEncoding(encoding)) {
                                if (encoding == 5) {
                                    arrayList2.add(videoPlayerActivity.getString(R.string.audio_passthrough_format_ac3));
                                } else if (encoding != 6) {
                                    if (encoding != 7) {
                                        if (encoding != 8) {
                                            if (encoding != 14) {
                                                if (encoding != 17) {
                                                    if (encoding == 18) {
                                                        arrayList2.add(videoPlayerActivity.getString(R.string.audio_passthrough_format_eac3_joc));
                                                    }
                                                } else {
                                                    arrayList2.add(videoPlayerActivity.getString(R.string.audio_passthrough_format_ac4));
                                                }
                                            } else {
                                                arrayList2.add(videoPlayerActivity.getString(R.string.validation_dolby_truehd));
                                            }
                                        } else {
                                            arrayList2.add(videoPlayerActivity.getString(R.string.audio_passthrough_format_dts_hd));
                                        }
                                    } else {
                                        arrayList2.add(videoPlayerActivity.getString(R.string.audio_passthrough_format_dts));
                                    }
                                } else {
                                    arrayList2.add(videoPlayerActivity.getString(R.string.audio_passthrough_format_eac3));
                                }
                            }
                        }
                    }
                    // Supported formats become bullet lines. For example, AC3 and DTS give "•
                    // AC3\n• DTS". An empty list shows the none string instead.
                    sb3.append(videoPlayerActivity.getString(R.string.tech_audio_passthrough_formats, !arrayList2.isEmpty() ? "• " + TextUtils.join("\n• ", arrayList2) : videoPlayerActivity.getString(R.string.audio_passthrough_formats_none)));
                    videoPlayerActivity.setInfoText(textView8, sb3.toString());
                    // The channel count comes from the live format unless the format is null or
                    // the count is -1, then from the cached channels string, else null. Sample
                    // rate follows the same rule with sample_rate.
                    videoPlayerActivity.setInfoText(textView9, (audioFormat == null || audioFormat.channelCount == -1) ? sharedPreferences3 != null ? videoPlayerActivity.formatAudioChannels(sharedPreferences3.getString("channels", "")) : null : videoPlayerActivity.formatAudioChannels(String.valueOf(audioFormat.channelCount)));
                    videoPlayerActivity.setInfoText(textView10, (audioFormat == null || audioFormat.sampleRate == -1) ? sharedPreferences3 != null ? videoPlayerActivity.formatSampleRate(sharedPreferences3.getString("sample_rate", "")) : null : videoPlayerActivity.formatSampleRate(String.valueOf(audioFormat.sampleRate)));
                    // The audio bitrate uses bitrate, then averageBitrate, or -1 with no format.
                    // As with video, the cached BPS replaces any value of 0 or less.
                    long audioBitrate = (audioFormat == null || audioFormat.bitrate == -1) ? audioFormat != null ? audioFormat.averageBitrate : -1L : audioFormat.bitrate;
                    if (audioBitrate <= 0 && sharedPreferences3 != null) {
                        audioBitrate = VideoPlayerActivity.parseLongOrDefault(sharedPreferences3.getString("BPS", ""));
                    }
                    videoPlayerActivity.setInfoText(textView11, audioBitrate > 0 ? videoPlayerActivity.formatBitrateMbps(String.valueOf(audioBitrate)) : null);
                    // lastPosition is shown as the audio offset. A value of 0 shows N/A, and any
                    // other value is formatted with the default locale.
                    videoPlayerActivity.setInfoText(textView12, videoPlayerActivity.lastPosition == 0 ? videoPlayerActivity.getString(R.string.text_na_uppercase) : String.format(Locale.getDefault(), videoPlayerActivity.getString(R.string.film_info_audio_offset_format), Long.valueOf(videoPlayerActivity.lastPosition)));
                    videoPlayerActivity.setInfoText(textView13, videoPlayerActivity.getString(videoPlayerActivity.passthroughAudioActive ? R.string.audio_passthrough_status_enabled : R.string.audio_passthrough_status_disabled));
                    // The stream row shows HLS only when the delivery format is exactly "hls". Any
                    // other value, null included, shows TS.
                    videoPlayerActivity.setInfoText(textView14, videoPlayerActivity.getString("hls".equals(IptvUtils.getStreamDeliveryFormat(videoPlayerActivity)) ? R.string.advanced_option_state_hls : R.string.advanced_option_state_ts));
                    TextView textView15 = (TextView) inflate3.findViewById(R.id.textAutoResolutionValue);
                    videoPlayerActivity.setInfoText(textView15, ObjectHolder.getInstance(videoPlayerActivity).isAutoResolutionEnabled() ? videoPlayerActivity.getString(R.string.advanced_option_state_active) : videoPlayerActivity.getString(R.string.advanced_option_state_inactive));
                    TextView textView16 = (TextView) inflate3.findViewById(R.id.textContentFpsValue);
                    // applyFrameRateFromFormat runs before currentFrameRate is read below, so the
                    // content frame rate row sees any change it makes.
                    videoPlayerActivity.applyFrameRateFromFormat(videoFormat);
                    // Prefer the detected frame rate, then the format's, then the activity's fallback.
                    float contentFrameRate = videoPlayerActivity.currentFrameRate;
                    if (!VideoPlayerActivity.isValidFrameRate(contentFrameRate) && videoFormat != null && videoFormat.frameRate != -1.0f) {
                        contentFrameRate = videoFormat.frameRate;
                    }
                    // If neither the detected rate nor the format's rate is valid, the cached
                    // frame rate is used. An empty formatted result shows N/A.
                    String str6 = VideoPlayerActivity.formatFrameRate(!VideoPlayerActivity.isValidFrameRate(contentFrameRate) ? videoPlayerActivity.readCachedFrameRate() : contentFrameRate);
                    videoPlayerActivity.setInfoText(textView16, TextUtils.isEmpty(str6) ? videoPlayerActivity.getString(R.string.text_na_uppercase) : str6);
                    // Auto-framerate counts as active for any non-zero mode, not only 1.
                    videoPlayerActivity.setInfoText((TextView) inflate3.findViewById(R.id.textAutoFramerateValue), ObjectHolder.getInstance(videoPlayerActivity).getAutoFramerateMode() != 0 ? videoPlayerActivity.getString(R.string.advanced_option_state_active) : videoPlayerActivity.getString(R.string.advanced_option_state_inactive));
                    // The OK button has a null listener, so pressing it just dismisses the dialog
                    // as AlertDialog does by default.
                    Dialog create3 = new AlertDialog.Builder(videoPlayerActivity, R.style.TransparentDialogTheme).setTitle(videoPlayerActivity.getString(R.string.dialog_film_technical_info_title)).setView(inflate3).setPositiveButton(android.R.string.ok, null).create();
                    create3.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                    // The dismiss listener is attached before show(), so it also covers dismissals
                    // caused by back or an outside touch.
                    create3.setOnDismissListener(new VideoPlayerDismissListener(videoPlayerActivity, 0));
                    create3.show();
                    break;
                }
                break;
            case 28:
                ObjectHolder objectHolder2 = ObjectHolder.getInstance(videoPlayerActivity);
                // The stored flag is inverted and written with apply(), which returns before the
                // disk write ends. The repository's autoResolution field gets the same new value
                // so the restarted player can use it at once.
                boolean isAutoResolutionEnabled = objectHolder2.isAutoResolutionEnabled();
                boolean z2 = !isAutoResolutionEnabled;
                ((SharedPreferences) objectHolder2.primary).edit().putBoolean("auto_resolution_enabled", z2).apply();
                videoPlayerActivity.getRepository().autoResolution = z2;
                // The toast names the new state. A setting that was enabled therefore shows
                // inactive.
                Toast.makeText(videoPlayerActivity, isAutoResolutionEnabled ? R.string.advanced_option_state_inactive : R.string.advanced_option_state_active, Toast.LENGTH_SHORT).show();
                // The player restarts so the new resolution setting takes effect. The string is a
                // reason tag passed to restartPlayer.
                videoPlayerActivity.restartPlayer("auto-resolution-toggle");
                break;
            default:
                // Auto-framerate can be toggled only on API 30 or higher. Mode 0 switches to 1,
                // and any other mode switches to 0; for example, a stored 2 becomes 0 and shows
                // inactive.
                if (Build.VERSION.SDK_INT >= 30) {
                    ObjectHolder objectHolder3 = ObjectHolder.getInstance(videoPlayerActivity);
                    boolean z3 = objectHolder3.getAutoFramerateMode() == 0;
                    objectHolder3.setAutoFramerateMode(z3 ? 1 : 0);
                    Toast.makeText(videoPlayerActivity, z3 ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive, Toast.LENGTH_SHORT).show();
                    // The display mode switch runs after the new mode is stored, so it works from
                    // the updated value.
                    videoPlayerActivity.applyDisplayModeSwitch();
                    if (z3) {
                        ExoPlayer exoPlayer4 = videoPlayerActivity.player;
                        if (exoPlayer4 != null) {
                            // When turning on, the rate from the current video format is tried
                            // first, then currentFrameRate. The auto rate is applied only if one
                            // of them is valid, and nothing is applied without a player.
                            float resolveFrameRate = videoPlayerActivity.resolveFrameRate(exoPlayer4.getVideoFormat());
                            if (!VideoPlayerActivity.isValidFrameRate(resolveFrameRate)) {
                                resolveFrameRate = videoPlayerActivity.currentFrameRate;
                            }
                            if (VideoPlayerActivity.isValidFrameRate(resolveFrameRate)) {
                                videoPlayerActivity.applyAutoFrameRate("auto-framerate-toggle", resolveFrameRate);
                            }
                        }
                    } else {
                        // Turning off resets the frame rate before the restart below, which runs
                        // in both directions.
                        videoPlayerActivity.resetFrameRate();
                    }
                    videoPlayerActivity.restartPlayer("auto-framerate-toggle");
                    break;
                } else {
                    // Below API 30 the mode is forced to 0 and the toast says inactive, whatever
                    // the previous mode was. The player is not restarted.
                    ObjectHolder.getInstance(videoPlayerActivity).setAutoFramerateMode(0);
                    Toast.makeText(videoPlayerActivity, R.string.advanced_option_state_inactive, Toast.LENGTH_SHORT).show();
                    break;
                }
        }
    }
}
