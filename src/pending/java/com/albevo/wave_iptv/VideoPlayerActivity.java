package com.albevo.wave_iptv;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoDecoderException;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.common.collect.UnmodifiableListIterator;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView;
import app.ui.PlaybackWatchdog;
import app.ui.AutoplayListener;
import app.ui.AudioOffsetProcessor;
import ui.EpisodeLaunchTask;
import ui.PlayerUiTask;
import app.ui.FallbackUiTask;
import app.ui.ControllerBinding;
import app.ui.RelatedContentAdapter;

import app.iptv.util.ViewHost;
import app.iptv.util.ObjectHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import video.VideoFormatParser;

import state.ImageLoader;
import state.ChannelSelectionState;

import logging.DebugLog;

import app.ui2.FrameRateEstimator;
import app.ui2.PlayerSettings;

public class VideoPlayerActivity extends BaseActivity implements ViewHost {
    // Mots-clés identifiant les pistes de sous-titres forcés
    public static final String[] FORCED_KEYWORDS = {"forced", "forc\u00e9", "for\u00e7", "forz", "oblig", "obblig"};
    // Cache des codes de langue ISO 639-2 -> ISO 639-1
    public static final HashMap languageCache = new HashMap<>();
    // Encodages audio compressés pour le passthrough
    public static final int[] PASSTHROUGH_ENCODINGS = {5, 6, 18, 7, 8, 17};
    public TextView audioChannelsView;
    public boolean wasMutedBeforeAd;
    public TextView audioSampleRateView;
    public TextView audioBitrateView;
    public CardView overlayCard;
    public TextView infoBarText;
    public String currentEpisodeId;
    public Map episodesBySeason;
    public PlaybackWatchdog autoHideTask;
    public EpisodeLaunchTask autoplayNextTask;
    public View filmInfoPanel;
    public SynopsisAutoScrollView synopsisScrollView;
    public LinearLayout aspectRatioButton;
    public LinearLayout audioButton;
    public Animation fadeInAnimation;
    public LinearLayout audioSettingsButton;
    public Animation fadeOutAnimation;
    public LinearLayout autoplayButtonContainer;
    public View focusedView;
    public ArrayList episodeList;
    public RecyclerView relatedRecyclerView;
    public RelatedContentAdapter episodeAdapter;
    public TextView bottomBarView;
    public TextView audioDetailsView;
    public int currentIndex;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public TextView bottomInfoView;
    public FrameRateEstimator fpsTracker;
    public ExoPlayer player;
    public PlayerView playerView;
    public ControllerBinding controlsLayout;
    public SubtitleView subtitleView;
    public PlayerSettings playbackHelper;
    public DefaultTimeBar timeBar;
    public TextView statusText;
    public TextView hdrBadge;
    public PowerManager.WakeLock wakeLock;
    public DefaultTrackSelector trackSelector;
    public PlayerUiTask dateUpdateTask;
    public PreviewDotsLoadingView loadingView;
    public AppDatabase database;
    public FilmEntity film;
    public EpisodeEntity episode;
    public LinearLayout bottomPanel;
    public ImageView autoplayIcon;
    public AudioOffsetProcessor fullscreenHelper;
    public TextView videoResolutionView;
    public TextView videoCodecView;
    public AudioCapabilities audioCapabilities;
    public TextView videoBitrateView;
    public boolean isAudioPassthroughEnabled;
    public TextView audioCodecView;
    public boolean isAudioReady;
    /**
     * Bound to the looper of the constructing thread. The watchdog must be posted on this handler,
     * because triggerAutoplayFallback removes it from here.
     */
    public final Handler handler = new Handler();
    /**
     * A single thread, so queued EpisodeLaunchTasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean isFirstStart = true;
    public boolean isAutoplayTriggered = false;
    public boolean resumePending = false;
    public boolean infoVisible = false;
    public boolean settingsVisible = false;
    public boolean episodesVisible = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean keepPosition;
    public boolean isCodecErrorSeen;
    // URL d'origine conservée avant le repli HLS
    public String currentUrl;
    public String currentLanguage;
    public String audioSummary;
    public float currentFrameRate;
    public int retryCount;
    public long lastSeekPosition;
    public long lastUpdateTime;
    public boolean isBuffering;
    public int selectedSeason;
    public final ChannelSelectionState cueQueue;
    public long userId;
    public long playlistId;
    public PowerManager.WakeLock unusedWakeLockPlaceholder;
    public boolean isAutoplaying;
    public boolean isLoading;
    public boolean autoResumeAllowed;
    public boolean isErrorHandled;
    public boolean isDecoderFallbackApplied;
    public boolean isAutoplayCancelled;
    public float playbackSpeed;
    public int repeatMode;
    public final float[] speedOptions;
    public long lastPosition;
    public String selectedLanguage;
    public final ImageLoader stateTracker;
    public final PlayerUiTask autoHideRunnable;
    public final PlayerUiTask progressUpdateTask;
    public boolean isSeries;
    public final AutoplayListener playerListener;
    public boolean autoplayTriggered;
    public long autoplayStartTime;
    public boolean controlsVisible;
    public boolean isMutedForShortForm;

    static {
        ByteBuffer.allocate(0);
    }

    public VideoPlayerActivity() {
        new Handler();
        keepPosition = false;
        isCodecErrorSeen = false;
        currentUrl = null;
        new Handler(Looper.getMainLooper());
        currentLanguage = "";
        audioSummary = "";
        currentFrameRate = 0.0F;
        retryCount = 0;
        lastSeekPosition = -1L;
        lastUpdateTime = 0L;
        isBuffering = false;
        selectedSeason = 0;
        cueQueue = new ChannelSelectionState();
        userId = -1L;
        playlistId = -1L;
        isAutoplaying = false;
        isLoading = false;
        autoResumeAllowed = false;
        isErrorHandled = false;
        isDecoderFallbackApplied = false;
        isAutoplayCancelled = false;
        playbackSpeed = 1.0F;
        repeatMode = 0;
        speedOptions = new float[]{1.0F, 1.25F, 1.5F, 2.0F};
        lastPosition = 0L;
        selectedLanguage = null;
        stateTracker = new ImageLoader();
        autoHideRunnable = new PlayerUiTask(this, 3);
        progressUpdateTask = new PlayerUiTask(this, 1);
        isSeries = false;
        playerListener = new AutoplayListener(this);
        autoplayTriggered = false;
        autoplayStartTime = 0L;
        controlsVisible = false;
        isMutedForShortForm = false;
    }

    public static void checkPlaybackError(VideoPlayerActivity activity, PlaybackException error) {
        Throwable cause = getRootCause(error);
        int errorCode = error.errorCode;
        if (errorCode != 5002 && errorCode != 4001 && errorCode != 4003
                && !(cause instanceof AudioSink.InitializationException)
                && !(cause instanceof MediaCodecRenderer.DecoderInitializationException)) {
            boolean isQueryError = cause instanceof MediaCodecUtil.DecoderQueryException;
        }
    }

    /**
     * Two-stage recovery from decoder errors. The first failure marks the fallback flags and asks
     * the UI task to reload the same source. Any later decoder failure is handled once more, by
     * switching to an .m3u8 URL. Returns true only when a retry was posted. It returns false for
     * other errors and once both stages are used up. Retries go through runOnUiThread, so this can
     * be called from a player callback thread.
     */
    public static boolean tryDecoderFallback(VideoPlayerActivity activity, PlaybackException pe) {
        Throwable root = getRootCause(pe);
        boolean isDecoderIssue = pe.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || pe.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                || pe.errorCode == 7001
                || root instanceof MediaCodecVideoDecoderException
                || root instanceof MediaCodec.CodecException;

        if (!isDecoderIssue) {
            return false;
        }

        // The source string is taken from selectedLanguage, falling back to the "videoUrl" intent
        // extra. It can still be empty here. The first stage posts it anyway, while the second
        // stage needs a non-empty value.
        String mimeType = activity.selectedLanguage;
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = activity.getIntent().getStringExtra("videoUrl");
        }

