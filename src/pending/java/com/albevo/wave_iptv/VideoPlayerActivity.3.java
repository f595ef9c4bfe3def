package com.albevo.wave_iptv;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import com.myapp.wave.R;
import playback.PlayerHolder;
import app.ui.AudioOffsetProcessor;
import app.ui.PlayerActionTask;
import app.ui.VideoPlayerTask2;
import app.ui.TaskRunner2;
import app.ui.FallbackUiTask;
import app.ui.SoftwareDecoderSelector;
import app.ui.RetryCountPolicy;
import playback.PlayerRenderersFactory;

import app.iptv.util.ViewHost;
import app.iptv.util.IptvUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import state.ImageLoader;
import state.ChannelSelectionState;

import data.BackupRestoreResult;

public class VideoPlayerActivity extends BaseActivity implements ViewHost {
    public static final HashMap languageCache = new HashMap<>();
    // AudioFormat encodings: AC3, E-AC3, E-AC3 JOC, DTS, DTS-HD, AC4
    public static final int[] audioEncodings = {5, 6, 18, 7, 8, 17};
    public boolean passthroughActive;
    public Map cachedSettings;
    public LinearLayout audioButton;
    public LinearLayout aspectRatioButton;
    public Animation slideOutAnimation;
    public ExoPlayer player;
    public PlayerView playerView;
    public SubtitleView subtitleView;
    public DefaultTimeBar timeBar;
    public DefaultTrackSelector trackSelector;
    public AudioOffsetProcessor audioOffsetProcessor;
    public TextView videoResolutionView;
    public TextView videoCodecView;
    public AudioCapabilities audioCapabilities;
    public TextView videoBitrateView;
    public boolean isAudioPassthroughEnabled;
    public TextView audioCodecView;
    public final Handler handler = new Handler();
    public boolean isBuffering = false;
    public boolean isAudioMuted = false;
    public boolean isAutoplayCancelled = false;
    public boolean isErrorHandled = false;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean forceSoftwareDecoding;
    public boolean preferSoftwareDecoding;
    public String selectedLanguage;
    public final ChannelSelectionState cueQueue;
    public boolean hlsFallbackTried;
    public boolean unsupportedVideoHandling;
    public boolean av1FallbackAttempted;
    public boolean isDecoderFallbackApplied;
    public long audioOffset;
    public String currentUrl;
    public final ImageLoader imageLoader;
    public final VideoPlayerTask2 progressUpdateTask;
    public boolean backLongPressed;

