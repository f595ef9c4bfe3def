package com.albevo.wave_iptv;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.SubtitleView;
import com.myapp.wave.R;
import app.ui.PlaybackWatchdog;
import app.ui.PlaybackTask;
import app.ui.EpisodeLoader;
import app.ui.PlayerActionTask;
import app.ui.FrameRateClock;
import app.ui.TrackCandidate;
import app.ui.ControllerBinding;
import app.ui.FrameRateListenerFactory;

import app.iptv.util.ViewHost;
import app.iptv.util.ObjectHolder;

import broadcast.BroadcastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import collect.ImmutableLists;

import util.CursorUtil;

import app.ui2.FrameRateEstimator;

public class VideoPlayerActivity extends BaseActivity implements ViewHost {
    public static final HashMap languageCache = new HashMap<>();
    public static final int[] audioEncodings = {
            AudioFormat.ENCODING_AC3,
            AudioFormat.ENCODING_E_AC3,
            AudioFormat.ENCODING_E_AC3_JOC,
            AudioFormat.ENCODING_DTS,
            AudioFormat.ENCODING_DTS_HD,
            AudioFormat.ENCODING_AC4
    };
    public PlaybackWatchdog autoHideTask;
    public PlayerActionTask autoplayNextTask;
    public View filmInfoPanel;
    public SynopsisAutoScrollView synopsisScrollView;
    public LinearLayout aspectRatioButton;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    public LinearLayout audioSettingsButton;
    public FrameRateEstimator fpsTracker;
    public ExoPlayer player;
    public ControllerBinding frameRateController;
    public SubtitleView subtitleView;
    public DefaultTimeBar timeBar;
    public TextView bottomBarView;
    public PowerManager.WakeLock wakeLock;
    public EpisodeEntity episode;
    public AudioCapabilities audioCapabilities;
    public boolean isAudioPassthroughEnabled;
    public TextView audioCodecValue;
    /**
     * A single thread, so tasks run one at a time in submission order. Playback startup and the
     * watched-marking work are serialized with each other.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean backPressed = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean keepPosition;
    public boolean autoResumeAllowed;
    public String currentUrl;
    public String hdrFormat;
    public float detectedFrameRate;
    public boolean controlsVisible;
    public boolean isCodecErrorSeen;
    public boolean isSeries;
    public long lastEventTime;
    public boolean playbackCompleted;

    public final boolean isPassthroughSupported(Format format) {
        // Starts as DTS-HD so that both DTS-HD MIME spellings, whose case only breaks, keep this
        // value. Every other unmatched MIME type, and a null one, sets -1.
        int encoding = AudioFormat.ENCODING_DTS_HD;
        // Passthrough is reported only when the setting is on and a format exists. Otherwise false
        // is returned before any capability lookup.
        if (!isAudioPassthroughEnabled || format == null) return false;
        String mime = format.sampleMimeType;
        if (mime != null) {
            switch (mime) {
                case MimeTypes.AUDIO_E_AC3_JOC:
                    encoding = AudioFormat.ENCODING_E_AC3_JOC;
                    break;
                case "audio/dts-hd":
                case MimeTypes.AUDIO_DTS_HD:
                    break;
                case MimeTypes.AUDIO_DTS:
                case "audio/dts":
                    encoding = AudioFormat.ENCODING_DTS;
                    break;
                case "audio/truehd":
                case MimeTypes.AUDIO_TRUEHD:
                    encoding = AudioFormat.ENCODING_DOLBY_TRUEHD;
                    break;
                case MimeTypes.AUDIO_AC3:
                    encoding = AudioFormat.ENCODING_AC3;
                    break;
                case MimeTypes.AUDIO_AC4:
                    encoding = AudioFormat.ENCODING_AC4;
                    break;
                case MimeTypes.AUDIO_E_AC3:
                    encoding = AudioFormat.ENCODING_E_AC3;
                    break;
                default:
                    encoding = -1;
                    break;
            }
        } else {
            encoding = -1;
        }
        // -1 marks a MIME type with no mapped encoding. A null capabilities object also gives
        // false, and any exception from the capability query counts as unsupported.
        if (encoding != -1 && audioCapabilities != null) {
            try {
                return audioCapabilities.supportsEncoding(encoding);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    public final void applyAutoFrameRate(String source, float frameRate) {
        if (!isValidFrameRate(frameRate)) {
            return;
        }
        ensureFrameRateController();
        if (frameRateController != null && ObjectHolder.getInstance(this).getAutoFramerateMode() != 0) {
            Surface surface = CursorUtil.toSurface(getRepository().playerView.getSurfaceView());
            if (surface == null) {
                Log.d("VideoPlayerActivity", "Auto-framerate ignoré (surface indisponible) via ".concat(source));
                return;
            }
            try {
                frameRateController.applyFrameRate(surface, normalizeFrameRate(frameRate), true, false);
            } catch (Exception e) {
                Log.w("VideoPlayerActivity", "Impossible d'appliquer l'auto-framerate (" + source + ")", e);
            }
        }
    }

    public final void applyMaxVideoSize(DefaultTrackSelector.Parameters.Builder builder) {
        if (!ObjectHolder.getInstance(this).isVideoSizeLimitEnabled()) return;
        // Any failure while reading display metrics leaves the builder as it was.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            if (display != null) {
                display.getRealMetrics(dm);
                // Width takes the longer side and height the shorter, so portrait-reported metrics
                // still give landscape limits, e.g. 1080x2400 becomes 2400x1080.
                int width = Math.max(dm.widthPixels, dm.heightPixels);
                int height = Math.min(dm.widthPixels, dm.heightPixels);
                // Au-delà du 1080p, la taille maximale est plafonnée à 1920x1080
                int maxHeight = 1080;
                int maxWidth = 1920;
                // A screen within 1920x1080 caps video at its own size, e.g. 1280x720 caps at
                // 1280x720. If either side is larger, the 1920x1080 cap stays, e.g. 2400x1080 caps
                // at 1920x1080.
                if (width <= 1920 && height <= 1080) {
                    maxHeight = height;
                    maxWidth = width;
                }
                // The viewport is the real screen size, not the cap. The true flag allows width
                // and height to swap with orientation.
                builder.setMaxVideoSize(maxWidth, maxHeight)
                        .setViewportSize(width, height, true);
            }
        } catch (Exception ignored) {}
    }

    public final void setInfoText(TextView view, String value) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            view.setText(getString(R.string.text_na_uppercase));
        } else {
            view.setText(value);
        }
        if (view.getId() == R.id.textPassthroughValue) {
            getString(R.string.dialog_settings_audio_passthrough);
        }
    }

    public final boolean selectPreferredAudioTrack(Tracks tracks) {
        SharedPreferences prefs = getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE);
        String preferred = prefs.getString("pref_audio_default_language", null);
        // An absent or empty preference applies no override, and the player keeps its default
        // audio choice.
        if (TextUtils.isEmpty(preferred)) {
            return false;
        }

        // Ranking list: the preferred language first, then English as a fallback unless the
        // preference already starts with "en". A track's rank is its index here, and lower is
        // better.
        List<String> priorities = new ArrayList<>();
        priorities.add(preferred);
        if (!preferred.startsWith("en")) {
            priorities.add("en");
        }

        boolean preferPassthrough = isAudioPassthroughEnabled;
        TrackCandidate best = null;

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                String lang = normalizeLanguageTag(format.language);
                // Rang de la première langue préférée correspondant à la piste
                int priority = -1;
                // Tracks with no language never match and are skipped. The prefix test lets a
                // region-qualified tag such as "en-US" match "en".
                if (!priorities.isEmpty() && lang != null) {
                    for (int p = 0; p < priorities.size(); p++) {
                        String candidateLang = priorities.get(p);
                        if (!TextUtils.isEmpty(candidateLang)
                                && (lang.equalsIgnoreCase(candidateLang) || lang.startsWith(candidateLang))) {
                            priority = p;
                            break;
                        }
                    }
                }
                // Unsupported tracks and tracks matching no listed language are never candidates.
                if (priority < 0) {
                    continue;
                }
                TrackCandidate candidate = new TrackCandidate(group, i, format, priority, isPassthroughSupported(format));
                // The first matching track is kept unless a later one is better by isBetterThan.
                // That method weighs rank against passthrough support.
                if (best == null || candidate.isBetterThan(best, preferPassthrough)) {
                    best = candidate;
                }
            }
        }

        TrackSelectionOverride override;
        if (best == null) {
            override = null;
        } else {
            override = new TrackSelectionOverride(best.group.getMediaTrackGroup(),
                    ImmutableLists.of(Integer.valueOf(best.trackIndex)));
        }
        // With no match the player is left untouched and false is returned.
        if (override == null) {
            return false;
        }

        // Earlier audio overrides are cleared first, so exactly one audio override remains.
        // Overrides for other track types are kept.
        TrackSelectionParameters parameters = player.getTrackSelectionParameters()
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(override)
                .build();
        player.setTrackSelectionParameters(parameters);
        Log.d("VideoPlayerActivity", "[AUDIO-PREF] Application préférence globale: ".concat(preferred));
        return true;
    }

    public final long getAudioOffset(String contentId) {
        // A null or empty id, or an id with no stored entry, gives an offset of 0.
        if (contentId == null || contentId.isEmpty()) {
            return 0;
        }
        SharedPreferences prefs = getSharedPreferences("AudioOffsetPrefs", Context.MODE_PRIVATE);
        String key = "offset_" + contentId;
        return prefs.getLong(key, 0); // retourne 0 si non défini
    }

    public final void applySubtitleStyle() {
        if (subtitleView == null) return;
        SharedPreferences prefs = getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE);

        // Récupérer les préférences utilisateur
        int sizePosition = prefs.getInt("pref_subtitle_size", 0);
        int backgroundPosition = prefs.getInt("pref_subtitle_background", 0);
        int textColorPosition = prefs.getInt("pref_subtitle_text_color", 0);
        int fontPosition = prefs.getInt("pref_subtitle_font", 0);

        SubtitleView subtitleView1 = subtitleView;
        if (subtitleView1 != null) {

            // Size position 0 keeps font sizes embedded in the subtitle stream. Embedded styles
            // are kept only when background, colour and font are all at position 0, so any custom
            // choice replaces them.
            boolean applyEmbeddedFontSizes = sizePosition == 0;

            boolean applyEmbeddedStyles = backgroundPosition == 0 && textColorPosition == 0 && fontPosition == 0;

            subtitleView1.setApplyEmbeddedFontSizes(applyEmbeddedFontSizes);
            subtitleView1.setApplyEmbeddedStyles(applyEmbeddedStyles);

            // Position 0 is a fraction of the view height. Positions 1 to 3 are fixed 16, 20 and
            // 26 sp sizes, and any other stored value falls back to 18 sp.
            float textSize;
            switch (sizePosition) {
                case 0:
                    textSize = 0.0533f; // taille relative par défaut
                    subtitleView1.setFractionalTextSize(textSize);
                    break;
                case 1:
                    textSize = 16;
                    subtitleView1.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    break;
                case 2:
                    textSize = 20;
                    subtitleView1.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    break;
                case 3:
                    textSize = 26;
                    subtitleView1.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    break;
                default:
                    textSize = 18;
                    subtitleView1.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    break;
            }

            int foregroundColor = textColorPosition == 0 ?
                    CaptionStyleCompat.DEFAULT.foregroundColor : colorForIndex(textColorPosition);
            // Background position 0 keeps the default. 2 is half-transparent black (alpha 0x80), 3
            // is opaque black, and anything else, including 1, is transparent.
            int backgroundColor = backgroundPosition == 0 ?
                    CaptionStyleCompat.DEFAULT.backgroundColor :
                    (backgroundPosition == 2 ? 0x80000000 : (backgroundPosition == 3 ? 0xFF000000 : Color.TRANSPARENT));

            Typeface typeface = typefaceForIndex(fontPosition);
            // The edge is always a black drop shadow, whatever the preferences say.
            CaptionStyleCompat style = new CaptionStyleCompat(
                    foregroundColor, backgroundColor, CaptionStyleCompat.DEFAULT.windowColor,
                    CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK, typeface
            );
            subtitleView1.setStyle(style);

        }
    }

    public final void startEpisodeFromIntent() {
        String episodeId = getIntent().getStringExtra("episodeId");
        int serieId = getIntent().getIntExtra("serieId", -1);
        String episodeTitle = getIntent().getStringExtra("episodeTitle");
        String containerExtension = getIntent().getStringExtra("container_extension");
        boolean directClick = getIntent().getBooleanExtra("direct_episode_click", false);
        long start_position = getIntent().getLongExtra("start_position", 0);
        boolean should_resume = getIntent().getBooleanExtra("should_resume", false);

        Log.d("VideoPlayerActivity", "- episodeId : " + episodeId);
        Log.d("VideoPlayerActivity", "- serieId : " + serieId);
        Log.d("VideoPlayerActivity", "- episodeTitle : " + episodeTitle);
        Log.d("VideoPlayerActivity", "- container_extension : " + containerExtension);
        Log.d("VideoPlayerActivity", "- direct_episode_click : " + directClick);

        // -1 is the default for a missing serieId extra. Both ids are required; without them the
        // activity shows a toast and closes. Loading runs on a new thread, not on the executor.
        if (episodeId != null && serieId != -1) {

            Thread loadEpisodeThread = new Thread(new EpisodeLoader(this, serieId, serieId, episodeId, start_position, should_resume));
            loadEpisodeThread.start();

        } else {
            Log.e("VideoPlayerActivity", "Paramètres manquants - episodeId: " + episodeId + ", serieId: " + serieId);
            Toast.makeText(this, getString(R.string.toast_erreur_paramètres_manquants), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public final void configureSubtitleTracks(DefaultTrackSelector.Parameters.Builder builder) {
        SharedPreferences sp = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        boolean enabled = sp.getBoolean("subtitles_enabled_default", false);

        String language = null;
        Locale currentLocale = null;
        if (enabled) {
            SharedPreferences prefs = getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE);
            language = prefs.getString("pref_subtitle_default_language", null);
            currentLocale = getCurrentLocale();
        }

        // When subtitles are disabled, currentLocale is also null, so language ends up empty.
        if (TextUtils.isEmpty(language)) {
            if (currentLocale != null) {
                language = currentLocale.toLanguageTag();
            } else {
                language = "";
            }
        }

        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled);
        // Text tracks without a language tag are not picked for that reason alone.
        builder.setSelectUndeterminedTextLanguage(false);
        // Preferred subtitles are limited to the subtitle and caption roles. When disabled, both
        // the language and role preferences are cleared along with the text track type.
        if (enabled) {
            builder.setPreferredTextLanguage(!TextUtils.isEmpty(language) ? language : "");
            builder.setPreferredTextRoleFlags(C.ROLE_FLAG_SUBTITLE | C.ROLE_FLAG_CAPTION);
        } else {
            builder.setPreferredTextLanguage("");
            builder.setPreferredTextRoleFlags(0);
        }
    }

    public final void startPlayback(int startPosition) {
        isSeries = false;
        String filmName = getIntent().getStringExtra("filmName");

        long start_position = getIntent().getLongExtra("start_position", 0);
        boolean should_resume = getIntent().getBooleanExtra("should_resume", false);
        long duration = getIntent().getLongExtra("episode_duration", 0);

// Validation sécurité
        if (start_position < 0) {
            Log.w("VideoPlayerActivity", "start_position négatif reçu (" + start_position + "), forcé à 0");
            start_position = 0;
        }
        if (duration < 0) {
            Log.w("VideoPlayerActivity", "duration négative reçue (" + duration + "), forcée à 0");
            duration = 0;
        }

        Log.d("VideoPlayerActivity", "[SECURITE] Lancement film: start_position=" + start_position +
                ", should_resume=" + should_resume + ", duration=" + duration);

        Bundle data = getIntent().getBundleExtra("data");
        // The film name falls back to the "data" bundle only when the top-level extra is absent.
        if (filmName == null && data != null) {
            filmName = data.getString("filmName");
        }
        if (filmName != null && !filmName.isEmpty()) {
            bottomBarView.setText(filmName);
            bottomBarView.setVisibility(View.VISIBLE);
        }

        // The playback task goes to the single-thread executor, after any earlier queued task.
        PlaybackTask task = new PlaybackTask(this, startPosition, should_resume, start_position, duration);
        executor.execute(task);
    }

    public final void attachFrameRateEstimator(ExoPlayer exoPlayer) {
        if (exoPlayer == null) return;
        // The estimator is created once and reused across players.
        if (fpsTracker == null) {
            fpsTracker = new FrameRateEstimator(
                    new FrameRateListenerFactory(this),
                    new FrameRateClock(),
                    new FrameRateListenerFactory(this),
                    "VideoPlayerActivity-FPS"
            );
        }
        FrameRateEstimator estimator = fpsTracker;
        ExoPlayer attached = estimator.player;
        // It is reattached only to a different player. The previous player is detached first, and
        // on the first attach that player may still be null.
        if (attached != exoPlayer) {
            estimator.detachFromPlayer(attached);
            exoPlayer.setVideoFrameMetadataListener(estimator);
            Log.d(estimator.tag, "FrameRateEstimator attachToPlayer");
            estimator.player = exoPlayer;
        }
    }

    public final void markEpisodeWatched() {
        if (episode == null) {
            return;
        }
        // Les accès à la base se font hors du thread principal
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PlayerActionTask task = new PlayerActionTask(this, 0);
            executor.execute(task);
            return;
        }
        try {
            // Nothing is marked when no player exists. Any failure in the writes or the broadcast
            // is swallowed.
            if (player != null) {
                AppDatabase database = AppDatabase.getInstance(getApplicationContext());
                database.getEpisodeDao().markWatched(episode.id);
                database.getSerieDao().markWatched(episode.getSerieId());
                Intent intent = new Intent("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED");
                intent.putExtra("contentType", "serie");
                intent.putExtra("serieId", episode.getSerieId());
                intent.putExtra("episodeId", episode.id);
                intent.putExtra("isWatched", true);
                BroadcastHelper.getInstance(this).sendBroadcast(intent);
                Log.d("VideoPlayerActivity",
                        "Épisode " + episode.id + " de la série " + episode.getSerieId() + " marqués comme vus");
            }
        } catch (Exception ignored) {}
    }

    public final String buildVideoInfoLabel(String resolution) {
        String hdr = "";
        String base;
        if (resolution == null) {
            base = "";
        } else {
            base = resolution.trim();
        }
        String format;
        if (TextUtils.isEmpty(hdrFormat)) {
            format = "";
        } else {
            format = hdrFormat.trim();
        }
        // An "SDR" label, in any case, is dropped. Only a non-SDR format is shown.
        if (!"SDR".equalsIgnoreCase(format)) {
            hdr = format;
        }
        String fps = formatFrameRate(detectedFrameRate);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(base)) {
            builder.append(base);
        }
        if (!TextUtils.isEmpty(hdr)) {
            // The " • " separator goes only between non-empty parts, e.g. "1080p • HDR10". A
            // missing resolution yields just "HDR10".
            if (builder.length() > 0) {
                builder.append(" \u2022 ");
            }
            builder.append(hdr);
        }
        if (!TextUtils.isEmpty(fps)) {
            if (builder.length() > 0) {
                builder.append(" \u2022 ");
            }
            builder.append(fps);
        }
        return builder.toString();
    }

    public final void cacheTechnicalInfo(int contentId, Format videoFormat, Format audioFormat) {
        // Caching happens only with a player and a positive content id, each id having its own
        // video and audio preference files.
        if (player == null || contentId <= 0) {
            return;
        }
        try {
            if (videoFormat != null) {
                SharedPreferences prefs = getSharedPreferences("video_cache_" + contentId, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                boolean changed = false;
                // Each field is write-once. A stored value is replaced only when parseIntSafe
                // reads it as zero or less, and only with a known value.
                if (parseIntSafe(prefs.getString("width", "")) <= 0 && videoFormat.width != Format.NO_VALUE) {
                    editor.putString("width", String.valueOf(videoFormat.width));
                    changed = true;
                }
                if (parseIntSafe(prefs.getString("height", "")) <= 0 && videoFormat.height != Format.NO_VALUE) {
                    editor.putString("height", String.valueOf(videoFormat.height));
                    changed = true;
                }
                if (TextUtils.isEmpty(prefs.getString("codec_name", ""))) {
                    // Codec strings are preferred, and the sample MIME type is used when they are
                    // empty.
                    String codecs = !TextUtils.isEmpty(videoFormat.codecs) ? videoFormat.codecs : videoFormat.sampleMimeType;
                    if (!TextUtils.isEmpty(codecs)) {
                        editor.putString("codec_name", codecs);
                        changed = true;
                    }
                }
                long cachedBps = parseLongSafe(prefs.getString("BPS", ""));
                // Peak bitrate is preferred, with the average as a fallback. When both are
                // missing, the value is NO_VALUE (-1), which the positive check rejects.
                long bitrate = videoFormat.bitrate != Format.NO_VALUE ? videoFormat.bitrate : videoFormat.averageBitrate;
                if (cachedBps <= 0L && bitrate > 0L) {
                    editor.putString("BPS", String.valueOf(bitrate));
                    changed = true;
                }
                // The commit is skipped when no field changed. apply writes asynchronously.
                if (changed) {
                    editor.apply();
                }
            }
            if (audioFormat != null) {
                SharedPreferences prefs = getSharedPreferences("audio_cache_" + contentId, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                boolean changed = false;
                if (parseIntSafe(prefs.getString("channels", "")) <= 0 && audioFormat.channelCount != Format.NO_VALUE) {
                    editor.putString("channels", String.valueOf(audioFormat.channelCount));
                    changed = true;
                }
                if (parseIntSafe(prefs.getString("sample_rate", "")) <= 0 && audioFormat.sampleRate != Format.NO_VALUE) {
                    editor.putString("sample_rate", String.valueOf(audioFormat.sampleRate));
                    changed = true;
                }
                if (TextUtils.isEmpty(prefs.getString("codec_name", ""))) {
                    String codecs = !TextUtils.isEmpty(audioFormat.codecs) ? audioFormat.codecs : audioFormat.sampleMimeType;
                    if (!TextUtils.isEmpty(codecs)) {
                        editor.putString("codec_name", codecs);
                        changed = true;
                    }
                }
                long cachedBps = parseLongSafe(prefs.getString("BPS", ""));
                // Same preference as for video: peak bitrate, then average.
                long bitrate = audioFormat.bitrate == Format.NO_VALUE ? audioFormat.averageBitrate : audioFormat.bitrate;
                if (cachedBps <= 0L && bitrate > 0L) {
                    editor.putString("BPS", String.valueOf(bitrate));
                    changed = true;
                }
                if (changed) {
                    editor.apply();
                }
            }
        } catch (Exception e) {
            Log.w("VideoPlayerActivity", "Impossible de mettre en cache les infos techniques via ExoPlayer", e);
        }
    }

}