        if (root instanceof MediaCodecVideoDecoderException
                || root instanceof MediaCodec.CodecException) {
            activity.isCodecErrorSeen = true;
        }

        // The first stage sets both keepPosition and isDecoderFallbackApplied, so every later
        // decoder error reaches this branch. autoResumeAllowed then limits the HLS switch to a
        // single attempt.
        if (activity.keepPosition || activity.isDecoderFallbackApplied) {
            if (!activity.autoResumeAllowed && !TextUtils.isEmpty(mimeType)) {
                String safeUrl = toHlsUrl(mimeType);
                // toHlsUrl returns null for sources not ending in .mp4, .mkv or .avi. Those
                // sources get no second retry.
                if (safeUrl != null && !safeUrl.equals(mimeType)) {
                    activity.autoResumeAllowed = true;
                    activity.currentUrl = mimeType;

                    activity.runOnUiThread(new FallbackUiTask(activity, safeUrl, 5));
                    return true;
                }
            }
            return false;
        }

        Log.w("VideoPlayerActivity", "[VIDEO] Échec de décodage vidéo, tentative de fallback logiciel/extension");
        activity.isDecoderFallbackApplied = true;
        activity.isAutoplayCancelled = true;
        activity.keepPosition = true;

        activity.runOnUiThread(new FallbackUiTask(activity, mimeType, 4));
        return true;
    }

    // Compare d'abord la résolution, puis le débit
    public static boolean isBetterFormat(Format candidate, Format current) {
        if (candidate == null) {
            return false;
        }
        // Height dominates the score as long as width stays below 10000. For example, 1920x1080
        // gives 10,801,920 and 1280x720 gives 7,201,280. Only candidate is null-checked, so
        // current must be non-null.
        int candidateScore = candidate.height * 10000 + candidate.width;
        int currentScore = current.height * 10000 + current.width;
        if (candidateScore != currentScore) {
            return candidateScore > currentScore;
        }
        // Equal resolutions are ranked by bitrate. An unknown bitrate (Format.NO_VALUE, -1) loses
        // to any known one.
        return candidate.bitrate > current.bitrate;
    }

    public static void checkDolbyVision(VideoPlayerActivity activity) {
        // Vérifier si le format vidéo actuel est Dolby Vision
        if (activity.player != null) {
            Format videoFormat = activity.player.getVideoFormat();
            if (videoFormat != null && videoFormat.sampleMimeType != null) {
                boolean isDolbyVision = videoFormat.sampleMimeType.startsWith("video/dolby-vision");
            }
        }
    }

    /**
     * The bound is inclusive: a difference exactly equal to tolerance matches.
     */
    public static boolean isWithinTolerance(float fps, float target, float tolerance) {
        return Math.abs(fps - target) <= tolerance;
    }

    /**
     * audioSummary receives the resolution label. The bar is hidden when the built line is empty.
     * infoBarTop is optional in the layout, hence the null check.
     */
    public static void updateResolutionLabel(VideoPlayerActivity activity, VideoSize size) {
        if (activity.infoBarText == null) {
            return;
        }
        activity.audioSummary = getResolutionName(size);
        String line = activity.buildMediaInfoLine(activity.audioSummary);
        if (TextUtils.isEmpty(line)) {
            activity.infoBarText.setVisibility(View.GONE);
            return;
        }
        activity.infoBarText.setText(line);
        activity.infoBarText.setVisibility(View.VISIBLE);
        View barTop = activity.findViewById(R.id.infoBarTop);
        if (barTop != null) {
            barTop.setBackgroundColor(activity.getResources().getColor(R.color.glass_bg));
            barTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null Build fields are treated as empty. Lowercasing with Locale.ROOT keeps the matching
     * independent of the device language.
     */
    public static boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        String lowerFingerprint = fingerprint != null ? fingerprint.toLowerCase(Locale.ROOT) : "";
        String model = Build.MODEL;
        String lowerModel = model != null ? model.toLowerCase(Locale.ROOT) : "";
        String brand = Build.BRAND;
        String lowerBrand = brand != null ? brand.toLowerCase(Locale.ROOT) : "";
        String device = Build.DEVICE;
        String lowerDevice = device != null ? device.toLowerCase(Locale.ROOT) : "";
        return lowerFingerprint.contains("generic") || lowerFingerprint.contains("emulator")
                || lowerModel.contains("emulator") || lowerModel.contains("android sdk built for x86")
                || lowerBrand.contains("generic") || lowerDevice.contains("generic");
    }

    /**
     * The watchdog is removed before any early return, so it cannot fire again whatever the
     * outcome. Non-series content returns without launching anything. When autoplay is disabled or
     * there is no next episode, EpisodeLaunchTask mode 0 is queued on the executor instead.
     */
    public static void triggerAutoplayFallback(VideoPlayerActivity activity, String reason) {
        Log.w("VideoPlayerActivity", "*** AUTOPLAY FALLBACK DÉCLENCHÉ: " + reason + " ***");

        // Arrêter le watchdog au cas où
        if (activity.autoHideTask != null) {
            activity.handler.removeCallbacks(activity.autoHideTask);
        }

        // Vérifier qu'on est bien dans le contenu des séries
        if (!activity.isSeries) {
            Log.d("VideoPlayerActivity", "Fallback ignoré - pas du contenu série");
            return;
        }

        // Vérifier les préférences d'autoplay
        SharedPreferences prefs = (SharedPreferences) ObjectHolder.getInstance(activity).value;
        boolean autoplayEnabled = prefs.getBoolean("autoplay_enabled", true);
        boolean hasNextEpisode = activity.hasNextEpisode();

        if (!autoplayEnabled) {
            Log.d("VideoPlayerActivity", "Fallback ignoré - autoplay désactivé");
            activity.executor.execute(new EpisodeLaunchTask(activity, 0));
            return;
        }

        if (!hasNextEpisode) {
            Log.d("VideoPlayerActivity", "Fallback ignoré - pas d'épisode suivant");
            activity.executor.execute(new EpisodeLaunchTask(activity, 0));
            return;
        }

        // Vérifier qu'autoplay n'est pas déjà déclenché
        if (activity.autoplayTriggered) {
            Log.d("VideoPlayerActivity", "Fallback ignoré - autoplay déjà en cours");
            return;
        }

        // Déclencher le fallback autoplay
        activity.isAutoplayTriggered = true;
        Log.d("VideoPlayerActivity", "Fallback autoplay déclenché pour raison: " + reason);

        // If handleEpisodeEnded throws, all autoplay flags and the start time are reset so a later
        // trigger is not blocked.
        try {
            activity.handleEpisodeEnded();
        } catch (Exception e) {
            Log.e("VideoPlayerActivity", "Erreur lors du fallback autoplay", e);
            activity.autoplayTriggered = false;
            activity.autoplayStartTime = 0L;
            activity.isAutoplayTriggered = false;
        }
    }

    /**
     * Détermine si une piste est destinée aux personnes malentendantes (HoH/SDH)
     */
    public static boolean isHearingImpaired(String label) {
        if (TextUtils.isEmpty(label)) {
            return false;
        }
        String lowerLabel = label.toLowerCase(Locale.ROOT);
        return lowerLabel.contains("sdh") || lowerLabel.contains("hoh") || lowerLabel.contains("hearing")
                || lowerLabel.contains("caption") || lowerLabel.contains("malentendant")
                || lowerLabel.contains("mal entendant") || lowerLabel.contains("cc");
    }

    /**
     * Empty languages add nothing. The set absorbs duplicate variants from repeated calls.
     */
    public static void addLanguageCodes(HashSet codes, String language) {
        if (TextUtils.isEmpty(language)) return;
        codes.addAll(buildLanguageVariants(language));
    }

    /**
     * format must be non-null. Any MIME type not matched here is logged once per call and reported
     * as false.
     */
    public static boolean isTextFormat(Format format) {
        String sampleMimeType = format.sampleMimeType;
        if (sampleMimeType == null) return false;

        String lowerMimeType = sampleMimeType.toLowerCase();

        // Types MIME de sous-titres courants
        boolean isTextFormat = lowerMimeType.contains("subrip") ||
               lowerMimeType.contains("webvtt") ||
               lowerMimeType.contains("ttml") ||
               lowerMimeType.contains("ass") ||
               lowerMimeType.contains("ssa") ||
               lowerMimeType.contains("dvb") ||
               lowerMimeType.contains("pgs") ||
               lowerMimeType.contains("vobsub") ||
               lowerMimeType.contains("text") ||
                lowerMimeType.contains("cea-608") ||
                lowerMimeType.contains("cea608") ||
                lowerMimeType.contains("cea-708") ||
                lowerMimeType.contains("cea708") ||
               lowerMimeType.contains("tx3g") ||
               lowerMimeType.contains("sub") ||
               lowerMimeType.equals("application/x-subrip") ||
               lowerMimeType.equals("application/x-media3-cues");

        if (!isTextFormat) {
            DebugLog.log(new StringBuilder("Format de sous-titres non supporté: "), format.sampleMimeType, "VideoPlayerActivity");
        }

        return isTextFormat;
    }

    /**
     * Both bounds are exclusive, so 1 and 240 are rejected, as is Format.NO_VALUE.
     */
    public static boolean isValidFrameRate(float fps) {
        // Plage large qui accepte aussi 120 Hz
        return fps > 1f && fps < 240f && !Float.isNaN(fps) && !Float.isInfinite(fps);
    }

    /**
     * Accepts only http and https with a non-blank host. getScheme returns the scheme as written,
     * so "HTTP" fails the comparison.
     */
    public static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            Log.w("VideoPlayerActivity", "[URL-VALIDATION] URL vide ou null");
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null) { Log.w("VideoPlayerActivity", "[URL-VALIDATION] Pas de schéma dans l'URL"); return false; }
            if (host == null || host.trim().isEmpty()) { Log.w("VideoPlayerActivity", "[URL-VALIDATION] Pas de host dans l'URL"); return false; }
            if (!scheme.equals("http") && !scheme.equals("https")) { Log.w("VideoPlayerActivity", "[URL-VALIDATION] Schéma non supporté: " + scheme); return false; }
            Log.d("VideoPlayerActivity", "[URL-VALIDATION] URL valide: scheme=" + scheme + ", host=" + host);
            return true;
        } catch (Exception e) { Log.w("VideoPlayerActivity", "[URL-VALIDATION] Erreur parsing URL: " + e.getMessage()); return false; }
    }

    /**
     * The suffix match is case-sensitive and must be at the very end, so a query string after the
     * extension prevents a match. For example, "movie.mkv" becomes "movie.m3u8". Everything else
     * returns null.
     */
    public static String toHlsUrl(String originalUrl) {
        if (originalUrl == null) return null;
        try {
            if (originalUrl.endsWith(".mp4") || originalUrl.endsWith(".mkv") || originalUrl.endsWith(".avi")) {
                int idx = originalUrl.lastIndexOf('.');
                if (idx > 0) return originalUrl.substring(0, idx) + ".m3u8";
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Construit des AudioCapabilities par réflexion, quelle que soit la version de Media3,
     * et y ajoute les encodages passthrough courants.
     */
    public static AudioCapabilities buildAudioCapabilities(AudioCapabilities capabilities) {
        // Stays at 8 when capabilities is null or neither the getter nor the field can be read.
        // The method is tried before the field, for both values.
        int maxChannelCount = 8;
        HashSet<Integer> encodingSet = new HashSet<>();
        if (capabilities != null) {
            boolean found = false;
            try {
                Object value = AudioCapabilities.class.getMethod("getMaxChannelCount").invoke(capabilities);
                if (value instanceof Integer) {
                    maxChannelCount = (Integer) value;
                    found = true;
                }
            } catch (Exception ignored) {}
            if (!found) {
                try {
                    maxChannelCount = AudioCapabilities.class.getField("maxChannelCount").getInt(capabilities);
                } catch (Exception ignored) {}
            }
        }

        int[] supportedEncodings = new int[0];
        if (capabilities != null) {
            boolean found = false;
            try {
                Object value = AudioCapabilities.class.getMethod("getSupportedEncodings").invoke(capabilities);
                if (value instanceof int[]) {
                    supportedEncodings = (int[]) value;
                    found = true;
                }
            } catch (Exception ignored) {}
            if (!found) {
                try {
                    Object value = AudioCapabilities.class.getField("supportedEncodings").get(capabilities);
                    if (value instanceof int[]) {
                        supportedEncodings = (int[]) value;
                    }
                } catch (Exception ignored) {}
            }
        }

        // Device-reported encodings are merged with a fixed list: PASSTHROUGH_ENCODINGS plus 14.
        // The fixed list is added regardless of what the device reports. The HashSet drops
        // duplicates, and the order of the merged array is unspecified.
        for (int encoding : supportedEncodings) {
            encodingSet.add(encoding);
        }
        int[] extraEncodings = {5, 6, 18, 7, 8, 17, 14};
        for (int encoding : extraEncodings) {
            encodingSet.add(encoding);
        }
        int[] merged = new int[encodingSet.size()];
        int index = 0;
        for (Integer encoding : encodingSet) {
            merged[index] = encoding;
            index++;
        }
        return new AudioCapabilities(merged, maxChannelCount);
    }

    /**
     * Null, blank and "und" all give null. Otherwise the result is lowercased language, plus
     * country when present, e.g. "pt-BR" becomes "pt-br". If the tag yields no language, the
     * trimmed input is returned lowercased.
     */
    public static String normalizeLanguageTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        String trimmed = tag.trim();
        if (TextUtils.isEmpty(trimmed) || "und".equalsIgnoreCase(trimmed)) {
            return null;
        }
        try {
            Locale locale = Locale.forLanguageTag(trimmed);
            if (!TextUtils.isEmpty(locale.getLanguage())) {
                if (!TextUtils.isEmpty(locale.getCountry())) {
                    return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ROOT);
                }
                return locale.getLanguage().toLowerCase(Locale.ROOT);
            }
        } catch (Exception ignored) {}
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Invalid rates become 0. Windows are tested in this order and the first hit wins, so
     * reordering changes the result wherever windows overlap. A rate outside every window passes
     * through unchanged, e.g. 48 stays 48.
     */
    public static float normalizeFrameRate(float fps) {
        if (!isValidFrameRate(fps)) {
            return 0f;
        }
        // Normalisation souple pour couvrir 23.976/24, 25, 29.97/30, 50, 59.94/60, et 120
        if (isWithinTolerance(fps, 23.976f, 0.4f) || isWithinTolerance(fps, 23.976025f, 0.4f)) {
            return 23.976f;
        }
        if (isWithinTolerance(fps, 24f, 0.3f)) {
            return 24f;
        }
        if (isWithinTolerance(fps, 25f, 0.3f)) {
            return 25f;
        }
        if (isWithinTolerance(fps, 29.97f, 0.4f) || isWithinTolerance(fps, 29.97003f, 0.4f)) {
            return 29.97f;
        }
        if (isWithinTolerance(fps, 30f, 0.3f)) {
            return 30f;
        }
        if (isWithinTolerance(fps, 50f, 0.4f)) {
            return 50f;
        }
        if (isWithinTolerance(fps, 59.94f, 0.4f) || isWithinTolerance(fps, 59.94006f, 0.4f)) {
            return 59.94f;
        }
        if (isWithinTolerance(fps, 60f, 0.4f)) {
            return 60f;
        }
        if (isWithinTolerance(fps, 120f, 0.6f)) {
            return 120f;
        }
        return fps;
    }

    /**
     * Picks the standard size nearest by pixel count. Null or non-positive sizes give an empty
     * label. Example: 2560x1440 is 3,686,400 pixels, 4,608,000 away from 4K and 1,612,800 away
     * from FHD, so the result is "FHD".
     */
    public static String getResolutionName(VideoSize videoSize) {
        if (videoSize == null || videoSize.width <= 0 || videoSize.height <= 0) {
            return "";
        }

        // The product is computed in long so large dimensions cannot overflow int.
        long pixelCount = (long) videoSize.width * videoSize.height;

        // Résolutions standards par nombre de pixels
        final long pixelCount4K = 3840L * 2160L;
        final long pixelCountFHD = 1920L * 1080L;
        final long pixelCountHD = 1280L * 720L;
        final long pixelCountSD = 854L * 480L;

        // Variables pour stocker la résolution la plus proche
        String closestResolution = "";
        long smallestDifference = Long.MAX_VALUE;

        long diff = Math.abs(pixelCount - pixelCount4K);
        // The comparison is strict, so on an exact tie the larger label checked first is kept.
        if (diff < smallestDifference) {
            smallestDifference = diff;
            closestResolution = "4K";
        }

        diff = Math.abs(pixelCount - pixelCountFHD);
        if (diff < smallestDifference) {
            smallestDifference = diff;
            closestResolution = "FHD";
        }

        diff = Math.abs(pixelCount - pixelCountHD);
        if (diff < smallestDifference) {
            smallestDifference = diff;
            closestResolution = "HD";
        }

        diff = Math.abs(pixelCount - pixelCountSD);
        if (diff < smallestDifference) {
            smallestDifference = diff;
            closestResolution = "SD";
        }

        // Retourner uniquement le libellé de la résolution la plus proche
        return closestResolution;
    }

    // Convertit un code ISO 639-2 (3 lettres) en code ISO 639-1, avec cache
    public static String toTwoLetterLanguage(String code) {
        if (TextUtils.isEmpty(code) || code.length() != 3) {
            return code;
        }
        String key = code.toLowerCase(Locale.ROOT);
        synchronized (languageCache) {
            if (languageCache.containsKey(key)) {
                return (String) languageCache.get(key);
            }
        }
        // The locale scan runs outside the lock, so two threads may scan the same key
        // concurrently. Both compute the same result, so the second put is harmless.
        String result = key;
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                String iso3Language = locale.getISO3Language();
                if (!TextUtils.isEmpty(iso3Language) && iso3Language.equalsIgnoreCase(code)) {
                    String language = locale.getLanguage();
                    if (!TextUtils.isEmpty(language)) {
                        result = language.toLowerCase(Locale.ROOT);
                        break;
                    }
                }
            } catch (MissingResourceException ignored) {}
        }
        synchronized (languageCache) {
            languageCache.put(key, result);
        }
        return result;
    }

    /**
     * The exact Dolby Vision MIME type (any case) takes precedence over color info. A format
     * without color info, or with any other transfer, is reported as "SDR". Only a null format
     * gives "".
     */
    public static String getHdrType(Format format) {
        if (format == null) {
            return "";
        }

        // Vérification du format Dolby Vision
        if ("video/dolby-vision".equalsIgnoreCase(format.sampleMimeType)) {
            return "Dolby Vision";
        }
        ColorInfo colorInfo = format.colorInfo;
        if (colorInfo != null) {
            // Vérification du format HLG (Hybrid Log-Gamma)
            if (colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG) {
                return "HLG";
            }
            // Vérification du format HDR10/HDR10+
            if (colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084) {
                return "HDR10/HDR10+";
            }
        }
        // Format SDR (Standard Dynamic Range)
        return "SDR";
    }

    /**
     * Returns the rate of the first supported video track that yields a valid value, normalized.
     * Returns 0 when there is none. The container's frame rate is preferred. initializationData is
     * parsed only when that rate is missing or non-positive.
     */
    public static float getVideoFrameRate(Tracks tracks) {
        if (tracks == null) {
            return 0f;
        }

        UnmodifiableListIterator groups = tracks.getGroups().listIterator(0);
        while (groups.hasNext()) {
            Tracks.Group group = (Tracks.Group) groups.next();
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                float frameRate = format.frameRate;
                if (frameRate == Format.NO_VALUE || frameRate <= 0f) {
                    if (format.initializationData != null) {
                        frameRate = VideoFormatParser.extractFrameRate(format.sampleMimeType, format.initializationData);
                    }
                }
                if (isValidFrameRate(frameRate)) {
                    return normalizeFrameRate(frameRate);
                }
            }
        }
        return 0f;
    }
}