    // Restores the subtitle track saved for a stream, or applies the default subtitle preferences
    public static void restoreSubtitleSelection(VideoPlayerActivity activity, String streamKey) {
        // Without a player or with an empty stream key nothing happens, since every preference key
        // is built from the stream key.
        if (activity.player != null && !streamKey.isEmpty()) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("PlayerPreferences", 0);
            boolean disabled = sharedPreferences.getBoolean("subtitle_track_disabled_".concat(streamKey), false);
            String savedLang = sharedPreferences.getString("subtitle_track_lang_".concat(streamKey), null);
            String savedLabel = sharedPreferences.getString("subtitle_track_label_".concat(streamKey), null);
            String savedMime = sharedPreferences.getString("subtitle_track_mime_".concat(streamKey), null);
            boolean hasDisabledFlag = sharedPreferences.contains("subtitle_track_disabled_".concat(streamKey));
            Handler handler = activity.handler;
            // Only the disabled flag and the language key count as a saved choice. A saved label
            // or mime without a language falls through to the defaults.
            if (!hasDisabledFlag && !sharedPreferences.contains("subtitle_track_lang_".concat(streamKey))) {
                if (activity.player != null) {
                    boolean subtitlesEnabled = activity.getSharedPreferences("IPTVPrefs", 0)
                            .getBoolean("subtitles_enabled_default", false);
                    // Track type 3 is text. Undetermined-language text tracks are not picked as a
                    // fallback when no preferred language matches.
                    TrackSelectionParameters.Builder builder = activity.player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(3).setSelectUndeterminedTextLanguage(false);
                    String emptyLanguage = "";
                    if (!subtitlesEnabled) {
                        // With subtitles off by default, text tracks are disabled and the
                        // preferred language and roles are cleared.
                        TrackSelectionParameters parameters = builder.setTrackTypeDisabled(3, true)
                                .setPreferredTextLanguage("").setPreferredTextRoleFlags(0).build();
                        activity.player.setTrackSelectionParameters(parameters);
                    } else {
                        String defaultLanguage = activity.getSharedPreferences("PlayerPreferences", 0)
                                .getString("pref_subtitle_default_language", null);
                        Locale locale = activity.getCurrentLocale();
                        String preferredLanguage;
                        if (!TextUtils.isEmpty(defaultLanguage)) {
                            preferredLanguage = defaultLanguage;
                        } else if (locale != null) {
                            preferredLanguage = locale.toLanguageTag();
                        } else {
                            preferredLanguage = "";
                        }
                        // Candidate languages in priority order: preference, device locale, English
                        ArrayList list = new ArrayList<>();
                        HashSet preferredCodes = new HashSet<>();
                        addLanguageCodes(preferredCodes, defaultLanguage);
                        if (!preferredCodes.isEmpty()) {
                            list.add(new BackupRestoreResult(preferredCodes, defaultLanguage));
                        }
                        String localeTag;
                        if (locale != null) {
                            localeTag = locale.toLanguageTag();
                        } else {
                            localeTag = null;
                        }
                        HashSet localeCodes = new HashSet<>();
                        addLanguageCodes(localeCodes, null);
                        if (locale != null) {
                            addLanguageCodes(localeCodes, locale.getLanguage());
                            try {
                                // getISO3Language can throw for locales without a three-letter
                                // code, and the other codes are still collected.
                                addLanguageCodes(localeCodes, locale.getISO3Language());
                            } catch (MissingResourceException e) {}
                            addLanguageCodes(localeCodes, locale.toLanguageTag());
                        }
                        // The locale candidate is skipped when its tag equals the preferred
                        // language, so the same language is not listed twice. English is added
                        // last whenever it yields codes.
                        if (!localeCodes.isEmpty() && !TextUtils.equals(localeTag, defaultLanguage)) {
                            list.add(new BackupRestoreResult(localeCodes, localeTag));
                        }
                        HashSet englishCodes = new HashSet<>();
                        addLanguageCodes(englishCodes, "en");
                        if (!englishCodes.isEmpty()) {
                            list.add(new BackupRestoreResult(englishCodes, "en"));
                        }
                        String labelHint = activity.getSharedPreferences("PlayerPreferences", 0)
                                .getString("pref_subtitle_default_label_hint", null);
                        // Role flags 192 are caption (64) plus subtitle (128). An empty preferred
                        // language is passed on when neither the preference nor the locale gives
                        // one.
                        TrackSelectionParameters parameters = builder.setTrackTypeDisabled(3, false)
                                .setPreferredTextLanguage(!TextUtils.isEmpty(preferredLanguage) ? preferredLanguage : emptyLanguage)
                                .setPreferredTextRoleFlags(192).build();
                        activity.player.setTrackSelectionParameters(parameters);
                        handler.postDelayed(new TaskRunner2(activity, list, labelHint, 14), 500L);
                    }
                }
            } else if (disabled) {
                // A saved disabled flag wins over any saved language: text overrides are cleared
                // and track type 3 (text) is switched off.
                TrackSelectionParameters parameters = activity.player.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(3).setTrackTypeDisabled(3, true).build();
                activity.player.setTrackSelectionParameters(parameters);
            } else {
                // Otherwise the saved language, label and mime are handed to a task that runs 500
                // ms later rather than being applied at once.
                handler.postDelayed(new androidx.media3.exoplayer.audio.i_2(19, activity, savedLang, savedLabel, savedMime), 500L);
            }
        }
    }

    // Reacts to an unsupported video track: tries AV1 software decoding, then the HLS variant of the URL
    public static void handleUnsupportedVideoTrack(VideoPlayerActivity activity, Format format) {
        // This flag guards the whole handling. Only the AV1 branch clears it again, so after the
        // HLS attempt or the final action, further calls do nothing until the flag is reset.
        if (!activity.unsupportedVideoHandling) {
            activity.unsupportedVideoHandling = true;
            String stringExtra = activity.getIntent().getStringExtra("videoUrl");
            String sampleMimeType = format.sampleMimeType;
            String mime = sampleMimeType != null ? sampleMimeType.toLowerCase(Locale.ROOT) : "";
            Log.w("VideoPlayerActivity",
                    "[VIDEO-FALLBACK] Piste vid\u00e9o non support\u00e9e d\u00e9tect\u00e9e: mime="
                    + format.sampleMimeType + ", res=" + format.width + "x" + format.height + ", bitrate="
                    + format.bitrate + ", codec=" + format.codecs);
            int isAv1;
            // A track counts as AV1 when either the mime type or the codecs string contains av01,
            // ignoring case.
            if (!mime.contains("video/av01")) {
                String codecs = format.codecs;
                if (codecs == null || !codecs.toLowerCase(Locale.ROOT).contains("av01")) {
                    isAv1 = 0;
                } else {
                    isAv1 = 1;
                }
            } else {
                isAv1 = 1;
            }
            // Software AV1 decoding is tried at most once. It needs a URL, taken from currentUrl
            // first and from the intent extra when that is empty.
            if (!activity.isDecoderFallbackApplied && !activity.av1FallbackAttempted && isAv1 != 0) {
                String fallbackUrl = activity.currentUrl;
                if (fallbackUrl == null || fallbackUrl.isEmpty()) {
                    fallbackUrl = stringExtra;
                }
                if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                    activity.av1FallbackAttempted = true;
                    Log.w("VideoPlayerActivity",
                            "[VIDEO-FALLBACK] Activation du d\u00e9codage logiciel AV1 pour \u00e9viter l'\u00e9cran noir");
                    activity.isDecoderFallbackApplied = true;
                    activity.runOnUiThread(new FallbackUiTask(activity, fallbackUrl, 6));
                    activity.unsupportedVideoHandling = false;
                    return;
                }
            }
            if (!activity.hlsFallbackTried && stringExtra != null) {
                String hlsUrl = toHlsUrl(stringExtra);
                // The HLS rewrite is tried only once, and only when it yields a different,
                // non-null URL.
                if (hlsUrl != null && !hlsUrl.equals(stringExtra)) {
                    activity.hlsFallbackTried = true;
                    activity.runOnUiThread(new FallbackUiTask(activity, hlsUrl, 7));
                    return;
                }
            }
            // Reached when neither fallback applies or both have already been used.
            activity.handler.post(new PlayerActionTask(activity, 17));
        }
    }

    public static void applySubtitleStyle(TextView view, int size, int background, int color, int font) {
        if (view == null) {
            return;
        }
        // Size index 1 gives 16 sp, 2 gives 20 sp, 3 gives 26 sp, and any other value gives 18 sp.
        // Unit 2 is scaled pixels.
        view.setTextSize(2, size != 1 ? size != 2 ? size != 3 ? 18.0F : 26.0F : 20.0F : 16.0F);
        int backgroundColor = 0;
        // Background 2 is black at alpha 128 (about half opaque) and 3 is opaque black. 0, 1 and
        // any other value leave colour 0, which is fully transparent.
        if (background != 0) {
            if (background != 2) {
                if (background == 3) {
                    backgroundColor = Color.argb(255, 0, 0, 0);
                }
            } else {
                backgroundColor = Color.argb(128, 0, 0, 0);
            }
        }
        view.setBackgroundColor(backgroundColor);
        view.setTextColor(colorForIndex(color));
        view.setTypeface(typefaceForIndex(font));
    }

    // Builds the audio sink, falling back to PCM output when passthrough cannot be set up
    public static DefaultAudioSink buildAudioSink(VideoPlayerActivity activity) {
        DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder().setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(false);
        AudioCapabilities capabilities = activity.audioCapabilities;
        if (capabilities != null) {
            builder.setAudioCapabilities(capabilities);
        }
        boolean passthrough = activity.isAudioPassthroughEnabled;
        if (passthrough) {
            // Passthrough sends encoded audio, so no processors are installed and the audio offset
            // is not applied in that mode.
            builder.setAudioProcessors(new AudioProcessor[0]);
        } else {
            AudioOffsetProcessor processor = activity.audioOffsetProcessor;
            builder.setAudioProcessors(processor != null ? new AudioProcessor[]{processor} : new AudioProcessor[0]);
        }
        DefaultAudioSink sink;
        try {
            sink = builder.build();
            // passthroughActive records what the sink actually does, while
            // isAudioPassthroughEnabled keeps the preference. It is set before task 15 is posted,
            // so that task sees the new value.
            activity.passthroughActive = passthrough;
            activity.runOnUiThread(new PlayerActionTask(activity, 15));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            Log.w("VideoPlayerActivity",
                    "Audio passthrough indisponible, fallback PCM (pr\u00e9f\u00e9rence conserv\u00e9e)", e);
            activity.passthroughActive = false;
            DefaultAudioSink.Builder fallbackBuilder = new DefaultAudioSink.Builder().setEnableFloatOutput(false)
                    .setEnableAudioTrackPlaybackParams(false);
            AudioCapabilities fallbackCapabilities = activity.audioCapabilities;
            if (fallbackCapabilities != null) {
                fallbackBuilder.setAudioCapabilities(fallbackCapabilities);
            }
            AudioOffsetProcessor processor = activity.audioOffsetProcessor;
            if (processor != null) {
                fallbackBuilder.setAudioProcessors(new AudioProcessor[]{processor});
            }
            // This task is posted before the fallback sink is built, so it still runs if that
            // build throws below.
            activity.runOnUiThread(new PlayerActionTask(activity, 16));
            try {
                sink = fallbackBuilder.build();
            } catch (Exception e1) {
                Log.e("VideoPlayerActivity", "Impossible de cr\u00e9er l'audio sink fallback", e1);
                // If even the PCM sink cannot be built, the error propagates to the caller, and
                // there is no third attempt.
                throw e1;
            }
        }
        return sink;
    }

    // When no audio track is selected, forces the best supported one by mime type priority
    public static void ensureAudioTrackSelected(VideoPlayerActivity activity) {
        // Any exception during the check or the selection is swallowed, leaving the current
        // selection as it was.
        try {
            Player player = activity.player;
            if (player != null) {
                Tracks currentTracks = player.getCurrentTracks();
                UnmodifiableListIterator iterator = currentTracks.getGroups().listIterator(0);
                int hasSelectedAudio = 0;
                while (iterator.hasNext()) {
                    Tracks.Group group = (Tracks.Group) iterator.next();
                    // Track type 1 is audio in media3. The break below only leaves the track loop
                    // of one group.
                    if (group.getType() != 1) {
                        continue;
                    }
                    for (int i = 0; i < group.length; i++) {
                        if (group.isTrackSelected(i)) {
                            hasSelectedAudio = 1;
                            break;
                        }
                    }
                }
                if (hasSelectedAudio == 0) {
                    // Lower value means higher priority
                    HashMap map = new HashMap<>();
                    // With passthrough, the encoded surround formats rank first. Without it, AAC
                    // ranks first and all DTS variants share one rank.
                    if (activity.isAudioPassthroughEnabled) {
                        map.put("audio/eac3-joc", 1);
                        map.put("audio/eac3", 2);
                        map.put("audio/ac3", 3);
                        map.put("audio/dts-hd", 4);
                        map.put("audio/vnd.dts.hd", 4);
                        map.put("audio/dts", 5);
                        map.put("audio/vnd.dts", 5);
                        map.put("audio/ac4", 6);
                        map.put("audio/mp4a-latm", 10);
                        map.put("audio/opus", 11);
                        map.put("audio/flac", 12);
                        map.put("audio/raw", 13);
                    } else {
                        map.put("audio/mp4a-latm", 1);
                        map.put("audio/ac3", 2);
                        map.put("audio/eac3", 3);
                        map.put("audio/dts", 4);
                        map.put("audio/vnd.dts", 4);
                        map.put("audio/dts-hd", 4);
                        map.put("audio/vnd.dts.hd", 4);
                        map.put("audio/opus", 5);
                        map.put("audio/flac", 6);
                        map.put("audio/raw", 7);
                    }
                    UnmodifiableListIterator groupIterator = currentTracks.getGroups().listIterator(0);
                    int bestPriority = Integer.MAX_VALUE;
                    Tracks.Group bestGroup = null;
                    int bestIndex = -1;
                    while (groupIterator.hasNext()) {
                        Tracks.Group candidate = (Tracks.Group) groupIterator.next();
                        if (candidate.getType() != 1) {
                            continue;
                        }
                        for (int i = 0; i < candidate.length; i++) {
                            if (candidate.isTrackSupported(i)) {
                                Format trackFormat = candidate.getTrackFormat(i);
                                String sampleMimeType = trackFormat.sampleMimeType;
                                if (sampleMimeType != null && !sampleMimeType.startsWith("application/")) {
                                    int intValue = (Integer) map.getOrDefault(trackFormat.sampleMimeType, 100);
                                    // Strict less-than keeps the first track found among equal
                                    // priorities. Mime types missing from the map rank 100, below
                                    // every listed one. With passthrough on, E-AC3 JOC (1) beats
                                    // AAC (10); with it off, AAC (1) beats AC3 (2).
                                    if (intValue < bestPriority) {
                                        bestGroup = candidate;
                                        bestIndex = i;
                                        bestPriority = intValue;
                                    }
                                }
                            }
                        }
                    }
                    if (bestGroup != null && bestIndex >= 0) {
                        TrackSelectionOverride override = new TrackSelectionOverride(bestGroup.getMediaTrackGroup(),
                                ImmutableList.of(Integer.valueOf(bestIndex)));
                        // Any existing audio override is cleared first, so only this single track
                        // is forced.
                        TrackSelectionParameters parameters = activity.player.getTrackSelectionParameters().buildUpon()
                                .clearOverridesOfType(1).setOverrideForType(override).build();
                        Log.d("VideoPlayerActivity",
                                "[AUDIO-FALLBACK] S\u00e9lection forc\u00e9e meilleure piste: index=" + bestIndex);
                        activity.player.setTrackSelectionParameters(parameters);
                    }
                }
            }
        } catch (Exception e) {}
    }

    // Returns the format of a selected unsupported video track, or of a video group with no supported track
    public static Format findUnsupportedVideoFormat(VideoPlayerActivity activity, Tracks tracks) {
        Format format = null;
        if (tracks != null) {
            UnmodifiableListIterator iterator = tracks.getGroups().listIterator(0);
            Format firstUnsupported = null;
            while (iterator.hasNext()) {
                Tracks.Group group = (Tracks.Group) iterator.next();
                if (group.getType() != 2) {
                    continue;
                }
                int allUnsupported = group.length > 0 ? 1 : 0;
                int hasSelected = 0;
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSupported(i)) {
                        allUnsupported = 0;
                    } else if (firstUnsupported == null) {
                        firstUnsupported = group.getTrackFormat(i);
                    }
                    if (group.isTrackSelected(i)) {
                        if (!group.isTrackSupported(i)) {
                            // A selected track that cannot be decoded wins over everything else
                            // and ends the scan at once.
                            return group.getTrackFormat(i);
                        }
                        hasSelected = 1;
                    }
                }
                // firstUnsupported is shared across groups, so the format returned here can come
                // from an earlier video group than the one that ends the scan. A group with zero
                // tracks never counts as all unsupported.
                if (hasSelected == 0 && allUnsupported != 0 && firstUnsupported != null) {
                    return firstUnsupported;
                }
            }
            return format;
        }
        return format;
    }

    public static MediaCodecSelector selectCodecSelector(VideoPlayerActivity activity) {
        // Forced software decoding wins. Otherwise the software selector is also used when
        // software is preferred or the device looks like an emulator, and
        // MediaCodecSelector.DEFAULT is used only on other devices.
        return activity.forceSoftwareDecoding ? new SoftwareDecoderSelector(activity, 1)
                : !activity.preferSoftwareDecoding && !isEmulator() ? MediaCodecSelector.DEFAULT : new SoftwareDecoderSelector(activity, 0);
    }

    public final void initializeFallbackPlayer(String url) {
        Log.i("VideoPlayerActivity", "[FALLBACK] ===== INITIALISATION PLAYER FALLBACK =====");
        // Only the first 50 characters are logged, and the ellipsis is appended even when the URL
        // is shorter.
        Log.i("VideoPlayerActivity",
                new StringBuilder("[FALLBACK] URL: ")
                .append(url != null ? url.substring(0, Math.min(50, url.length())) + "..." : "NULL").toString());
        if (url != null && !url.isEmpty()) {
            this.currentUrl = url;
            // The intent extra is kept in step with the URL being played, so later fallbacks that
            // read "videoUrl", such as the HLS rewrite, start from this URL. It is stored even if
            // the validity check below then rejects the URL.
            getIntent().putExtra("videoUrl", url);
        }
        if (!isValidUrl(url)) {
            Log.e("VideoPlayerActivity", "[FALLBACK] URL de fallback invalide");
            Log.e("VideoPlayerActivity", "[CRITICAL-ERROR] URL de fallback invalide");
            runOnUiThread(new PlayerActionTask(this, 11));
            return;
        }
        if (player != null) {
            Log.d("VideoPlayerActivity", "[FALLBACK] Lib\u00e9ration s\u00e9curis\u00e9e de l'ancien player");
            // The previous player is released before a new track selector and player are built, so
            // two players never exist at once.
            releasePlayer();
        }
        imageLoader.reset();
        // Favours picture quality over device limits: the highest supported bitrate is forced,
        // renderer capabilities may be exceeded, and the audio channel count is not capped.
        DefaultTrackSelector.Parameters.Builder builder = (trackSelector = new DefaultTrackSelector(this)).buildUponParameters()
                .setExceedRendererCapabilitiesIfNecessary(true).setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true).setForceHighestSupportedBitrate(true)
                .setMaxVideoBitrate(Integer.MAX_VALUE).setConstrainAudioChannelCountToDeviceCapabilities(false)
                .setMaxAudioChannelCount(Integer.MAX_VALUE);
        applyMaxVideoSize(builder);
        configureSubtitleTracks(builder);
        trackSelector.setParameters(builder.build());
        (audioOffsetProcessor = new AudioOffsetProcessor(this)).setOffset(audioOffset);
        new DefaultRenderersFactory(this).setEnableDecoderFallback(true).setExtensionRendererMode(2)
                .setAllowedVideoJoiningTimeMs(5000L);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this);
        mediaSourceFactory.setLoadErrorHandlingPolicy(new RetryCountPolicy());
        DefaultRenderersFactory renderersFactory = new PlayerRenderersFactory(this, this).setEnableDecoderFallback(true).setExtensionRendererMode(2)
                .setAllowedVideoJoiningTimeMs(5000L);
        // Buffers 50 s as both minimum and maximum, and starts playback after 0.5 s, or after 1 s
        // following a rebuffer. Wake mode 2 keeps the network awake, and the true flag lets the
        // player handle audio focus.
        attachFrameRateEstimator(player = new ExoPlayer.Builder(this).setRenderersFactory(renderersFactory).setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(50000, 50000, 500, 1000)
                .setPrioritizeTimeOverSizeThresholds(true).build()).setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true).setWakeMode(2).build());
        // The cue queue and the view are attached before the media item is set and prepared.
        cueQueue.attach(player);
        playerView.setPlayer(player);
        try {
            Uri uri = Uri.parse(url);
            // A URL without a scheme is rejected here and handled like any other parse failure: a
            // long toast is shown and the activity finishes.
            if (uri == null || uri.getScheme() == null) {
                throw new IllegalArgumentException("URL invalide: " + url);
            }
            Log.i("VideoPlayerActivity", "[MEDIA-INIT] ===== D\u00c9BUT INITIALISATION MEDIA =====");
            Log.i("VideoPlayerActivity",
                    "[MEDIA-INIT] Pr\u00e9paration du MediaItem pour URL: " + url.substring(0, Math.min(50, url.length()))
                    + "...");
            Log.i("VideoPlayerActivity",
                    "[MEDIA-INIT] URI pars\u00e9: scheme=" + uri.getScheme() + ", host=" + uri.getHost());
            Log.i("VideoPlayerActivity", "[MEDIA-INIT] Cr\u00e9ation MediaItem depuis URI");
            MediaItem item = MediaItem.fromUri(uri);
            Log.i("VideoPlayerActivity", "[MEDIA-INIT] Configuration du player avec MediaItem");
            player.setMediaItem(item);
            Log.i("VideoPlayerActivity", "[MEDIA-INIT] Activation lecture automatique");
            player.setPlayWhenReady(true);
            Log.i("VideoPlayerActivity", "[MEDIA-INIT] D\u00e9but pr\u00e9paration du player");
            player.prepare();
            Log.i("VideoPlayerActivity", "[MEDIA-INIT] Player pr\u00e9par\u00e9 avec succ\u00e8s");
            Log.i("VideoPlayerActivity", "[MEDIA-INIT] ===== FIN INITIALISATION MEDIA =====");
        } catch (Exception e) {
            Log.e("VideoPlayerActivity",
                    "[MEDIA-INIT] ERREUR CRITIQUE lors de la cr\u00e9ation du MediaItem: " + e.getMessage(), e);
            Log.e("VideoPlayerActivity",
                    "[MEDIA-INIT] URL probl\u00e9matique: " + url.substring(0, Math.min(100, url.length())));
            Log.e("VideoPlayerActivity", "[MEDIA-INIT] Type d'exception: ".concat(e.getClass().getSimpleName()));
            Toast.makeText(this, getString(R.string.toast_invalid_video_url), 1).show();
            finish();
            return;
        }
        // Runs 8 seconds after prepare, with the URL this player was started on.
        handler.postDelayed(new FallbackUiTask(this, url, 1), 8000L);
        player.addListener(new PlayerHolder(this, url));
    }

    // True when the played fraction reaches the configured "watched" percentage
    public final boolean isWatched(long position, long duration) {
        boolean watched = false;
        if (duration <= 0L) {
            return false;
        }
        // The played fraction is compared as a float with the percentage from settings. With a
        // threshold of 90, a position of 5,400,000 out of 6,000,000 gives 0.9, so the result is
        // true. A zero or negative duration is never watched.
        return (float) position / duration >= IptvUtils.getWatchedThreshold(this) / 100.0F ? true : watched;
    }

    public final void scheduleTrackRestore(String streamKey) {
        if (player != null && trackSelector != null) {
            // Nothing is scheduled before both a player and a track selector exist, and the task
            // runs 400 ms later.
            handler.postDelayed(new FallbackUiTask(this, streamKey, 2), 400L);
        }
    }
}
