/*
 * Plays a film or a series episode full-screen on Media3 ExoPlayer and handles the work around
 * playback: building the player, choosing tracks, recovering from decoder or format failures, and
 * saving progress. onCreate wires the views, then starts either startEpisodeFromIntent or the int
 * overload of startPlayback. startPlayback(String) builds a fresh player for one URL, and
 * setSourceUrl, restartPlayer and onResume reach it again to rebuild playback. Track choices,
 * subtitle style, audio offsets, aspect ratio and cached stream details are kept in
 * SharedPreferences keyed by content id. Progress, history and watched flags go to tasks on a
 * single-thread executor, so they run in the order they were queued. Keys are routed through
 * dispatchKeyEvent and onKeyDown across the controls, the info panel and the related-content
 * panel, and releasePlayer runs before every new player is built.
 */
package com.albevo.wave_iptv;
import androidx.appcompat.app.AlertDialog;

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
import app.ui2.FrameRateEstimator;
import app.ui2.PlayerSettings;
import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.transformer.i_2;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.o_2;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import ui.PlaybackMonitor;
import ui.PlayerControls;
import ui.TrackAdapter;
import ui.TrackDialogClickListener;
import app.ui.TrackInfo;
import ui.TrackOption;
import ui.TrackSelectListener;
import app.ui.VideoPlayerDismissListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import com.google.common.collect.ImmutableList;
import androidx.core.util.Pair;
import android.widget.Toast;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import com.google.common.collect.ImmutableList;

import app.ui.PlayerActionTask;
import app.ui.VideoPlayerTask2;
import app.ui.TaskRunner2;
import app.ui.SoftwareDecoderSelector;
import app.ui.RetryCountPolicy;
import app.iptv.util.IptvUtils;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import androidx.media3.common.MimeTypes;
import app.ui.PlaybackTask;
import app.ui.EpisodeLoader;
import app.ui.FrameRateClock;
import app.ui.TrackCandidate;
import app.ui.FrameRateListenerFactory;
import broadcast.BroadcastHelper;
import java.util.List;
import util.CursorUtil;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import androidx.media3.datasource.cache.a_2;
import androidx.media3.ui.AspectRatioFrameLayout;
import app.ui.SaveProgressTask;
import app.ui.VideoPlayerTask;
import app.ui.ViewActionTask;
import app.ui.EpisodeRunnable;
import ui.FocusRestoreTask;
import app.iptv.util.ConfigHolder;
import java.util.Collections;
import player.HlsUrlDetector;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import androidx.annotation.Nullable;
import app.ui.SaveProgressRunnable;
import app.callback2.DispatchHolder;
import java.util.Comparator;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.ui.ActionClickListener;
import app.ui.VisibilityAnimationListener;
import app.ui.FocusChangeListener;
import app.ui.KeyListener;
import android.widget.RatingBar;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;
import app.ui.SeriesTitleLoader;
import app.ui.PosterLoadTask;
import app.ui.PlaybackPosition;
import app.ui.TypedDelegate;
import app.ui.PositionCallback;
import app.ui.HistorySaveTask;
import app.callback2.MultiTargetCallback;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import ui.AudioRenderersFactory;
import app.ui.ControlVisibilityListener;
import app.ui.FirstFrameAnalyticsListener;
import ui.PlaybackStateListener;
import ui.PlayerStateListener;
import ui.RequestProperties;
import app.ui.VideoPlayerErrorListener;
import app.ui.VideoRenderersFactory;
import org.json.JSONException;

/**
 * Activité de lecture vidéo utilisant ExoPlayer (Media3) pour lire des films et séries.
 */
public class VideoPlayerActivity extends BaseActivity implements ViewHost {
    // Mots-clés identifiant les pistes de sous-titres forcés
    public static final String[] FORCED_KEYWORDS = {"forced", "forc\u00e9", "for\u00e7", "forz", "oblig", "obblig"};

    // Cache des codes de langue ISO 639-2 -> ISO 639-1
    public static final HashMap languageCache = new HashMap<>();

    // Encodages audio compressés pour le passthrough
    public static final int[] PASSTHROUGH_ENCODINGS = {5, 6, 18, 7, 8, 17};

    /** Canaux audio affichés. */
    public TextView audioChannelsView;

    public boolean wasMutedBeforeAd;

    /** Fréquence d'échantillonnage audio affichée. */
    public TextView audioSampleRateView;

    /** Débit audio affiché. */
    public TextView audioBitrateView;

    /** Carte overlay paramètres avancés. */
    public CardView overlayCard;

    /** Texte indicateur de qualité. */
    public TextView infoBarText;

    /**
     * Id of the episode on screen, set by switchEpisode. For series, startPlayback uses it as the
     * key for the audio offset and the saved aspect ratio, and saveProgressAndExit and
     * savePlaybackProgress save progress under it. applyAspectRatio falls back to it when filmId
     * is not positive.
     */
    public String currentEpisodeId;

    /**
     * Episodes grouped by season number. hasNextEpisode2, findNextEpisode, hasPreviousEpisode and
     * playPreviousEpisode all search it, and switchEpisode hands one season's list to the adapter.
     * findNextEpisode and playPreviousEpisode sort a season's list in place, so list order changes
     * after navigation.
     */
    public Map<Integer, List<EpisodeEntity>> episodesBySeason;

    /** Tâche de surveillance de la lecture. */
    public PlaybackWatchdog autoHideTask;

    /**
     * Holds the Back long-press task. dispatchKeyEvent creates it once as PlayerActionTask mode 24
     * and posts it on mainHandler for the system long-press timeout on the first Back down. It is
     * removed on Back up and in handleLongBackPress.
     */
    public PlayerActionTask autoplayNextTask;

    /** Vue du panneau d'information. */
    public View filmInfoPanel;

    /** Vue de défilement du synopsis. */
    public SynopsisAutoScrollView synopsisScrollView;

    /** Bouton ratio d'aspect. */
    public LinearLayout aspectRatioButton;

    /** Bouton sélection audio. */
    public LinearLayout audioButton;

    /** Animation d'entrée par la gauche. */
    public Animation fadeInAnimation;

    /** Bouton paramètres audio. */
    public LinearLayout audioSettingsButton;

    /** Animation de sortie vers la gauche. */
    public Animation fadeOutAnimation;

    // ========== Autoplay & Timers ==========
    /** Bouton autoplay container. */
    public LinearLayout autoplayButtonContainer;

    /** Panneau de contenu latéral. */
    public View focusedView;

    public ArrayList episodeList;

    /** RecyclerView du contenu latéral. */
    public RecyclerView relatedRecyclerView;

    /** Adaptateur du contenu latéral. */
    public RelatedContentAdapter episodeAdapter;

    /** Titre du contenu. */
    public TextView bottomBarView;

    /** Texte d'information audio. */
    public TextView audioDetailsView;

    /** Index courant de lecture. */
    public int currentIndex;

    /** Animation d'entrée par la droite. */
    public Animation slideInAnimation;

    /** Animation de sortie vers la droite. */
    public Animation slideOutAnimation;

    /** Date et heure courantes. */
    public TextView bottomInfoView;

    /**
     * Created on first use by attachFrameRateEstimator and kept across players. startPlayback
     * resets it for each stream, releasePlayer detaches it from the outgoing player, and
     * applyFrameRateFromFormat submits measured rates to it.
     */
    public FrameRateEstimator fpsTracker;

    // ========== Attributs de lecture ==========
    /** Instance ExoPlayer pour la lecture média. */
    public ExoPlayer player;

    /** Vue PlayerView pour l'affichage vidéo. */
    public PlayerView playerView;

    /**
     * Display frame-rate switcher. applyDisplayModeSwitch creates it only on API R and later.
     * While it is null, applyAutoFrameRate does not request a switch and resetFrameRate returns at
     * once.
     */
    public ControllerBinding controlsLayout;

    /** Vue des sous-titres. */
    public SubtitleView subtitleView;

    /**
     * Created only through getRepository, which also sets its auto-resolution flag on first use,
     * so read it through that method rather than directly.
     */
    public PlayerSettings playbackHelper;

    /** Barre de temps de lecture. */
    public DefaultTimeBar timeBar;

    // Variables pour le panneau d'informations
    public TextView statusText;

    /** Titre du panneau latéral. */
    public TextView hdrBadge;

    /** PowerManager wake lock. */
    public PowerManager.WakeLock wakeLock;

    /**
     * Replaced each time startPlayback(String) or initializeFallbackPlayer builds a player.
     * scheduleTrackRestore and the audio-language save in onDestroy act only while it is non-null.
     */
    public DefaultTrackSelector trackSelector;

    // ========== Attributs de traitement ==========
    /** Tâche de mise à jour de la date. */
    public VideoPlayerTask2 dateUpdateTask;

    // ========== Composants UI ==========
    /** Indicateur de chargement (dots). */
    public PreviewDotsLoadingView loadingView;

    /** Base de données Room. */
    public AppDatabase database;

    /** Entité film courant. */
    public FilmEntity film;

    /** Entité épisode courante (si série). */
    public EpisodeEntity episode;

    /** Bouton de vitesse de lecture. */
    public LinearLayout bottomPanel;

    /** Icône autoplay. */
    public ImageView autoplayIcon;


    /** Résolution vidéo affichée. */
    public TextView videoResolutionView;

    /** Codec vidéo affiché. */
    public TextView videoCodecView;

    /** Capacités audio de l'appareil. */
    public AudioCapabilities audioCapabilities;

    /** Débit vidéo affiché. */
    public TextView videoBitrateView;

    /** Indique si l'audio en mode passthrough est activé. */
    public boolean isAudioPassthroughEnabled;

    /** Codec audio affiché. */
    public TextView audioCodecView;

    /** Indique si l'audio est prêt à être lu. */
    public boolean isAudioReady;

    /**
     * Bound to the main looper, because the activity is constructed on the main thread. It carries
     * the auto-hide, clock, history and delayed restore tasks, and cancelPendingCallbacks clears
     * every message on it at once.
     */
    public final Handler handler = new Handler();

    /**
     * A single worker thread, so database and save tasks run one at a time in the order they are
     * queued. onDestroy shuts it down: tasks already queued still run, and later execute calls are
     * rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public boolean isFirstStart = true;

    public boolean isAutoplayTriggered = false;

    /**
     * Set by onPause when a player existed at pause time. onResume clears it and rebuilds the
     * player on currentUrl.
     */
    public boolean resumePending = false;

    public boolean infoVisible = false;

    public boolean settingsVisible = false;

    public boolean episodesVisible = false;

    /**
     * Kept apart from handler, so cancelPendingCallbacks (which empties handler) does not drop the
     * Back long-press task posted here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set once tryDecoderFallback has retried with a fallback decoder. While it is set, a later
     * decoder failure only tries the HLS variant, and startPlayback leaves isAutoplayCancelled as
     * it is.
     */
    public boolean keepPosition;

    /**
     * Set when the root cause of a decoder failure is a MediaCodec exception or a video decoder
     * exception.
     */
    public boolean isCodecErrorSeen;

    // URL d'origine conservée avant le repli HLS
    public String currentUrl;

    /**
     * Holds the HDR type string that applyTrackSelection reads back through getHdrType after
     * changing the video override. startPlayback clears it for each stream.
     */
    public String currentLanguage;

    /**
     * Holds the resolution label from getResolutionName ("4K", "FHD", "HD", "SD" or empty).
     * startPlayback clears it, so that updateVideoInfo recomputes it from the new player's video
     * size.
     */
    public String audioSummary;

    //frame rate
    public float currentFrameRate;

    /**
     * Reset to 0 by each startPlayback(String).
     */
    public int retryCount;

    public long lastSeekPosition;

    public long lastUpdateTime;

    public boolean isBuffering = false;

    public int selectedSeason;

    /**
     * Given the new player whenever one is built. releasePlayer sets it to null as its first step.
     */
    public final ChannelSelectionState cueQueue;

    /** Identifiant utilisateur. */
    public long userId;

    /** Identifiant playlist. */
    public long playlistId;

    public PowerManager.WakeLock unusedWakeLockPlaceholder;

    public boolean isAutoplaying;

    // ========== Attributs de données ==========
    public boolean isLoading;

    /**
     * Marks that tryDecoderFallback has already switched to the HLS variant, so that retry happens
     * at most once.
     */
    public boolean autoResumeAllowed;

    public boolean isErrorHandled = false;

    /**
     * Set both by the decoder fallback in tryDecoderFallback and by the AV1 software path in
     * handleUnsupportedVideoTrack. Once it is set, neither of them runs its first retry again.
     */
    public boolean isDecoderFallbackApplied;

    /**
     * Set by tryDecoderFallback. startPlayback clears it only when keepPosition is false.
     */
    public boolean isAutoplayCancelled = false;

    public float playbackSpeed;

    public int repeatMode;

    /**
     * Speeds offered, in order. onCreate hides the speed button.
     */
    public final float[] speedOptions;

    /** Position de lecture sauvegardée (en ms). */
    public long lastPosition;

    /** Langue sélectionnée. */
    public String selectedLanguage;

    /**
     * Reset before each player is built, in startPlayback(String) and in initializeFallbackPlayer.
     */
    public final ImageLoader stateTracker;

    /**
     * Auto-hide task. scheduleAutoHide reposts it 5 s ahead on each interaction, and hideControls
     * removes it.
     */
    public final VideoPlayerTask2 autoHideRunnable;

    public final VideoPlayerTask2 progressUpdateTask;

    /** Indique si c'est une série. */
    public boolean isSeries;

    // ========== Listener ==========
    /** Listener de playback pour gérer les événements de lecture ExoPlayer (Media3). */
    public final AutoplayListener playerListener;

    /**
     * Set by handleEpisodeEnded when autoplay starts, and triggerAutoplayFallback does nothing
     * while it is set. Every failure path in handleEpisodeEnded, switchEpisode and playNextEpisode
     * clears it.
     */
    public boolean autoplayTriggered = false;

    /**
     * Start time of autoplay in System.currentTimeMillis, or 0 when autoplay is not running.
     */
    public long autoplayStartTime;

    // ========== Panneau d'information ==========
    /** Indique si les contrôles sont visibles. */
    public boolean controlsVisible = false;

    public boolean isMutedForShortForm;

    static {
        ByteBuffer.allocate(0);
    }

    /**
     * Field defaults: userId and playlistId start at -1, which marks a missing session that
     * onCreate rejects. lastSeekPosition -1 marks that no seek was recorded, and playbackSpeed
     * starts at 1.0, the first entry of speedOptions.
     */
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
        autoHideRunnable = new VideoPlayerTask2(this, 3);
        progressUpdateTask = new VideoPlayerTask2(this, 1);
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
     * Returns true when it has queued a retry on the UI thread, and false when the error is not a
     * decoder problem or no retry is left. The first decoder failure retries the same URL through
     * FallbackUiTask mode 4. Later failures try the HLS variant from toHlsUrl once, keeping the
     * original address in currentUrl. Example: after the first fallback, a failing "…/55.mkv" is
     * retried as "…/55.m3u8"; a ".m3u8" URL has no variant, so the method returns false.
     */
    public static boolean tryDecoderFallback(VideoPlayerActivity activity, PlaybackException pe) {
        Throwable root = getRootCause(pe);
        // A decoder issue is any of the listed error codes, or a root cause coming from the video
        // decoder or MediaCodec.
        boolean isDecoderIssue = pe.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || pe.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                || pe.errorCode == 7001
                || root instanceof MediaCodecVideoDecoderException
                || root instanceof MediaCodec.CodecException;

        if (!isDecoderIssue) {
            return false;
        }

        // setSourceUrl stores the stream URL in selectedLanguage, so this reads the current stream
        // address. The intent extra covers streams started without setSourceUrl.
        String mimeType = activity.selectedLanguage;
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = activity.getIntent().getStringExtra("videoUrl");
        }

        if (root instanceof MediaCodecVideoDecoderException
                || root instanceof MediaCodec.CodecException) {
            activity.isCodecErrorSeen = true;
        }

        // After the first fallback, the HLS switch is the only retry left, and autoResumeAllowed
        // limits it to one attempt.
        if (activity.keepPosition || activity.isDecoderFallbackApplied) {
            if (!activity.autoResumeAllowed && !TextUtils.isEmpty(mimeType)) {
                String safeUrl = toHlsUrl(mimeType);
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
        // The three flags are set before the task is queued. A second error that arrives in the
        // meantime then takes the branch above instead of starting another decoder retry.
        activity.isDecoderFallbackApplied = true;
        activity.isAutoplayCancelled = true;
        activity.keepPosition = true;

        activity.runOnUiThread(new FallbackUiTask(activity, mimeType, 4));
        return true;
    }

    // Compare d'abord la résolution, puis le débit
    public static boolean isBetterFormat(Format candidate, Format current) {
        // A null candidate never wins. current must not be null.
        if (candidate == null) {
            return false;
        }
        // Height dominates the score: 1920x1080 scores 10,801,920 and 1280x720 scores 7,201,280.
        // Equal scores fall back to bitrate, and equal bitrates return false, so the current
        // format stays.
        int candidateScore = candidate.height * 10000 + candidate.width;
        int currentScore = current.height * 10000 + current.width;
        if (candidateScore != currentScore) {
            return candidateScore > currentScore;
        }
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
     * Inclusive: a difference exactly equal to tolerance passes.
     */
    public static boolean isWithinTolerance(float fps, float target, float tolerance) {
        return Math.abs(fps - target) <= tolerance;
    }

    /**
     * Recomputes the resolution label from a new video size and stores it in audioSummary. It then
     * rebuilds the info-bar line with buildVideoInfoLabel, and an empty line hides the bar text.
     * It differs from updateVideoInfo in that it always recomputes the label from the given size.
     */
    public static void updateResolutionLabel(VideoPlayerActivity activity, VideoSize size) {
        if (activity.infoBarText == null) {
            return;
        }
        activity.audioSummary = getResolutionName(size);
        String line = activity.buildVideoInfoLabel(activity.audioSummary);
        if (TextUtils.isEmpty(line)) {
            activity.infoBarText.setVisibility(View.GONE);
            return;
        }
        activity.infoBarText.setText(line);
        activity.infoBarText.setVisibility(View.VISIBLE);
        // The top bar is looked up on each call, given the glass background and made visible along
        // with the text.
        View barTop = activity.findViewById(R.id.infoBarTop);
        if (barTop != null) {
            barTop.setBackgroundColor(activity.getResources().getColor(R.color.glass_bg));
            barTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Case-insensitive substring checks on the build properties; any single hit counts, and a null
     * property is treated as empty. selectCodecSelector uses the result to pick software decoders.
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
     * there is no next episode, PlayerActionTask mode 0 (mark watched) is queued on the executor instead.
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
        SharedPreferences prefs = (SharedPreferences) ObjectHolder.getInstance(activity).primary;
        // Reads the same autoplay_enabled flag (default true) as handleEpisodeEnded, so both
        // decide alike whether to advance.
        boolean autoplayEnabled = prefs.getBoolean("autoplay_enabled", true);
        boolean hasNextEpisode = activity.hasNextEpisode2();

        if (!autoplayEnabled) {
            Log.d("VideoPlayerActivity", "Fallback ignoré - autoplay désactivé");
            activity.executor.execute(new PlayerActionTask(activity, 0));
            return;
        }

        if (!hasNextEpisode) {
            Log.d("VideoPlayerActivity", "Fallback ignoré - pas d'épisode suivant");
            activity.executor.execute(new PlayerActionTask(activity, 0));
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

        // handleEpisodeEnded checks the preference and the next episode again and sets
        // autoplayTriggered itself. If it throws, all three autoplay flags are cleared so a later
        // end of playback can try again.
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
        // Case-insensitive substring test. A null or empty label is never hearing-impaired.
        // findBestTextTrack compares this result for the track with the result for the saved
        // label.
        String lowerLabel = label.toLowerCase(Locale.ROOT);
        return lowerLabel.contains("sdh") || lowerLabel.contains("hoh") || lowerLabel.contains("hearing")
                || lowerLabel.contains("caption") || lowerLabel.contains("malentendant")
                || lowerLabel.contains("mal entendant") || lowerLabel.contains("cc");
    }

    /**
     * Adds every variant from buildLanguageVariants. Null or empty input adds nothing, so callers
     * can pass values that may be missing.
     */
    public static void addLanguageCodes(HashSet codes, String language) {
        if (TextUtils.isEmpty(language)) return;
        codes.addAll(buildLanguageVariants(language));
    }

    public static boolean isTextFormat(Format format) {
        String sampleMimeType = format.sampleMimeType;
        if (sampleMimeType == null) return false;

        // The checks are substring tests on the lower-cased MIME type, so a broad fragment such as
        // "text" or "sub" accepts any MIME type that contains it. A null MIME type is rejected
        // above without being logged.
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
            Log.d("VideoPlayerActivity", new StringBuilder("Format de sous-titres non supporté: ").append(format.sampleMimeType).toString());
        }

        return isTextFormat;
    }

    /**
     * The bounds are exclusive, so 1 and 240 fail. NaN and infinities fail too, as does 0, which
     * callers use for an unknown rate.
     */
    public static boolean isValidFrameRate(float fps) {
        // Plage large qui accepte aussi 120 Hz
        return fps > 1f && fps < 240f && !Float.isNaN(fps) && !Float.isInfinite(fps);
    }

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
        // 8 channels is the default when the given capabilities are null or their channel count
        // cannot be read.
        int maxChannelCount = 8;
        HashSet<Integer> encodingSet = new HashSet<>();
        if (capabilities != null) {
            boolean found = false;
            try {
                // The getter is tried first and the public field second. Any failure leaves the
                // current value unchanged.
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

        for (int encoding : supportedEncodings) {
            encodingSet.add(encoding);
        }
        // These encodings are added whether or not the device reported them, so
        // isPassthroughSupported can accept them later. The set removes duplicates, and the merged
        // array follows HashSet iteration order.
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
     * Returns the language, or language-country, in lower case, and null for empty input or "und".
     * "pt-BR" gives "pt-br". When the parsed locale has no language, the trimmed input is
     * lower-cased and returned as it is.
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
     * Snaps a measured rate to a common broadcast rate. The fractional rates compete with their
     * integer neighbours by distance: 23.9 is 0.076 from 23.976 and 0.1 from 24, so it becomes
     * 23.976, while 24.1 fails that test and becomes 24. The windows are checked in order, so 59.7
     * becomes 59.94 before the 60 check. A rate outside every window, such as 100, is returned
     * unchanged, and invalid rates return 0.
     */
    public static float normalizeFrameRate(float fps) {
        if (!isValidFrameRate(fps)) {
            return 0f;
        }
        // Normalisation souple pour couvrir 23.976/24, 25, 29.97/30, 50, 59.94/60, et 120
        if ((isWithinTolerance(fps, 23.976f, 0.4f) || isWithinTolerance(fps, 23.976025f, 0.4f))
                && Math.abs(fps - 23.976f) < Math.abs(fps - 24f)) {
            return 23.976f;
        }
        if (isWithinTolerance(fps, 24f, 0.3f)) {
            return 24f;
        }
        if (isWithinTolerance(fps, 25f, 0.3f)) {
            return 25f;
        }
        if ((isWithinTolerance(fps, 29.97f, 0.4f) || isWithinTolerance(fps, 29.97003f, 0.4f))
                && Math.abs(fps - 29.97f) < Math.abs(fps - 30f)) {
            return 29.97f;
        }
        if (isWithinTolerance(fps, 30f, 0.3f)) {
            return 30f;
        }
        if (isWithinTolerance(fps, 50f, 0.4f)) {
            return 50f;
        }
        if ((isWithinTolerance(fps, 59.94f, 0.4f) || isWithinTolerance(fps, 59.94006f, 0.4f))
                && Math.abs(fps - 59.94f) < Math.abs(fps - 60f)) {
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
     * Picks the label whose reference pixel count is nearest, so wide films are classed by area
     * rather than height. 1920x800 has 1,536,000 pixels: 537,600 from FHD and 614,400 from HD, so
     * it is FHD. 1280x536 (686,080) is nearer HD than SD. Ties keep the earlier, larger label
     * because the comparison is strict. A missing or non-positive size gives an empty string.
     */
    public static String getResolutionName(VideoSize videoSize) {
        if (videoSize == null || videoSize.width <= 0 || videoSize.height <= 0) {
            return "";
        }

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
        // Anything that is not exactly three characters is returned unchanged, including null.
        if (TextUtils.isEmpty(code) || code.length() != 3) {
            return code;
        }
        String key = code.toLowerCase(Locale.ROOT);
        // The cache is locked only around the lookup and the write. Two threads that miss at the
        // same time both scan the locales and write the same result.
        synchronized (languageCache) {
            if (languageCache.containsKey(key)) {
                return (String) languageCache.get(key);
            }
        }
        String result = key;
        // Linear scan of every installed locale. "ENG" becomes the key "eng" and maps to "en"
        // where an English locale reports that three-letter code. A code that no locale reports is
        // cached as its own lower-cased form, so the scan runs at most once per code.
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                // getISO3Language throws MissingResourceException for locales without a
                // three-letter code; those locales are skipped.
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
     * Returns "" only for a null format; every other format gets a label, with "SDR" when there is
     * no Dolby Vision MIME type and no HLG or ST 2084 transfer. findVideoTrackOverride treats
     * anything other than "" and "SDR" as HDR. A Dolby Vision stream declared under another MIME
     * type falls through to the transfer checks.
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
     * Returns the first valid rate among supported video tracks, in group order, after normalizing
     * it. Formats without a declared rate are parsed from their codec initialization data. 0 means
     * no track gave a usable rate.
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

    /**
     * The list isForcedTrack searches. Matching is by substring after lower-casing, so "forced"
     * also matches "Forced (EN)".
     */
    public static final String[] forcedSubtitleKeywords = {"forced", "forcé", "forç", "forz", "oblig", "obblig"};

    public static final int[] audioEncodings = {
            AudioFormat.ENCODING_AC3,
            AudioFormat.ENCODING_E_AC3,
            AudioFormat.ENCODING_E_AC3_JOC,
            AudioFormat.ENCODING_DTS,
            AudioFormat.ENCODING_DTS_HD,
            AudioFormat.ENCODING_AC4
    };

    public TextView overlayText;

    public String currentStreamInfo;

    public VideoPlayerErrorListener playerEventListener;

    public PlayerControls playerControls;

    public LinearLayout infoLayout;

    public ImageView logoImage;

    public TextView detailText;

    /** Indique si l'autoplay est activé. */
    public boolean autoStart = true;

    public String savedLanguage;

    /** Indique si l'audio a été remplacé par une alternative. */
    public boolean hasAudioFallback;


    public boolean isPaused;

    public ChannelSelectionState channelSelectionState;

    public PlaybackMonitor playbackMonitor;

    /** Set from the passthrough state once audio is ready; kept apart from controlsVisible. */
    public boolean passthroughAudioActive;

    /** Set when the passthrough choice changes, before the player restarts with it. */
    public boolean audioConfigChanged;

    /**
     * Index values come from the pref_subtitle_text_color setting. 0 and unknown indices use the
     * caption default colour, and applySubtitleStyle() treats 0 the same way.
     */
    public static int colorForIndex(int index) {
        switch (index) {
            case 1:
                return Color.WHITE;
            case 2:
                return Color.parseColor("#FFF59D");
            case 3:
                return Color.parseColor("#FFCC80");
            case 4:
                return Color.parseColor("#C5E1A5");
            case 5:
                return Color.parseColor("#80DEEA");
            default:
                return CaptionStyleCompat.DEFAULT.foregroundColor;
        }
    }

    /**
     * Index 0 and unknown values give Typeface.DEFAULT. Indices 4 to 6 create sans-serif variants
     * by family name.
     */
    public static Typeface typefaceForIndex(int index) {
        switch (index) {
            case 1:
                return Typeface.SANS_SERIF;
            case 2:
                return Typeface.SERIF;
            case 3:
                return Typeface.MONOSPACE;
            case 4:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case 5:
                return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            case 6:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            default:
                return Typeface.DEFAULT;
        }
    }

    /**
     * -1 stands for a missing or unparseable value. Cached strings such as "" therefore read as
     * -1, and the "<= 0" checks in cacheTechnicalInfo and updateStreamInfo treat them as absent.
     */
    public static int parseIntOrDefault(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Returns a marker string instead of null: "INVALID_URL" for blank input, "NO_HOST" when
     * parsing finds no host, and "PARSE_ERROR" on an exception. A null url throws before the try
     * block.
     */
    public static String extractHost(String url) {
        if (url.trim().isEmpty()) {
            return "INVALID_URL";
        }

        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return host != null ? host : "NO_HOST";
        } catch (Exception e) {
            Log.w("VideoPlayerActivity", "[URL-TRACK] Erreur extraction domaine: " + e.getMessage());
            return "PARSE_ERROR";
        }
    }

    /**
     * Same contract as parseIntOrDefault for longs: -1 for empty or unparseable text, such as a
     * missing cached "BPS" value.
     */
    public static long parseLongOrDefault(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1L;
        }
        try {
            return Long.parseLong(value);
        } catch (Exception ignore) {
            return -1L;
        }
    }

    /**
     * Builds every form a language may be written in, so tags from tracks and from preferences can
     * meet. The set holds the whole lower-cased tag, each part split on "-" or "_", and the
     * two-letter form of each three-letter part. "pt-BR" gives {pt-br, pt, br}, "eng" gives {eng,
     * en}, and "fra_CA" gives {fra_ca, fra, fr, ca}. Empty input, "und" and "undefined" give an
     * empty set.
     */
    public static HashSet buildLanguageVariants(String language) {
        HashSet set = new HashSet<>();
        if (TextUtils.isEmpty(language)) {
            return set;
        }
        String normalized = language.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isEmpty() || "und".equals(normalized) || "undefined".equals(normalized)) {
            return set;
        }
        set.add(normalized);

        String[] parts = normalized.split("[-_]");
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            set.add(part);
            if (part.length() == 3) {
                String iso2 = toTwoLetterLanguage(part);
                if (!TextUtils.isEmpty(iso2)) {
                    set.add(iso2);
                }
            }
        }

        if (normalized.length() == 3) {
            String iso2 = toTwoLetterLanguage(normalized);
            if (!TextUtils.isEmpty(iso2)) {
                set.add(iso2);
            }
        }
        return set;
    }

    /**
     * Picks the supported, non-forced text track whose language variants meet preferredLanguages,
     * scores each match and keeps the lowest score. It returns the group and track index, or null
     * when no track qualifies. language is the tag the caller asked for, and label is a saved
     * label used only for its hearing-impaired hint.
     */
    public static Pair findBestTextTrack(Tracks tracks,
                                         Set preferredLanguages,
                                         String language,
                                         String label) {
        if (preferredLanguages == null || preferredLanguages.isEmpty()) {
            return null;
        }

        Tracks.Group bestGroup = null;
        int bestIndex = -1;
        int bestScore = Integer.MAX_VALUE;

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                if (!isTextFormat(format)) {
                    continue;
                }
                if (isForcedTrack(format)) {
                    continue;
                }

                // A track matches when any variant of its language is in the set, so a track
                // tagged "eng" meets a set built from "en".
                boolean languageMatch = false;
                if (!preferredLanguages.isEmpty()) {
                    HashSet formatVariants = buildLanguageVariants(format.language);
                    for (Object variant : formatVariants) {
                        if (preferredLanguages.contains(variant)) {
                            languageMatch = true;
                            break;
                        }
                    }
                    if (!languageMatch) {
                        continue;
                    }
                }

                // Lower score wins: exact locale and matching hearing-impaired flag are preferred
                int score = Integer.MAX_VALUE;
                if (!preferredLanguages.isEmpty()) {
                    String targetNormalized = normalizeLanguageTag(language);
                    String candidateNormalized = normalizeLanguageTag(format.language);
                    // Locale part of the score: -4 when the normalized tags are equal, -2 when one
                    // is a prefix of the other ("fr" and "fr-ca"), and 0 otherwise.
                    int localeScore = 0;
                    if (!TextUtils.isEmpty(targetNormalized) && !TextUtils.isEmpty(candidateNormalized)) {
                        if (targetNormalized.equals(candidateNormalized)) {
                            localeScore = -4;
                        } else if (targetNormalized.startsWith(candidateNormalized)
                                || candidateNormalized.startsWith(targetNormalized)) {
                            localeScore = -2;
                        }
                    }
                    // Then -2 when track and target agree on hearing-impaired, +3 for a
                    // hearing-impaired track the target did not ask for, and no change in the
                    // reverse case.
                    boolean hiTrack = isHearingImpaired(format.label);
                    boolean hiTarget = isHearingImpaired(label);
                    if (hiTrack == hiTarget) {
                        localeScore -= 2;
                    } else if (hiTrack && !hiTarget) {
                        localeScore += 3;
                    }
                    score = localeScore;
                }
                // A missing default flag costs 2 and a missing autoselect flag costs 1. Example:
                // with target "fr-FR", a flagged "fr" track scores -2 - 2 = -4, while an exact
                // "fr-FR" track with neither flag scores -4 - 2 + 2 + 1 = -3, so the flagged
                // prefix match wins.
                if ((format.selectionFlags & C.SELECTION_FLAG_DEFAULT) == 0) {
                    score += 2;
                }
                if ((format.selectionFlags & C.SELECTION_FLAG_AUTOSELECT) == 0) {
                    score += 1;
                }

                // The comparison is strict, so among equal scores the first track in group order
                // is kept.
                if (score < bestScore) {
                    bestScore = score;
                    bestGroup = group;
                    bestIndex = i;
                }
            }
        }

        if (bestGroup == null || bestIndex < 0 || bestScore == Integer.MAX_VALUE) {
            return null;
        }

        return new Pair(bestGroup, bestIndex);
    }

    /**
     * Shows a date as "dd MMMM yyyy" in the default locale. It tries "yyyy-MM-dd", then
     * "dd-MM-yy", then "yyyy-MM-dd HH:mm:ss", and finally a Unix timestamp. A null or empty
     * string, or a null view, hides the field.
     */
    public static void formatAndSetDate(TextView date, String dateString) {
        if (dateString == null || dateString.isEmpty() || date == null) {
            if (date != null) date.setVisibility(View.GONE);
            return;
        }

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The four-digit prefix check makes a day-month-year value with a two-digit year fail
            // here and reach the second pattern, instead of parsing as a year below 100.
            if (!dateString.matches("\\d{4}-.*")) throw new ParseException(dateString, 0);
            Date parsedDate = inputFormat.parse(dateString);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            dateString = outputFormat.format(parsedDate);
        } catch (ParseException e1) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
                Date parsedDate = inputFormat.parse(dateString);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                dateString = outputFormat.format(parsedDate);
            } catch (ParseException e2) {
                try {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                                        Locale.getDefault());
                    Date parsedDate = inputFormat.parse(dateString);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                    dateString = outputFormat.format(parsedDate);
                } catch (ParseException e3) {
                    // Fall back to a Unix timestamp in seconds or milliseconds
                    try {
                        long timestampSeconds = Long.parseLong(dateString);
                        // Values below 10,000,000,000 are taken as seconds and multiplied by 1000;
                        // larger values are already milliseconds. So 1,234,567,890 becomes
                        // 1,234,567,890,000 ms, and a 13-digit value is used as it is.
                        long timestampMillis = timestampSeconds < 10000000000L ? timestampSeconds * 1000L : timestampSeconds;
                        Date timestamp = new Date(timestampMillis);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                        dateString = outputFormat.format(timestamp);
                    } catch (NumberFormatException e4) {
                        // An all-digit string that is too long for a long is hidden. Any other
                        // text that no pattern parsed is shown unchanged below.
                        if (dateString.matches("\\d+")) {
                            date.setVisibility(View.GONE);
                            return;
                        }
                    }
                }
            }
        }

        date.setText(dateString);
        date.setVisibility(View.VISIBLE);
    }

    /**
     * Within each video group, collects the indices of supported tracks whose HDR status matches
     * wantHdr and finds the group's best format with isBetterFormat. Across groups, the group with
     * the best such format wins. The result keeps every matching index of that group, so the
     * override still lets the player adapt among them. Returns null when no group has a matching
     * track.
     */
    public static TrackInfo findVideoTrackOverride(Tracks tracks, boolean wantHdr) {
        TrackInfo best = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            ArrayList support = new ArrayList<>();
            Format bestFormatInGroup = null;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                String hdrType = getHdrType(format);
                // A label that is neither empty nor "SDR" means HDR.
                boolean isHdr = !TextUtils.isEmpty(hdrType) && !"SDR".equals(hdrType);
                if (wantHdr != isHdr) {
                    continue;
                }
                support.add(i);
                if (bestFormatInGroup == null || isBetterFormat(format, bestFormatInGroup)) {
                    bestFormatInGroup = format;
                }
            }
            if (support.isEmpty() || bestFormatInGroup == null) {
                continue;
            }
            TrackInfo candidate = new TrackInfo(group, ImmutableList.copyOf(support), bestFormatInGroup);
            if (best == null || isBetterFormat(bestFormatInGroup, best.format)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Rounds to whole frames for display: 23.976 shows as "24 fps" and 29.97 as "30 fps". Invalid
     * rates, including 0, give "".
     */
    public static String formatFrameRate(float frameRate) {
        if (!isValidFrameRate(frameRate)) {
            return "";
        }
        int rounded = Math.round(frameRate);
        if (rounded <= 0) {
            return "";
        }
        return rounded + " fps";
    }

    /**
     * Configures a track list: sticky focus is off, with zero edge count and anchor ratio, fixed
     * size and no nested scrolling. It then binds a TrackAdapter that marks currentIndex and
     * reports picks to listener.
     */
    public static void setupTrackList(RecyclerView recyclerView, java.util.ArrayList items, int currentIndex,
                                      TrackSelectListener listener) {
        StickyFocusLinearLayoutManager lm = new StickyFocusLinearLayoutManager();
        lm.stickyEnabled = false;
        lm.setEdgeCount(0);
        lm.setAnchorRatio(0f);

        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        TrackAdapter adapter = new TrackAdapter(items, currentIndex, listener, (byte) 0);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null format counts as forced, so callers that skip forced tracks also skip null formats.
     * Otherwise the forced selection flag, or a keyword found in the lower-cased label or
     * language, marks the track forced; a label "Piste forcée" matches "forcé".
     */
    public static boolean isForcedTrack(Format format) {
        if (format == null) {
            return true;
        }

        if ((format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) {
            return true;
        }

        String label = format.label != null ? format.label.toLowerCase(java.util.Locale.ROOT) : "";
        String language = format.language != null ? format.language.toLowerCase(java.util.Locale.ROOT) : "";

        for (String keyword : forcedSubtitleKeywords) {
            if (!TextUtils.isEmpty(label) && label.contains(keyword)) {
                return true;
            }
            if (!TextUtils.isEmpty(language) && language.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Follows getCause down to the innermost exception, stopping at a cause that points to itself.
     * With no cause, the error itself is returned.
     */
    public static Throwable getRootCause(PlaybackException error) {
        Throwable current = error;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Positive values get a "+" prefix, while zero and negative values print as they are: 120
     * gives "+120 ms" and -80 gives "-80 ms".
     */
    public static void setDelayText(TextView textView, long ms) {
        String prefix = ms == 0 ? "" : (ms > 0 ? "+" : "");
        textView.setText(String.format("%s%d ms", prefix, ms));
    }

    /**
     * Lists the current audio tracks as text lines built from the language, channel layout, label,
     * codec name, sample rate and a check mark on the selected track. trackOptions is kept
     * parallel to the lines, so the click listener can map a row position to its format and group.
     * Unsupported tracks appear only when selected, and an empty list shows a message instead of a
     * dialog.
     */
    public static void showAudioTrackDialog(VideoPlayerActivity activity) {
        // Restarts the controls' auto-hide timer first, even when there is no player.
        activity.scheduleAutoHide();

        if (activity.player == null) return;

        java.util.ArrayList audioTracks = new java.util.ArrayList<>();
        java.util.ArrayList trackOptions = new java.util.ArrayList<>();

        Tracks tracks = activity.player.getCurrentTracks();
        java.util.HashMap uniqueTracks = new java.util.HashMap<>();

        for (int i = 0; i < tracks.getGroups().size(); i++) {
            Tracks.Group group = tracks.getGroups().get(i);

            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                for (int j = 0; j < group.length; j++) {
                    Format format = group.getTrackFormat(j);
                    boolean isSupported = group.isTrackSupported(j);
                    boolean isSelected = group.isTrackSelected(j);

                    StringBuilder displayText = new StringBuilder();

                    if (format.language != null) {
                        displayText.append(format.language.toUpperCase());
                    } else {
                        displayText.append(activity.getString(R.string.dialog_langue_inconnue));
                    }

                    // Common channel counts get named layouts. Other counts, such as 3, use the
                    // counted-channels format string.
                    if (format.channelCount > 0) {
                        String channels;
                        switch (format.channelCount) {
                            case 1:
                                channels = activity.getString(R.string.text_mono);
                                break;
                            case 2:
                                channels = activity.getString(R.string.text_stereo);
                                break;
                            case 6:
                                channels = activity.getString(R.string.text_surround_5_1);
                                break;
                            case 8:
                                channels = activity.getString(R.string.text_surround_7_1);
                                break;
                            default:
                                channels = String.format(activity.getString(R.string.text_canaux_format),
                                                         format.channelCount);
                        }
                        displayText.append(" [").append(channels).append("]");
                    }

                    if (format.label != null && !format.label.isEmpty()) {
                        displayText.append(" (").append(format.label).append(")");
                    }

                    // Known MIME types map to codec names. Any other type loses its "audio/"
                    // prefix and is upper-cased, so "audio/mpeg" shows as "MPEG".
                    if (format.sampleMimeType != null) {
                        String codecName;
                        switch (format.sampleMimeType) {
                            case "audio/dts-hd":
                            case "audio/vnd.dts.hd":
                                codecName = "DTS-HD";
                                break;
                            case "audio/vorbis":
                                codecName = "Vorbis";
                                break;
                            case "audio/mp4a-latm":
                            case "audio/mp4":
                                codecName = "AAC";
                                break;
                            case "audio/ac3":
                                codecName = activity.getString(R.string.validation_dolby_digital);
                                break;
                            case "audio/dts":
                            case "audio/vnd.dts":
                                codecName = "DTS";
                                break;
                            case "audio/raw":
                                codecName = "PCM";
                                break;
                            case "audio/eac3":
                                codecName = "Dolby Digital+";
                                break;
                            case "audio/flac":
                                codecName = "FLAC";
                                break;
                            case "audio/opus":
                                codecName = "Opus";
                                break;
                            case "audio/true-hd":
                                codecName = activity.getString(R.string.validation_dolby_truehd);
                                break;
                            default:
                                codecName = format.sampleMimeType.replace("audio/", "").toUpperCase();
                                break;
                        }
                        if (!codecName.isEmpty()) {
                            displayText.append(activity.getString(R.string.text_)).append(codecName);
                        }
                    }

                    // Integer division: 44100 Hz shows as 44 and 48000 as 48.
                    if (format.sampleRate > 0) {
                        displayText.append(" ").append(format.sampleRate / 1000).append(
                                activity.getString(R.string.text_khz));
                    }

                    if (isSelected) {
                        displayText.append(" ✓");
                    }

                    if (!isSupported) {
                        displayText.append(activity.getString(R.string.text_non_supporte));
                    }

                    // Tracks with identical properties are listed once, unless the duplicate is selected
                    String trackKey = format.language + "_" + format.channelCount
                            + "_" + format.sampleMimeType + "_" + format.sampleRate;
                    // The key is recorded even for a track that is then left out, so a later
                    // unselected track with the same key is skipped as well. A selected duplicate
                    // is always listed.
                    Boolean existing = (Boolean) uniqueTracks.get(trackKey);
                    if (existing != null && !isSelected) {
                        continue;
                    }

                    uniqueTracks.put(trackKey, isSupported);

                    // Both lists are appended together, so row i of the dialog always pairs with
                    // entry i of trackOptions.
                    if (isSupported || isSelected) {
                        audioTracks.add(displayText.toString());
                        trackOptions.add(new Pair(format, group));
                    }
                }
            }
        }

        if (audioTracks.isEmpty()) {
            i_2.s(activity, R.string.toast_no_alternative_audio, activity, 0);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TransparentDialogTheme);
        builder.setTitle(activity.getString(R.string.dialog_pistes_audio))
                .setItems((CharSequence[]) audioTracks.toArray(new String[0]),
                        new TrackDialogClickListener(activity, trackOptions, audioTracks, 3));

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
        dialog.setOnDismissListener(new VideoPlayerDismissListener(activity, 3));

        // The dialog is not shown while the activity is finishing or destroyed, because it needs a
        // live window.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Builds the subtitle picker. Row 0 turns subtitles off (TrackOption type 1), row 1 opens the
     * appearance settings (type 3, inserted after the loop), and the other rows are supported,
     * non-forced text tracks (type 2). Labels and options stay parallel, so the click listener
     * indexes both with the row position.
     */
    public static void showSubtitleTrackDialog(VideoPlayerActivity activity) {
        activity.scheduleAutoHide();

        if (activity.player == null) return;

        ArrayList subtitleTracks = new ArrayList<>();
        ArrayList trackOptions = new ArrayList<>();

        Tracks tracks = activity.player.getCurrentTracks();

        subtitleTracks.add(activity.getString(R.string.no_subtitles));
        trackOptions.add(new TrackOption(1, null, null));

        int subtitleCount = 0;
        for (int i = 0; i < tracks.getGroups().size(); i++) {
            Tracks.Group group = tracks.getGroups().get(i);

            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int j = 0; j < group.length; j++) {
                    Format format = group.getTrackFormat(j);
                    boolean isSupported = group.isTrackSupported(j);
                    boolean isSelected = group.isTrackSelected(j);

                    if (!isSupported) {
                        continue;
                    }

                    if (!isTextFormat(format)) {
                        continue;
                    }

                    if (isForcedTrack(format)) {
                        continue;
                    }

                    // Closed-caption tracks without label or language are not listed
                    String mimeType = format.sampleMimeType != null ? format.sampleMimeType
                                                                            .toLowerCase(java.util.Locale.ROOT) : "";
                    // Closed-caption and cue tracks are listed only when they carry a label or a
                    // real language; "und" does not count as a language.
                    if (mimeType.contains("media3-cues") || mimeType.contains("cea-608") || mimeType.contains("cea608")) {
                        boolean hasLabel = !TextUtils.isEmpty(format.label);
                        boolean hasLanguage = !TextUtils.isEmpty(format.language)
                                && !"und".equalsIgnoreCase(format.language);
                        if (!hasLabel && !hasLanguage) {
                            continue;
                        }
                    }

                    StringBuilder displayText = new StringBuilder();

                    if (format.language != null) {
                        displayText.append(format.language.toUpperCase());
                    } else {
                        displayText.append(activity.getString(R.string.dialog_langue_inconnue));
                    }

                    if (format.label != null && !format.label.isEmpty()) {
                        displayText.append(" (").append(format.label).append(")");
                    }

                    if (format.sampleMimeType != null) {
                        String lowerMimeType = format.sampleMimeType.toLowerCase();
                        String subtitleFormat = "";
                        // The MIME type maps to a short format tag by the first fragment found. If
                        // no fragment is found, no tag is added.
                        if (lowerMimeType.contains("subrip") || lowerMimeType.contains("srt")) {
                            subtitleFormat = "SRT";
                        } else if (lowerMimeType.contains("webvtt")) {
                            subtitleFormat = "WebVTT";
                        } else if (lowerMimeType.contains("ttml")) {
                            subtitleFormat = "TTML";
                        } else if (lowerMimeType.contains("ass")) {
                            subtitleFormat = "ASS";
                        } else if (lowerMimeType.contains("ssa")) {
                            subtitleFormat = "SSA";
                        } else if (lowerMimeType.contains("dvb")) {
                            subtitleFormat = "DVB";
                        } else if (lowerMimeType.contains("pgs")) {
                            subtitleFormat = "PGS";
                        } else if (lowerMimeType.contains("vobsub")) {
                            subtitleFormat = "VobSub";
                        } else if (lowerMimeType.contains("text")) {
                            subtitleFormat = "TXT";
                        }

                        if (!subtitleFormat.isEmpty()) {
                            displayText.append(" [").append(subtitleFormat).append("]");
                        }
                    }

                    if (isSelected) {
                        displayText.append(" ✓");
                    }

                    subtitleTracks.add(displayText.toString());
                    trackOptions.add(new TrackOption(2, format, group));
                    subtitleCount++;
                }

            }
        }

        // subtitleCount does not count the "off" row, so a stream with no listable text track
        // shows a message instead of a one-row dialog.
        if (subtitleCount == 0) {
            i_2.s(activity, R.string.toast_no_subtitles_available, activity, 0);
            return;
        }

        // Inserting at index 1 after the loop puts the appearance row just below "off" and shifts
        // every track row down by one in both lists.
        int insertIndex = Math.min(1, subtitleTracks.size());
        subtitleTracks.add(insertIndex, activity.getString(R.string.subtitle_appearance_option_label));
        trackOptions.add(insertIndex, new TrackOption(3, null, null));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TransparentDialogTheme);
        builder.setTitle(activity.getString(R.string.dialog_subtitles_selection))
                .setItems((CharSequence[]) subtitleTracks.toArray(new String[0]),
                        new o_2(activity, trackOptions, 6));

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);

        dialog.setOnDismissListener(new VideoPlayerDismissListener(activity, 2));

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    public static void applyTrackSelection(VideoPlayerActivity host, Tracks tracks) {
        if (host.player == null || tracks == null) {
            return;
        }

        // 0 = automatic, 1 = HDR tracks (only when supported), 2 = non-HDR tracks
        int selection = host.currentIndex;
        // HDR mode is honored only when the display supports HDR. Otherwise the request is treated
        // as automatic.
        if (selection == 1 && !host.hdrSupported) {
            selection = 0;
        }

        TrackInfo choice;
        if (selection == 1) {
            choice = findVideoTrackOverride(tracks, true);
        } else if (selection == 2) {
            choice = findVideoTrackOverride(tracks, false);
        } else {
            choice = null;
        }

        // A requested HDR or SDR mode with no matching track falls back to automatic. Example:
        // selection 2 on a stream whose only video tracks are HDR gives choice null and mode 0,
        // which clears the video override instead of setting an empty one.
        int mode = choice != null || selection == 0 ? selection : 0;

        TrackSelectionParameters.Builder builder = host.player.getTrackSelectionParameters().buildUpon();
        if (mode == 0) {
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            host.player.setTrackSelectionParameters(builder.build());
            // The HDR label is read from the format playing now, which may not yet reflect the new
            // parameters.
            host.currentLanguage = getHdrType(host.player.getVideoFormat());
            host.updateVideoInfo();
        } else {
            // Overrides are cleared before the new one is set, so at most one video override
            // exists. choice is non-null here, because mode is non-zero only when a choice was
            // found.
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            if (choice != null) {
                TrackGroup mediaTrackGroup = choice.group.getMediaTrackGroup();
                TrackSelectionOverride override = new TrackSelectionOverride(mediaTrackGroup, choice.support);
                builder.setOverrideForType(override);
            }
            host.player.setTrackSelectionParameters(builder.build());
            host.currentLanguage = getHdrType(host.player.getVideoFormat());
            host.updateVideoInfo();
        }
    }

    /**
     * Set by buildAudioSink to what the sink was actually built with: true only for a passthrough
     * sink, and false after its PCM fallback.
     */
    public boolean passthroughActive;

    public Map cachedSettings;

    /**
     * Applies the per-content audio offset. A new processor is created for each player, and
     * buildAudioSink leaves it out of the chain when passthrough is on.
     */
    public AudioOffsetProcessor audioOffsetProcessor;

    public boolean isAudioMuted = false;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Read by selectCodecSelector. Forcing picks SoftwareDecoderSelector mode 1, while preferring
     * software, or running on an emulator, picks mode 0.
     */
    public boolean forceSoftwareDecoding;

    public boolean preferSoftwareDecoding;

    /**
     * Set once handleUnsupportedVideoTrack has tried the HLS variant, so that variant is tried at
     * most once.
     */
    public boolean hlsFallbackTried;

    /**
     * Re-entry guard for handleUnsupportedVideoTrack. Only the AV1 path clears it again, so after
     * the HLS step or the final step, later calls return at once.
     */
    public boolean unsupportedVideoHandling;

    /**
     * Limits the AV1 software retry to one attempt per activity.
     */
    public boolean av1FallbackAttempted;

    /**
     * Offset handed to the processor built by initializeFallbackPlayer. startPlayback(String)
     * reads the saved offset for the content instead.
     */
    public long audioOffset;

    /**
     * True from a long Back press until the matching key up, so that key up is not also handled as
     * a short press.
     */
    public boolean backLongPressed = false;

    // Restores the subtitle track saved for a stream, or applies the default subtitle preferences
    public static void restoreSubtitleSelection(VideoPlayerActivity activity, String streamKey) {
        if (activity.player != null && !streamKey.isEmpty()) {
            // Saved choices use the keys written by saveSubtitlePreference, with streamKey as the
            // suffix. There are three outcomes: nothing saved applies the defaults, a saved
            // "disabled" turns text off, and anything else restores the saved track after 500 ms.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("PlayerPreferences", 0);
            boolean disabled = sharedPreferences.getBoolean("subtitle_track_disabled_".concat(streamKey), false);
            String savedLang = sharedPreferences.getString("subtitle_track_lang_".concat(streamKey), null);
            String savedLabel = sharedPreferences.getString("subtitle_track_label_".concat(streamKey), null);
            String savedMime = sharedPreferences.getString("subtitle_track_mime_".concat(streamKey), null);
            boolean hasDisabledFlag = sharedPreferences.contains("subtitle_track_disabled_".concat(streamKey));
            Handler handler = activity.handler;
            if (!hasDisabledFlag && !sharedPreferences.contains("subtitle_track_lang_".concat(streamKey))) {
                if (activity.player != null) {
                    // Reads the same enable flag and default language as configureSubtitleTracks,
                    // so a stream with nothing saved gets the same rules the player was built
                    // with.
                    boolean subtitlesEnabled = activity.getSharedPreferences("IPTVPrefs", 0)
                            .getBoolean("subtitles_enabled_default", false);
                    TrackSelectionParameters.Builder builder = activity.player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(3).setSelectUndeterminedTextLanguage(false);
                    String emptyLanguage = "";
                    if (!subtitlesEnabled) {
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
                            list.add(new Pair(preferredCodes, defaultLanguage));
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
                                addLanguageCodes(localeCodes, locale.getISO3Language());
                            } catch (MissingResourceException e) {}
                            addLanguageCodes(localeCodes, locale.toLanguageTag());
                        }
                        // The device locale becomes its own candidate only when its tag differs
                        // from the saved preference string. Preference "fr" with locale "fr-FR"
                        // keeps both entries, while preference "fr-FR" with locale "fr-FR" keeps
                        // only one.
                        if (!localeCodes.isEmpty() && !TextUtils.equals(localeTag, defaultLanguage)) {
                            list.add(new Pair(localeCodes, localeTag));
                        }
                        HashSet englishCodes = new HashSet<>();
                        addLanguageCodes(englishCodes, "en");
                        if (!englishCodes.isEmpty()) {
                            list.add(new Pair(englishCodes, "en"));
                        }
                        String labelHint = activity.getSharedPreferences("PlayerPreferences", 0)
                                .getString("pref_subtitle_default_label_hint", null);
                        TrackSelectionParameters parameters = builder.setTrackTypeDisabled(3, false)
                                .setPreferredTextLanguage(!TextUtils.isEmpty(preferredLanguage) ? preferredLanguage : emptyLanguage)
                                .setPreferredTextRoleFlags(192).build();
                        activity.player.setTrackSelectionParameters(parameters);
                        // The candidate pairs (language codes, tag) and the label hint go to
                        // TaskRunner2 mode 14, which runs 500 ms after the new parameters are set.
                        handler.postDelayed(new TaskRunner2(activity, list, labelHint, 14), 500L);
                    }
                }
            } else if (disabled) {
                TrackSelectionParameters parameters = activity.player.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(3).setTrackTypeDisabled(3, true).build();
                activity.player.setTrackSelectionParameters(parameters);
            } else {
                // Here the disabled flag is false or a language is saved. The saved language,
                // label and MIME type are posted with the same 500 ms delay.
                handler.postDelayed(new androidx.media3.exoplayer.audio.i_2(19, activity, savedLang, savedLabel, savedMime), 500L);
            }
        }
    }

    // Reacts to an unsupported video track: tries AV1 software decoding, then the HLS variant of the URL
    public static void handleUnsupportedVideoTrack(VideoPlayerActivity activity, Format format) {
        // Only the first call acts, until the flag is cleared again.
        if (!activity.unsupportedVideoHandling) {
            activity.unsupportedVideoHandling = true;
            String stringExtra = activity.getIntent().getStringExtra("videoUrl");
            String sampleMimeType = format.sampleMimeType;
            String mime = sampleMimeType != null ? sampleMimeType.toLowerCase(Locale.ROOT) : "";
            Log.w("VideoPlayerActivity",
                    "[VIDEO-FALLBACK] Piste vid\u00e9o non support\u00e9e d\u00e9tect\u00e9e: mime="
                    + format.sampleMimeType + ", res=" + format.width + "x" + format.height + ", bitrate="
                    + format.bitrate + ", codec=" + format.codecs);
            // AV1 is recognised from either the MIME type or the codecs string, such as
            // "av01.0.08M.08".
            int isAv1;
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
            // The AV1 software retry runs once, and only when no decoder fallback has been applied
            // yet. It prefers currentUrl (the address kept from before an HLS switch) over the
            // intent extra.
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
                    // Cleared so that a later unsupported track on the retried stream can still
                    // reach the HLS step.
                    activity.unsupportedVideoHandling = false;
                    return;
                }
            }
            // Next, the HLS variant of the intent URL is tried once, when one exists.
            if (!activity.hlsFallbackTried && stringExtra != null) {
                String hlsUrl = toHlsUrl(stringExtra);
                if (hlsUrl != null && !hlsUrl.equals(stringExtra)) {
                    activity.hlsFallbackTried = true;
                    activity.runOnUiThread(new FallbackUiTask(activity, hlsUrl, 7));
                    return;
                }
            }
            // When both retries are used up or unavailable, PlayerActionTask mode 17 is posted.
            activity.handler.post(new PlayerActionTask(activity, 17));
        }
    }

    /**
     * Styles a plain TextView with the subtitle choices: size 1, 2 and 3 give 16, 20 and 26 sp,
     * and any other value gives 18 sp, including size 0, for which applySubtitleStyle() uses a
     * fractional size instead. Background 2 is half-transparent black, 3 is opaque black, and any
     * other value is transparent.
     */
    public static void applySubtitleStyle(TextView view, int size, int background, int color, int font) {
        if (view == null) {
            return;
        }
        view.setTextSize(2, size != 1 ? size != 2 ? size != 3 ? 18.0F : 26.0F : 20.0F : 16.0F);
        int backgroundColor = 0;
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
        // Float output and audio-track playback params are disabled in both the main builder and
        // the fallback builder.
        DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder().setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(false);
        AudioCapabilities capabilities = activity.audioCapabilities;
        if (capabilities != null) {
            builder.setAudioCapabilities(capabilities);
        }
        boolean passthrough = activity.isAudioPassthroughEnabled;
        // With passthrough the processor chain is empty, so the offset processor does not run.
        // Otherwise the offset processor is the only processor, when there is one.
        if (passthrough) {
            builder.setAudioProcessors(new AudioProcessor[0]);
        } else {
            AudioOffsetProcessor processor = activity.audioOffsetProcessor;
            builder.setAudioProcessors(processor != null ? new AudioProcessor[]{processor} : new AudioProcessor[0]);
        }
        DefaultAudioSink sink;
        try {
            sink = builder.build();
            // passthroughActive records what the sink was actually built with.
            // isAudioPassthroughEnabled keeps the user's preference unchanged in both outcomes.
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
            // The PCM fallback is reported through runOnUiThread with PlayerActionTask mode 16
            // before the fallback builder runs. If that build also fails, the exception is passed
            // to the caller.
            activity.runOnUiThread(new PlayerActionTask(activity, 16));
            try {
                sink = fallbackBuilder.build();
            } catch (Exception e1) {
                Log.e("VideoPlayerActivity", "Impossible de cr\u00e9er l'audio sink fallback", e1);
                throw e1;
            }
        }
        return sink;
    }

    // When no audio track is selected, forces the best supported one by mime type priority
    public static void ensureAudioTrackSelected(VideoPlayerActivity activity) {
        // Any exception thrown below is swallowed, leaving the selection as it was.
        try {
            Player player = activity.player;
            if (player != null) {
                Tracks currentTracks = player.getCurrentTracks();
                UnmodifiableListIterator iterator = currentTracks.getGroups().listIterator(0);
                // First pass: if any track in an audio group is already selected, nothing is
                // changed.
                int hasSelectedAudio = 0;
                while (iterator.hasNext()) {
                    Tracks.Group group = (Tracks.Group) iterator.next();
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
                    // Priorities depend on passthrough. With it, the compressed surround types
                    // rank first (E-AC-3 JOC 1, E-AC-3 2, AC-3 3); without it, AAC ranks first.
                    // MIME types not listed get 100, so they can still be picked when no listed
                    // type is present.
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
                                // Tracks with a null or "application/" MIME type are skipped.
                                if (sampleMimeType != null && !sampleMimeType.startsWith("application/")) {
                                    int intValue = (Integer) map.getOrDefault(trackFormat.sampleMimeType, 100);
                                    // The comparison is strict, so the first track keeps its place
                                    // among equal priorities. Example: with passthrough on, an AAC
                                    // track (10) and an AC-3 track (3) give AC-3; with passthrough
                                    // off, AAC (1) wins.
                                    if (intValue < bestPriority) {
                                        bestGroup = candidate;
                                        bestIndex = i;
                                        bestPriority = intValue;
                                    }
                                }
                            }
                        }
                    }
                    // The new override replaces any existing audio override.
                    if (bestGroup != null && bestIndex >= 0) {
                        TrackSelectionOverride override = new TrackSelectionOverride(bestGroup.getMediaTrackGroup(),
                                ImmutableList.of(Integer.valueOf(bestIndex)));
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
            // firstUnsupported is kept across groups. The format returned for an all-unsupported
            // group is therefore the first unsupported video format seen in any group so far.
            Format firstUnsupported = null;
            while (iterator.hasNext()) {
                Tracks.Group group = (Tracks.Group) iterator.next();
                if (group.getType() != 2) {
                    continue;
                }
                // A group starts as all-unsupported only if it has tracks, so an empty group never
                // qualifies.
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
                            // A selected unsupported track is returned at once, ahead of every
                            // other check.
                            return group.getTrackFormat(i);
                        }
                        hasSelected = 1;
                    }
                }
                if (hasSelected == 0 && allUnsupported != 0 && firstUnsupported != null) {
                    return firstUnsupported;
                }
            }
            return format;
        }
        return format;
    }

    /**
     * Forced software decoding wins. Otherwise the default selector is used, unless software is
     * preferred or isEmulator() is true; both of those choose SoftwareDecoderSelector mode 0.
     */
    public static MediaCodecSelector selectCodecSelector(VideoPlayerActivity activity) {
        return activity.forceSoftwareDecoding ? new SoftwareDecoderSelector(activity, 1)
                : !activity.preferSoftwareDecoding && !isEmulator() ? MediaCodecSelector.DEFAULT : new SoftwareDecoderSelector(activity, 0);
    }

    /**
     * Rebuilds the player on a fallback URL with its own settings. It uses larger buffers (50 s
     * minimum and maximum, 0.5 s to start, 1 s after a rebuffer), forces the highest supported
     * bitrate, uses a retry-counting load error policy and takes its offset from audioOffset. The
     * URL first becomes currentUrl and the "videoUrl" intent extra, so later fallbacks and
     * restarts see it. An invalid URL posts PlayerActionTask mode 11 and stops here, and a
     * MediaItem failure shows a message and finishes the activity.
     */
    public final void initializeFallbackPlayer(String url) {
        Log.i("VideoPlayerActivity", "[FALLBACK] ===== INITIALISATION PLAYER FALLBACK =====");
        Log.i("VideoPlayerActivity",
                new StringBuilder("[FALLBACK] URL: ")
                .append(url != null ? url.substring(0, Math.min(50, url.length())) + "..." : "NULL").toString());
        if (url != null && !url.isEmpty()) {
            this.currentUrl = url;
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
            // The old player is released before the selector and player are replaced, so only one
            // player is attached to the view at a time.
            releasePlayer();
        }
        stateTracker.reset();
        DefaultTrackSelector.Parameters.Builder builder = (trackSelector = new DefaultTrackSelector(this)).buildUponParameters()
                .setExceedRendererCapabilitiesIfNecessary(true).setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true).setForceHighestSupportedBitrate(true)
                .setMaxVideoBitrate(Integer.MAX_VALUE).setConstrainAudioChannelCountToDeviceCapabilities(false)
                .setMaxAudioChannelCount(Integer.MAX_VALUE);
        applyMaxVideoSize(builder);
        configureSubtitleTracks(builder);
        trackSelector.setParameters(builder.build());
        (audioOffsetProcessor = new AudioOffsetProcessor(this)).setAudioOffset(audioOffset);
        new DefaultRenderersFactory(this).setEnableDecoderFallback(true).setExtensionRendererMode(2)
                .setAllowedVideoJoiningTimeMs(5000L);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this);
        mediaSourceFactory.setLoadErrorHandlingPolicy(new RetryCountPolicy());
        DefaultRenderersFactory renderersFactory = new AudioRenderersFactory(this, this).setEnableDecoderFallback(true).setExtensionRendererMode(2)
                .setAllowedVideoJoiningTimeMs(5000L);
        // attachFrameRateEstimator receives the new player as it is assigned, which moves the
        // estimator off any player it was still attached to.
        attachFrameRateEstimator(player = new ExoPlayer.Builder(this).setRenderersFactory(renderersFactory).setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(50000, 50000, 500, 1000)
                .setPrioritizeTimeOverSizeThresholds(true).build()).setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true).setWakeMode(2).build());
        cueQueue.set(player);
        playerView.setPlayer(player);
        try {
            Uri uri = Uri.parse(url);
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
            Toast.makeText(this, getString(R.string.toast_invalid_video_url), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // FallbackUiTask mode 1 is posted to run 8 s after prepare. The error listener is added
        // only after prepare has returned.
        handler.postDelayed(new FallbackUiTask(this, url, 1), 8000L);
        player.addListener(new VideoPlayerErrorListener(this));
    }

    // True when the played fraction reaches the configured "watched" percentage
    public final boolean isWatched(long position, long duration) {
        boolean watched = false;
        // A zero or unknown (negative) duration never counts as watched. Example: with a 90 %
        // threshold, 5,400,000 ms out of 6,000,000 gives 0.9 and counts as watched.
        if (duration <= 0L) {
            return false;
        }
        return (float) position / duration >= IptvUtils.getWatchedThreshold(this) / 100.0F ? true : watched;
    }

    /**
     * Posts FallbackUiTask mode 2 for streamKey 400 ms later, but only while a player and a track
     * selector exist.
     */
    public final void scheduleTrackRestore(String streamKey) {
        if (player != null && trackSelector != null) {
            handler.postDelayed(new FallbackUiTask(this, streamKey, 2), 400L);
        }
    }


    public TextView audioCodecValue;

    /**
     * One-shot guard for handleLongBackPress. It is never cleared, so the long-press exit runs at
     * most once.
     */
    public boolean backPressed = false;

    /**
     * HDR label shown by buildVideoInfoLabel; "SDR" or an empty value adds nothing to the label.
     */
    public String hdrFormat;

    /**
     * Rate shown in the info bar by buildVideoInfoLabel, rounded by formatFrameRate.
     */
    public float detectedFrameRate;

    public long lastEventTime;

    public boolean playbackCompleted;

    /**
     * True only when passthrough is enabled and the audio capabilities report the encoding mapped
     * from the track's MIME type. Unknown or null MIME types map to -1 and are refused. With
     * passthrough on, onCreate has already merged the common compressed encodings into
     * audioCapabilities.
     */
    public final boolean isPassthroughSupported(Format format) {
        int encoding = AudioFormat.ENCODING_DTS_HD;
        if (!isAudioPassthroughEnabled || format == null) return false;
        String mime = format.sampleMimeType;
        if (mime != null) {
            switch (mime) {
                case MimeTypes.AUDIO_E_AC3_JOC:
                    encoding = AudioFormat.ENCODING_E_AC3_JOC;
                    break;
                // Both DTS-HD spellings keep the DTS-HD encoding the variable was initialised
                // with.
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
        if (encoding != -1 && audioCapabilities != null) {
            try {
                return audioCapabilities.supportsEncoding(encoding);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * applyDisplayModeSwitch runs first, so the switcher exists and the saved mode is reset to off
     * where switching is impossible. The switch is requested only when the mode is not off and the
     * video surface exists. source only labels log lines.
     */
    public final void applyAutoFrameRate(String source, float frameRate) {
        if (!isValidFrameRate(frameRate)) {
            return;
        }
        applyDisplayModeSwitch();
        if (controlsLayout != null && ObjectHolder.getInstance(this).getAutoFramerateMode() != 0) {
            Surface surface = CursorUtil.toSurface(getRepository().playerView.getSurfaceView());
            if (surface == null) {
                Log.d("VideoPlayerActivity", "Auto-framerate ignoré (surface indisponible) via ".concat(source));
                return;
            }
            try {
                // The rate is snapped again with normalizeFrameRate, so callers may pass a raw
                // measurement.
                controlsLayout.setFrameRate(surface, normalizeFrameRate(frameRate), true, false);
            } catch (Exception e) {
                Log.w("VideoPlayerActivity", "Impossible d'appliquer l'auto-framerate (" + source + ")", e);
            }
        }
    }

    /**
     * Acts only when the size limit setting is on. The display size is read in landscape order
     * (longer side as width) and capped at 1920x1080. A 3840x2160 screen gets a maximum of
     * 1920x1080 with a 3840x2160 viewport, and a 1280x720 screen gets 1280x720 for both. A screen
     * larger on one side only, such as 2560x1080, is capped to 1920x1080 as well.
     */
    public final void applyMaxVideoSize(DefaultTrackSelector.Parameters.Builder builder) {
        if (!ObjectHolder.getInstance(this).isVideoSizeLimitEnabled()) return;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            if (display != null) {
                display.getRealMetrics(dm);
                int width = Math.max(dm.widthPixels, dm.heightPixels);
                int height = Math.min(dm.widthPixels, dm.heightPixels);
                // Au-delà du 1080p, la taille maximale est plafonnée à 1920x1080
                int maxHeight = 1080;
                int maxWidth = 1920;
                if (width <= 1920 && height <= 1080) {
                    maxHeight = height;
                    maxWidth = width;
                }
                builder.setMaxVideoSize(maxWidth, maxHeight)
                        .setViewportSize(width, height, true);
            }
        } catch (Exception ignored) {}
    }

    /**
     * A null view is ignored. An empty or null value shows the N/A string.
     */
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

    /**
     * Applies the global default audio language, as saveAudioTrackPreference stores it, with
     * English as second choice unless the preference already starts with "en". Returns false
     * without touching the player when no preference is saved or no supported track matches.
     */
    public final boolean selectPreferredAudioTrack(Tracks tracks) {
        SharedPreferences prefs = getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE);
        String preferred = prefs.getString("pref_audio_default_language", null);
        if (TextUtils.isEmpty(preferred)) {
            return false;
        }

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
                // A track matches a priority by equality or prefix. "en-us" matches "en", and so
                // does "eng", because it also starts with "en".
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
                if (priority < 0) {
                    continue;
                }
                // The priority index (0 for the preference, 1 for English) goes into the
                // candidate. TrackCandidate.isBetterThan decides between candidates, together with
                // passthrough support.
                TrackCandidate candidate = new TrackCandidate(group, i, format, priority, isPassthroughSupported(format));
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
                    ImmutableList.of(Integer.valueOf(best.trackIndex)));
        }
        if (override == null) {
            return false;
        }

        // Replaces any existing audio override. player must be non-null here.
        TrackSelectionParameters parameters = player.getTrackSelectionParameters()
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(override)
                .build();
        player.setTrackSelectionParameters(parameters);
        Log.d("VideoPlayerActivity", "[AUDIO-PREF] Application préférence globale: ".concat(preferred));
        return true;
    }

    /**
     * Reads the per-content offset saved under "offset_<id>" in AudioOffsetPrefs. Returns 0 when
     * there is no id or nothing is saved. startPlayback(String) passes the result to the new
     * AudioOffsetProcessor.
     */
    public final long getAudioOffset(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            return 0;
        }
        SharedPreferences prefs = getSharedPreferences("AudioOffsetPrefs", Context.MODE_PRIVATE);
        String key = "offset_" + contentId;
        return prefs.getLong(key, 0); // retourne 0 si non défini
    }

    /**
     * Applies the saved subtitle appearance to the player's SubtitleView, where 0 in each setting
     * means "as the stream says". Size 0 keeps the embedded font sizes and uses a fractional
     * default size. Embedded styles are kept only while background, colour and font are all 0, so
     * any one custom choice turns them off.
     */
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

            boolean applyEmbeddedFontSizes = sizePosition == 0;

            boolean applyEmbeddedStyles = backgroundPosition == 0 && textColorPosition == 0 && fontPosition == 0;

            subtitleView1.setApplyEmbeddedFontSizes(applyEmbeddedFontSizes);
            subtitleView1.setApplyEmbeddedStyles(applyEmbeddedStyles);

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

            // Background 0 uses the caption default, 2 is black at half alpha, 3 is opaque black,
            // and any other value is transparent.
            int foregroundColor = textColorPosition == 0 ?
                    CaptionStyleCompat.DEFAULT.foregroundColor : colorForIndex(textColorPosition);
            int backgroundColor = backgroundPosition == 0 ?
                    CaptionStyleCompat.DEFAULT.backgroundColor :
                    (backgroundPosition == 2 ? 0x80000000 : (backgroundPosition == 3 ? 0xFF000000 : Color.TRANSPARENT));

            Typeface typeface = typefaceForIndex(fontPosition);
            // The window colour stays the caption default, and the edge is a black drop shadow.
            CaptionStyleCompat style = new CaptionStyleCompat(
                    foregroundColor, backgroundColor, CaptionStyleCompat.DEFAULT.windowColor,
                    CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK, typeface
            );
            subtitleView1.setStyle(style);

        }
    }

    /**
     * Series entry point called from onCreate. It needs both episodeId and a serieId other than
     * -1; otherwise it shows an error and finishes. The episode is loaded on a new thread by
     * EpisodeLoader, with the start position and resume flag from the intent.
     */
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

        if (episodeId != null && serieId != -1) {

            Thread loadEpisodeThread = new Thread(new EpisodeLoader(this, serieId, episodeId, start_position, should_resume));
            loadEpisodeThread.start();

        } else {
            Log.e("VideoPlayerActivity", "Paramètres manquants - episodeId: " + episodeId + ", serieId: " + serieId);
            Toast.makeText(this, getString(R.string.toast_erreur_parametres_manquants), Toast.LENGTH_SHORT).show();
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

        // When subtitles are disabled, both lookups above were skipped, so language ends up as "".
        if (TextUtils.isEmpty(language)) {
            if (currentLocale != null) {
                language = currentLocale.toLanguageTag();
            } else {
                language = "";
            }
        }

        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled);
        builder.setSelectUndeterminedTextLanguage(false);
        if (enabled) {
            builder.setPreferredTextLanguage(!TextUtils.isEmpty(language) ? language : "");
            builder.setPreferredTextRoleFlags(C.ROLE_FLAG_SUBTITLE | C.ROLE_FLAG_CAPTION);
        } else {
            builder.setPreferredTextLanguage("");
            builder.setPreferredTextRoleFlags(0);
        }
    }

    /**
     * Film entry point: onCreate passes the film id as startPosition. It clears isSeries, reads
     * the resume extras, shows the title and hands the rest to PlaybackTask on the executor.
     * Negative start positions and durations are clamped to 0 before use.
     */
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
        // The title comes from the "filmName" extra or, when that is missing, from the "data"
        // bundle.
        if (filmName == null && data != null) {
            filmName = data.getString("filmName");
        }
        if (filmName != null && !filmName.isEmpty()) {
            bottomBarView.setText(filmName);
            bottomBarView.setVisibility(View.VISIBLE);
        }

        PlaybackTask task = new PlaybackTask(this, startPosition, should_resume, start_position, duration);
        executor.execute(task);
    }

    /**
     * The estimator is created once and moved between players. When the given player differs from
     * the attached one, it is detached from the old player, registered as the new player's frame
     * metadata listener and remembered. Calling again with the same player does nothing.
     */
    public final void attachFrameRateEstimator(ExoPlayer exoPlayer) {
        if (exoPlayer == null) return;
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
        if (attached != exoPlayer) {
            estimator.detachFromPlayer(attached);
            exoPlayer.setVideoFrameMetadataListener(estimator);
            Log.d(estimator.tag, "FrameRateEstimator attachToPlayer");
            estimator.player = exoPlayer;
        }
    }

    /**
     * Marks the current episode watched in the database and broadcasts ACTION_CONTENT_WATCHED with
     * its series and episode ids through BroadcastHelper. On the main thread it only queues
     * PlayerActionTask mode 0 on the executor. On another thread it writes only while a player
     * exists, and any exception is swallowed.
     */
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
            if (player != null) {
                AppDatabase database = AppDatabase.getInstance(getApplicationContext());
                database.getEpisodeDao().markWatched(episode.id);
                Intent intent = new Intent("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED");
                intent.putExtra("contentType", "serie");
                intent.putExtra("serieId", episode.getSerieId());
                intent.putExtra("episodeId", episode.id);
                intent.putExtra("isWatched", true);
                BroadcastHelper.getInstance(this).sendBroadcast(intent);
                Log.d("VideoPlayerActivity",
                        "Épisode " + episode.id + " de la série " + episode.getSerieId() + " marqué comme vu");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Joins resolution, HDR label and frame rate with " • ", skipping empty parts and "SDR" in any
     * case. Example: "FHD" with hdrFormat "HDR10/HDR10+" and detectedFrameRate 23.976 gives "FHD •
     * HDR10/HDR10+ • 24 fps". An SDR stream with an unknown rate gives just "FHD".
     */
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
        if (!"SDR".equalsIgnoreCase(format)) {
            hdr = format;
        }
        String fps = formatFrameRate(detectedFrameRate);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(base)) {
            builder.append(base);
        }
        if (!TextUtils.isEmpty(hdr)) {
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

    /**
     * Fills the per-content caches "video_cache_<id>" and "audio_cache_<id>", so that
     * updateStreamInfo can show details the player does not report. A key is written only while
     * its cached value is missing or non-positive, so the first known value sticks. Values are
     * stored as strings and applied in one batch when anything changed. A non-positive id or a
     * missing player skips the whole step, and failures are logged.
     */
    public final void cacheTechnicalInfo(int contentId, Format videoFormat, Format audioFormat) {
        if (player == null || contentId <= 0) {
            return;
        }
        try {
            if (videoFormat != null) {
                SharedPreferences prefs = getSharedPreferences("video_cache_" + contentId, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                boolean changed = false;
                if (parseIntOrDefault(prefs.getString("width", "")) <= 0 && videoFormat.width != Format.NO_VALUE) {
                    editor.putString("width", String.valueOf(videoFormat.width));
                    changed = true;
                }
                if (parseIntOrDefault(prefs.getString("height", "")) <= 0 && videoFormat.height != Format.NO_VALUE) {
                    editor.putString("height", String.valueOf(videoFormat.height));
                    changed = true;
                }
                if (TextUtils.isEmpty(prefs.getString("codec_name", ""))) {
                    // The codec name prefers the codecs string, then the MIME type.
                    String codecs = !TextUtils.isEmpty(videoFormat.codecs) ? videoFormat.codecs : videoFormat.sampleMimeType;
                    if (!TextUtils.isEmpty(codecs)) {
                        editor.putString("codec_name", codecs);
                        changed = true;
                    }
                }
                long cachedBps = parseLongOrDefault(prefs.getString("BPS", ""));
                // Bitrate falls back to the average bitrate when the peak is Format.NO_VALUE. An
                // average of -1 is then rejected by the > 0 check.
                long bitrate = videoFormat.bitrate != Format.NO_VALUE ? videoFormat.bitrate : videoFormat.averageBitrate;
                if (cachedBps <= 0L && bitrate > 0L) {
                    editor.putString("BPS", String.valueOf(bitrate));
                    changed = true;
                }
                if (changed) {
                    editor.apply();
                }
            }
            if (audioFormat != null) {
                SharedPreferences prefs = getSharedPreferences("audio_cache_" + contentId, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                boolean changed = false;
                if (parseIntOrDefault(prefs.getString("channels", "")) <= 0 && audioFormat.channelCount != Format.NO_VALUE) {
                    editor.putString("channels", String.valueOf(audioFormat.channelCount));
                    changed = true;
                }
                if (parseIntOrDefault(prefs.getString("sample_rate", "")) <= 0 && audioFormat.sampleRate != Format.NO_VALUE) {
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
                long cachedBps = parseLongOrDefault(prefs.getString("BPS", ""));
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

    public TextView titleText;

    public TextView durationText;

    public TextView messageText;

    public float videoSummaryRate;

    // ========== Attributs de lecture ==========
    /** Identifiant du contenu. */
    public int filmId;

    /**
     * Set by applyEpisodeUrl for series. restartPlayer prefers it over the intent's "videoUrl".
     */
    public String currentVideoUrl;

    public int speedIndex;

    public boolean controlsPanelShown = false;

    public int trackIndex;

    public boolean playbackStarted;

    public boolean autoResumeDone;


    // ========== Panneau latéral ==========
    /** Indique si le panneau latéral est visible. */
    public boolean isOverlayShown;

    /**
     * Season list adapter that switchEpisode refreshes. onCreate creates episodeAdapter, a
     * different field.
     */
    public RelatedContentAdapter adapter;

    /**
     * Moves playback to another episode in place. It saves the outgoing episode's progress, copies
     * the new episode into a fresh entity with progress 0 and watched false, and builds the series
     * URL from the intent's server and credentials. It then starts a player, or reuses the current
     * one with a new MediaItem, refreshes the season list, restores focus and queues per-episode
     * work. Any exception shows a message and clears the autoplay flags.
     */
    public final void switchEpisode(EpisodeEntity newEpisode) {
        try {
            View currentFocusedView = getCurrentFocus();
            int focusedViewId = -1;
            if (currentFocusedView != null) {
                try {
                    focusedViewId = currentFocusedView.getId();
                } catch (Exception ignored) {}
            }
            // Sauvegarde de la progression de l'épisode en cours avant de changer
            if (episode != null && player != null && userId != -1 && playlistId != -1) {
                long currentPosition = player.getCurrentPosition();
                long duration = player.getDuration();
                // Reaching 95 % of the duration marks the episode watched, so 2,300,000 ms out of
                // 2,400,000 counts.
                boolean watchedFully = duration > 0 && (float)currentPosition / (float)duration >= 0.95;
                Log.d("VideoPlayerActivity", String.format("Sauvegarde de la progression pour l'épisode %s avant changement: %d/%d ms (vu: %b)", episode.id, currentPosition, duration, watchedFully));
                executor.execute(new SaveProgressTask(this, episode.id, currentPosition, duration, watchedFully, episode.getSerieId(), episode.season, episode.episodeNum, 0));
            }
            // A new entity is filled instead of reusing newEpisode, so resetting progress and
            // watched here does not change the object held in episodesBySeason.
            EpisodeEntity newState = new EpisodeEntity();
            episode = newState;
            newState.id = newEpisode.id;
            newState.title = newEpisode.getTitle();
            episode.season = newEpisode.season;
            episode.episodeNum = newEpisode.episodeNum;
            episode.serieId = newEpisode.getSerieId();
            episode.containerExtension = newEpisode.getContainerExtension();
            episode.thumbnailUrl = newEpisode.thumbnailUrl;
            episode.plot = newEpisode.plot;
            episode.added = newEpisode.getAdded();
            episode.episodeProgress = 0L;
            episode.isWatched = false;
            currentEpisodeId = episode.id;

            String serverUrl = getIntent().getStringExtra("serverUrl");
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");
            // Username and password are URI-encoded. The episode id and container extension are
            // appended as they are.
            String episodeUrl = serverUrl + "/series/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + episode.id + "." + episode.getContainerExtension();
            runOnUiThread(new VideoPlayerTask(this, 0));
            // With no player, the full startPlayback path runs through setSourceUrl. Otherwise the
            // existing player is stopped, cleared and given the new item, and it keeps its
            // listeners.
            if (player == null) {
                setSourceUrl(episodeUrl);
            } else {
                player.stop();
                player.clearMediaItems();
                String fileExt = episode.getContainerExtension().toLowerCase();
                String mimeType = "video/mp4";
                // The container extension sets the MIME hint. Any extension not listed is declared
                // as MP4.
                switch (fileExt) {
                    case "ts":
                        mimeType = "video/MP2T";
                        break;
                    case "mkv":
                        mimeType = "video/x-matroska";
                        break;
                    case "avi":
                        mimeType = "video/x-msvideo";
                        break;
                    case "m3u8":
                        mimeType = "application/x-mpegURL";
                        break;
                }
                MediaItem mediaItem = new MediaItem.Builder().setUri(episodeUrl).setMimeType(mimeType).build();
                // currentUrl follows the new episode, so decoder fallbacks and onResume use it.
                currentUrl = episodeUrl;
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(true);
            }
            String posterUrl = null;
            if (adapter != null && episodesBySeason != null) {
                // The series poster is looked up in the database on whatever thread calls
                // switchEpisode. A failed lookup leaves posterUrl null.
                List episodesInSeason = (List)episodesBySeason.get(episode.season);
                try {
                    SerieEntity series = AppDatabase.getInstance(getApplicationContext()).getSerieDao().findById(Integer.parseInt(episode.getSerieId()));
                    if (series != null) {
                        posterUrl = series.posterUrl;
                    }
                } catch (Exception ignored) {}
                if (episodesInSeason != null) {
                    adapter.updateData(episodesInSeason, episode, posterUrl);
                }
            }
            // Rend le focus à la vue qui l'avait avant le changement
            if (focusedViewId != -1) {
                // The previously focused view id is restored 500 ms later, after the list refresh
                // may have moved focus.
                handler.postDelayed(new FocusRestoreTask(this, focusedViewId, 1), 500L);
            }
            executor.execute(new FallbackUiTask(this, episode.id, 8));
            handler.post(new VideoPlayerTask(this, 1));
            runOnUiThread(new EpisodeRunnable(this, newEpisode, 1));
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.toast_erreur_lors_du_changement_depisode), Toast.LENGTH_SHORT).show();
            autoplayTriggered = false;
            autoplayStartTime = 0L;
        }
    }

    /**
     * Manual "next". It shows a message when hasNextEpisode2 is false; otherwise it stops the
     * player and calls switchEpisode with progress reset to 0. findNextEpisode can return null
     * even when hasNextEpisode2 is true, namely when the next season key has an empty list; that
     * case shows an error and clears autoplayTriggered.
     */
    public final void playNextEpisode() {
        if (!hasNextEpisode2()) {
            i_2.s(this, R.string.toast_pas_depisode_suivant_disponible, this, 0);
            return;
        }
        EpisodeEntity nextEpisode = findNextEpisode();
        if (nextEpisode != null) {
            Log.d("VideoPlayerActivity", "playNextEpisode: Épisode suivant trouvé - ".concat(nextEpisode.getTitle()));
            nextEpisode.episodeProgress = 0L;
            if (player != null) {
                player.stop();
            }

            switchEpisode(nextEpisode);
        } else {
            Log.e("VideoPlayerActivity", "playNextEpisode: Épisode suivant non trouvé bien que hasNextEpisode() = true");
            i_2.s(this, R.string.toast_erreur_lors_du_chargement_de_lepisode_suivant, this, 0);
            autoplayTriggered = false;
        }
    }

    /**
     * Exits on a long Back press, at most once. It cancels the pending long-press task, then
     * saveProgressAndExit saves progress, sets the result and finishes. When there is a caller or
     * the activity is not the task root, the task is moved back and finished; otherwise the whole
     * task is removed. If that throws, it falls back to moving the task back and finishing.
     */
    public final void handleLongBackPress() {
        if (backPressed) return;
        backPressed = true;
        backLongPressed = true;
        if (autoplayNextTask != null) {
            mainHandler.removeCallbacks(autoplayNextTask);
        }
        Log.i("VideoPlayerActivity", "[BackPress] Appui long détecté sans panneau visible, fermeture de l'application.");
        saveProgressAndExit();
        boolean hasParent = getCallingActivity() != null;
        boolean isRootTask = isTaskRoot();
        try {
            if (hasParent || !isRootTask) {
                moveTaskToBack(true);
                finish();
            } else {
                finishAffinity();
                finishAndRemoveTask();
            }
        } catch (IllegalStateException illegal) {
            Log.w("VideoPlayerActivity", "finishAffinity/finishAndRemoveTask a échoué pendant la fermeture par appui long (handled)", illegal);
            moveTaskToBack(true);
            finish();
        } catch (Exception ex) {
            Log.w("VideoPlayerActivity", "finishAffinity/finishAndRemoveTask a échoué pendant la fermeture par appui long (generic)", ex);
            moveTaskToBack(true);
            finish();
        }
    }

    /**
     * Cancels everything queued on handler, not just the two named tasks, and forgets those two.
     * mainHandler and uiHandler are left alone. It ends by releasing the player, so callers that
     * still need the position or duration must read them first, as saveProgressAndExit does.
     */
    public final void cancelPendingCallbacks() {
        if (dateUpdateTask != null) {
            handler.removeCallbacks(dateUpdateTask);
            dateUpdateTask = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (autoHideTask != null) {
            handler.removeCallbacks(autoHideTask);
            autoHideTask = null;
        }
        releasePlayer();
    }

    /**
     * Looks for the highest-numbered episode below the current one in the same season. Episodes
     * numbered 0 or less are never picked, because the search starts from 0. hasPreviousEpisode
     * counts any smaller season key, so this method can end without finding an episode and then
     * does nothing.
     */
    public final void playPreviousEpisode() {
        if (!hasPreviousEpisode()) {
            return;
        }
        if (episode == null || episodesBySeason == null) {
            return;
        }
        EpisodeEntity previousEpisode = null;
        int currentSeason = episode.season;
        int currentEpisodeNumber = episode.episodeNum;
        List<EpisodeEntity> currentSeasonEpisodes = (List<EpisodeEntity>)episodesBySeason.get(currentSeason);
        if (currentSeasonEpisodes != null) {
            int maxEpisodeNumber = 0;
            for (EpisodeEntity e : currentSeasonEpisodes) {
                if (e.episodeNum < currentEpisodeNumber && e.episodeNum > maxEpisodeNumber) {
                    maxEpisodeNumber = e.episodeNum;
                    previousEpisode = e;
                }
            }
        }
        // Aucun épisode précédent dans la saison : on passe à la saison précédente
        if (previousEpisode == null) {
            // Falls back to the season key just below the current one in sorted order. That
            // season's list is sorted in place with the given comparator, and its first entry is
            // taken.
            ArrayList seasons = new ArrayList(episodesBySeason.keySet());
            Collections.sort(seasons);
            int seasonIndex = seasons.indexOf(currentSeason);
            if (seasonIndex > 0) {
                int previousSeason = ((Integer)seasons.get(seasonIndex - 1)).intValue();
                List seasonEpisodes = (List)episodesBySeason.get(previousSeason);
                if (seasonEpisodes != null && !seasonEpisodes.isEmpty()) {
                    Collections.sort(seasonEpisodes, new a_2(21));
                    previousEpisode = (EpisodeEntity)seasonEpisodes.get(0);
                }
            }
        }
        if (previousEpisode != null) {
            switchEpisode(previousEpisode);
        }
    }

    /**
     * Rebuilds the player on the same stream and resumes 500 ms before the old position with the
     * old play/pause state. A position of 12,000 ms restarts at 11,500, and 300 ms restarts at 0.
     * The URL is currentVideoUrl, otherwise the intent's "videoUrl"; with neither, the method only
     * logs the reason.
     */
    public final void restartPlayer(String reason) {
        String currentUrl = currentVideoUrl;
        if (currentUrl == null && getIntent() != null) {
            currentUrl = getIntent().getStringExtra("videoUrl");
        }
        if (currentUrl != null && !currentUrl.isEmpty()) {
            long resumePosition = 0L;
            boolean wasPlaying = true;
            try {
                if (player != null) {
                    resumePosition = player.getCurrentPosition();
                    wasPlaying = player.getPlayWhenReady();
                }
            } catch (Exception ignored) {}

            releasePlayer();

            startPlayback(currentUrl);

            if (player != null) {
                if (resumePosition > 0) {
                    player.seekTo(Math.max(resumePosition - 500, 0L));
                }
                player.setPlayWhenReady(wasPlaying);
            }

            enableNextButton();
        } else {
            i_2.u("Impossible de relancer le lecteur après changement ", reason, ": URL inconnue", "VideoPlayerActivity");
        }
    }

    /**
     * Sizes the player view to the ratio from the screen width, clamped to the screen height, then
     * saves the view's resize mode for this content. On a 1920x1080 screen, ratio 2.39 gives 1920
     * by 803. Ratio 1.33 would need a height of 1443, so the height becomes 1080 and the width
     * 1436. A ratio of 0 or less fills the parent.
     */
    public final void applyAspectRatio(float aspectRatio) {
        if (playerView == null) return;

        // Obtenir les dimensions de l'écran
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        if (aspectRatio >= 1.7f && aspectRatio <= 1.8f) {
            // Format 16:9
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        } else if (aspectRatio < 1.5f) {
            // Format 4:3
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        } else {
            // Autres formats
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        }

        try {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        } catch (Exception e) {
        }

        ViewGroup.LayoutParams params = playerView.getLayoutParams();

        // Ajuster manuellement les dimensions selon le ratio d'aspect
        if (aspectRatio > 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

            // S'assurer que la hauteur calculée respecte le ratio d'aspect
            params.height = (int) (screenWidth / aspectRatio);

            // Limiter la hauteur à la hauteur de l'écran si nécessaire
            if (params.height > screenHeight) {
                params.height = screenHeight;
                params.width = (int) (screenHeight * aspectRatio);
            }

            Log.d("VideoPlayerActivity", new StringBuilder("Dimensions calculées manuellement - largeur: ").append(params.width)
                    .append(", hauteur: ").append(params.height).toString());
        } else {
            // Fallback aux dimensions standards
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            Log.w("VideoPlayerActivity", "Ratio invalide (" + aspectRatio + "), utilisation des dimensions par défaut");
        }

        playerView.setLayoutParams(params);
        playerView.requestLayout();

        // Enregistrer le ratio d'aspect préféré pour cette vidéo dans les préférences
        SharedPreferences prefs = getSharedPreferences("PlayerPreferences", MODE_PRIVATE);
        // Films are keyed by filmId when positive, episodes by currentEpisodeId; with neither,
        // nothing is saved. startPlayback restores the value from the same aspect_ratio_ key.
        String key = filmId > 0 ? String.valueOf(filmId) : currentEpisodeId;
        if (key != null) {
            prefs.edit().putInt("aspect_ratio_" + key, playerView.getResizeMode()).apply();

        }
    }

    /**
     * Refreshes the info bar text. The resolution label is computed from the player only when
     * audioSummary is empty, which startPlayback ensures for each new stream.
     */
    public final void updateVideoInfo() {
        if (infoBarText == null) return;

        if (TextUtils.isEmpty(audioSummary) && player != null) {
            audioSummary = getResolutionName(player.getVideoSize());
        }
        String info = buildVideoInfoLabel(audioSummary);
        if (TextUtils.isEmpty(info)) {
            infoBarText.setVisibility(View.GONE);
        } else {
            infoBarText.setText(info);
            infoBarText.setVisibility(View.VISIBLE);

            // S'assurer que la barre d'info est visible
            View infoBarTop = findViewById(R.id.infoBarTop);
            if (infoBarTop != null) {
                infoBarTop.setBackgroundColor(getResources().getColor(R.color.glass_bg));
                infoBarTop.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restarts the 5 s auto-hide countdown. While the advanced settings card is visible, no new
     * countdown is posted, so the controls stay up.
     */
    public final void scheduleAutoHide() {
        handler.removeCallbacks(autoHideRunnable);
        if (overlayCard == null || overlayCard.getVisibility() != View.VISIBLE) {
            handler.postDelayed(autoHideRunnable, 5000);
        }
    }

    /**
     * Detaches the current player from the cue state, the frame-rate switcher, the estimator and
     * the view, then posts ViewActionTask mode 23 on the UI thread with the old reference. The
     * player field is set to null here only in the exception branch. With no player, the method
     * returns right after clearing cueQueue.
     */
    public final void releasePlayer() {
        cueQueue.set(null);

        ExoPlayer ref = this.player;
        if (ref == null) {
            return;
        }
        resetFrameRate();
        controlsVisible = false;

        try {
            if (fpsTracker != null) {
                fpsTracker.detachFromPlayer(ref);
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
            runOnUiThread(new ViewActionTask(this, ref, 23));
        } catch (Exception ex) {
            Log.w("VideoPlayerActivity", "Erreur inattendue releasePlayer", ex);
            // Harmoniser: si la référence courante est encore la même, on la nuller pour éviter l'état incohérent
            if (this.player == ref) {
                this.player = null;
            }
        }
        controlsVisible = false;
        enableNextButton();
    }

    @Override
    public final void refresh() {
        // Posts PlayerActionTask mode 23 on the player view's message queue, so it runs on the UI
        // thread.
        if (playerView != null) playerView.post(new PlayerActionTask(this, 23));
    }

    /**
     * Undoes auto-framerate. It restores the surface's frame rate through the switcher, then sets
     * the window's preferred display mode id back to 0, which requests no particular mode. Returns
     * at once while the switcher is null.
     */
    public final void resetFrameRate() {
        if (controlsLayout == null) return;
        try {
            Surface surface = CursorUtil.toSurface(getRepository().activity.getSurfaceView());
            if (surface != null) controlsLayout.restoreSurface(surface);
            PlayerSettings repository = getRepository();
            repository.getClass();
            // Revenir au mode d'affichage par défaut
            try {
                Window window = repository.activity.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.preferredDisplayModeId = 0;
                    window.setAttributes(params);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.w("VideoPlayerActivity", "Erreur lors de la réinitialisation de l'auto-framerate", e);
        }
    }

    /**
     * Tries three sources in order: the format's declared rate, a rate parsed from its
     * initialization data, then the rate cached for the film. Returns 0 when none is valid. The
     * result is not normalized.
     */
    public final float resolveFrameRate(Format format) {
        float detected = 0f;
        if (format != null && format.frameRate != -1f) {
            detected = format.frameRate;
        }
        if (!isValidFrameRate(detected) && format != null) {
            detected = VideoFormatParser.extractFrameRate(format.sampleMimeType, format.initializationData);
        }
        if (!isValidFrameRate(detected)) {
            detected = readCachedFrameRate();
        }
        return isValidFrameRate(detected) ? detected : 0f;
    }

    /**
     * Opens the URL with MediaExtractor to read a video frame rate, which does network I/O and
     * blocks the calling thread. HLS URLs and empty input return 0 at once. The first video track
     * with a positive frame or capture rate gives the normalized result, and any failure returns
     * 0. The extractor is released in every case.
     */
    public final float probeFrameRate(String url) {
        MediaExtractor extractor = null;
        try {
            if (TextUtils.isEmpty(url) || HlsUrlDetector.isHlsUrl(url)) return 0f;
            extractor = new MediaExtractor();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", ConfigHolder.getInstance(this).getUserAgent());
            headers.put("Connection", "close");
            extractor.setDataSource(url, headers);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        float fps;
                        try {
                            // KEY_FRAME_RATE may be stored as an integer or as a float, so a float
                            // read follows a ClassCastException.
                            fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        } catch (ClassCastException cce) {
                            fps = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                        }
                        if (fps > 0) return normalizeFrameRate(fps);
                    }
                    if (format.containsKey(MediaFormat.KEY_CAPTURE_RATE)) {
                        int fps = format.getInteger(MediaFormat.KEY_CAPTURE_RATE);
                        if (fps > 0) return normalizeFrameRate(fps);
                    }
                }
            }
            return 0f;
        } catch (Exception e) {
            return 0f;
        } finally {
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Saves the chosen audio track's language, channel count and MIME type under languageKey. It
     * then stores the normalized language as the global default that selectPreferredAudioTrack
     * reads for every stream. A track without a usable language updates only the per-key entries.
     */
    public final void saveAudioTrackPreference(Format format, String languageKey) {
        if (languageKey == null || languageKey.isEmpty() || format == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("PlayerPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("audio_track_lang_" + languageKey, format.language);
        editor.putInt("audio_track_channels_" + languageKey, format.channelCount);
        if (format.sampleMimeType != null) {
            editor.putString("audio_track_mime_" + languageKey, format.sampleMimeType);
        }
        editor.apply();
        String normalized = normalizeLanguageTag(format.language);
        if (!TextUtils.isEmpty(normalized)) {
            getSharedPreferences("PlayerPreferences", MODE_PRIVATE)
                    .edit()
                    .putString("pref_audio_default_language", normalized)
                    .apply();
        }
    }

    @Override
    public final void attach() {
    }

    /**
     * Clears the screen for another overlay. It closes the info panel (hideFilmInfo for series,
     * otherwise showInfoPanel's slide-out), then the related-content panel, then the controls,
     * each only if it is shown.
     */
    @Override
    public final void detach() {
        if (controlsVisible3) {
            if (isSeries) {
                hideFilmInfo();
            } else {
                showInfoPanel();
            }
        }
        if (isOverlayShown) hideRelatedContentPanel();
        if (controlsPanelShown) hideControls();
        Log.d("VideoPlayerActivity", "Overlay premium affiché - autres panneaux masqués");
    }

    // ========== Constantes ==========
    /** Tag utilisé pour le logging. */
    private static final String TAG = "VideoPlayerActivity";

    /**
     * Set at the start of saveProgressAndExit.
     */
    public boolean isExiting = false;

    /**
     * Read as the info panel's visibility in dispatchKeyEvent, onKeyDown, onBackPressed and
     * detach.
     */
    public boolean controlsVisible3;

    /**
     * Builds an audio override for the best supported track that matches every given criterion
     * exactly. A null language or MIME type, or a channel count of 0 or less, matches anything.
     * All candidates get priority 0, so TrackCandidate.isBetterThan decides using passthrough
     * support. Returns null when nothing matches; language comparison is exact, so "fr" does not
     * match "fra".
     */
    public final TrackSelectionOverride findTrackOverride(Tracks tracks, @Nullable String languageTag, int channelCount, @Nullable String mimeType) {
        TrackCandidate bestCandidate = null;
        boolean prioritizePassthrough = this.isAudioPassthroughEnabled;

        for (Tracks.Group trackGroup : tracks.getGroups()) {
            if (trackGroup.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < trackGroup.length; i++) {
                    if (trackGroup.isTrackSupported(i)) {
                        Format format = trackGroup.getTrackFormat(i);

                        boolean languageMatches = languageTag == null || TextUtils.equals(format.language, languageTag);
                        boolean channelsMatch = channelCount <= 0 || format.channelCount == channelCount;
                        boolean mimeTypeMatches = mimeType == null || TextUtils.equals(format.sampleMimeType, mimeType);

                        if (languageMatches && channelsMatch && mimeTypeMatches) {
                            TrackCandidate currentCandidate = new TrackCandidate(trackGroup, i, format, 0, isPassthroughSupported(format));
                            if (bestCandidate == null || currentCandidate.isBetterThan(bestCandidate, prioritizePassthrough)) {
                                bestCandidate = currentCandidate;
                            }
                        }
                    }
                }
            }
        }

        if (bestCandidate == null) return null;

        return new TrackSelectionOverride(bestCandidate.group.getMediaTrackGroup(), ImmutableList.of(bestCandidate.trackIndex));
    }

    /**
     * Ends playback and returns a result to the caller. Progress is saved and the position read
     * before cancelPendingCallbacks releases the player. Series results carry the episode id,
     * position, duration, watched state (95 %) and season and episode numbers. Film results carry
     * the film id, use the isWatched threshold and queue SaveProgressRunnable when the film entity
     * is loaded. With no player or id, the result is RESULT_CANCELED.
     */
    public final void saveProgressAndExit() {
        this.isExiting = true;
        savePlaybackProgress();

        Intent resultIntent = new Intent();
        boolean shouldSendResult = false;

        // Cas 1 : C'est une série et qu'on a les bonnes infos
        if (isSeries && currentEpisodeId != null && player != null) {
            long finalPosition = player.getCurrentPosition();
            long finalDuration = player.getDuration();
            boolean finalIsWatched = (finalDuration > 0 && ((float) finalPosition / finalDuration) >= 0.95);

            resultIntent.putExtra("episodeId", currentEpisodeId);
            resultIntent.putExtra("progress", finalPosition);
            resultIntent.putExtra("duration", finalDuration);
            resultIntent.putExtra("isWatched", finalIsWatched);

            if (this.episode != null) {
                int season = this.episode.season;
                int episodeNum = this.episode.episodeNum;
                resultIntent.putExtra("lastWatchedSeason", season);
                resultIntent.putExtra("lastWatchedEpisodeNum", episodeNum);
                Log.d(TAG, "Sauvegarde et envoi des infos d'épisode - ID: " + currentEpisodeId +
                        ", Saison: " + season + ", Episode: " + episodeNum +
                        ", Position: " + finalPosition + "/" + finalDuration +
                        ", Vu: " + finalIsWatched);
            }

            setResult(RESULT_OK, resultIntent);
            shouldSendResult = true;
        }
        // Cas 2 : C'est un film et qu'on a les bonnes infos
        else if (!isSeries && filmId > 0 && player != null) {
            long finalPosition = player.getCurrentPosition();
            long finalDuration = player.getDuration();
            boolean finalIsWatched = isWatched(finalPosition, finalDuration);
            if (film != null) {
                executor.execute(new SaveProgressRunnable(this, finalPosition, finalDuration, finalIsWatched));
            }
            resultIntent.putExtra("filmId", filmId);
            resultIntent.putExtra("progress", finalPosition);
            resultIntent.putExtra("duration", finalDuration);
            resultIntent.putExtra("isWatched", finalIsWatched);
            setResult(RESULT_OK, resultIntent);
            shouldSendResult = true;
            Log.d(TAG, "Sauvegarde progression: FilmID=" + filmId + ", Progress=" + finalPosition + "/" + finalDuration);
        }

        // Cas 3 : Erreur ou pas de lecteur, on envoie un résultat annulé
        if (!shouldSendResult) {
            setResult(RESULT_CANCELED);
        }

        cancelPendingCallbacks();
        finish();
    }

    /**
     * Routes keys in priority order: a premium overlay or dialog first (passed to the system),
     * then Back, the info panel, the related-content list and the visible controls. Last come the
     * keys that open the controls or side panels. A branch that returns true without calling super
     * consumes the event, so onKeyDown never sees it.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (IptvUtils.hasPremiumOverlay()) {
            return super.dispatchKeyEvent(event);
        }

        if (IptvUtils.isPremiumDialogShowing()) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "[DispatchKey] Événement TOUCHE BAS reçu. Code: " + event.getKeyCode() +
                    ", Panneau Droit Visible: " + this.isOverlayShown +
                    ", Panneau Gauche Visible: " + this.controlsVisible3 +
                    ", Contrôles Visibles: " + this.controlsVisible);

            View currentFocusView = getCurrentFocus();
            if (currentFocusView != null) {
                String resourceName;
                try {
                    resourceName = getResources().getResourceEntryName(currentFocusView.getId());
                } catch (Exception e) {
                    resourceName = String.valueOf(currentFocusView.getId());
                }
                Log.d(TAG, "[DispatchKey] Focus actuel: " + currentFocusView.getClass().getSimpleName() + " ID: " + resourceName);
            } else {
                Log.d(TAG, "[DispatchKey] Aucun focus détecté.");
            }
        }

        int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Back is handled entirely here. The first key down arms the long-press task for
                // the system long-press timeout, and a repeated key down before release counts as
                // a long press and exits. Key up cancels the task and, unless a long press
                // happened, acts as a normal Back.
                if (event.getRepeatCount() == 0) {
                    boolean isAnyPanelVisibleOnDown = (this.overlayCard != null && this.overlayCard.getVisibility() == View.VISIBLE) |
                            (IptvUtils.hasPremiumOverlay() || IptvUtils.isPremiumDialogShowing());


                    this.backLongPressed = false;

                    if (autoplayNextTask == null) {
                        autoplayNextTask = new PlayerActionTask(this, 24);
                    }
                    mainHandler.removeCallbacks(autoplayNextTask);
                    mainHandler.postDelayed(autoplayNextTask, ViewConfiguration.getLongPressTimeout());

                    return true;

                } else {
                    handleLongBackPress();
                    this.backLongPressed = true;
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (this.backLongPressed) {
                    this.backLongPressed = false;
                    if (autoplayNextTask != null) mainHandler.removeCallbacks(autoplayNextTask);
                    return true;

                } else {
                    if (autoplayNextTask != null) mainHandler.removeCallbacks(autoplayNextTask);
                    onBackPressed();
                    return true;
                }
            }
        }

        // While the info panel is shown and focused, Down is swallowed, Centre/Enter toggles the
        // synopsis auto-scroll, Right closes the panel, and every other event goes to the panel
        // itself.
        if (this.controlsVisible3 && this.filmInfoPanel != null && this.filmInfoPanel.hasFocus()) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode2 = event.getKeyCode();
                if (keyCode2 == KeyEvent.KEYCODE_DPAD_DOWN) {
                    Log.d(TAG, "[DispatchKey] DPAD_DOWN bloqué car panneau info visible avec focus");
                    return true; // On consomme l'événement
                } else if (keyCode2 == KeyEvent.KEYCODE_DPAD_CENTER || keyCode2 == KeyEvent.KEYCODE_ENTER) {
                    if (this.synopsisScrollView != null) {
                        // The toggle acts only when the text can scroll. Resuming clears
                        // hasReachedEnd and posts the scroll runnable again; pausing removes the
                        // runnable and stops any running scroll.
                        if (this.synopsisScrollView.isPaused) { // Si le défilement auto est en pause
                            if (this.synopsisScrollView.isScrollable) { // Et qu'il est défilable
                                this.synopsisScrollView.isPaused = false;
                                this.synopsisScrollView.hasReachedEnd = false;
                                this.synopsisScrollView.handler.post(this.synopsisScrollView.scrollRunnable);
                            }
                        } else { // Si le défilement auto tourne
                            if (this.synopsisScrollView.isScrollable) { // Et qu'il est défilable
                                this.synopsisScrollView.isPaused = true;
                                this.synopsisScrollView.handler.removeCallbacks(this.synopsisScrollView.scrollRunnable);
                                if (!this.synopsisScrollView.scroller.isFinished()) {
                                    this.synopsisScrollView.scroller.abortAnimation();
                                }
                            }
                        }
                        return true; // On consomme l'événement
                    }
                } else if (keyCode2 == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (this.isSeries) {
                        hideFilmInfo();
                    } else {
                        showInfoPanel();
                    }
                    this.playerView.requestFocus();
                    return true;
                }
            }

            return this.filmInfoPanel.dispatchKeyEvent(event);
        }

        // Panneau info visible sans focus sur ses éléments enfants
        if (this.controlsVisible3 && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode2 = event.getKeyCode();
            if (keyCode2 == KeyEvent.KEYCODE_DPAD_DOWN) {
                Log.d(TAG, "[DispatchKey] DPAD_DOWN bloqué car panneau info visible sans focus");
                return true; // On consomme l'événement
            }
        }

        // With the related-content list focused, Left or Back closes it; any other key goes to the
        // list.
        if (this.isOverlayShown && this.focusedView != null && this.relatedRecyclerView != null && this.relatedRecyclerView.hasFocus()) {

            if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                hideRelatedContentPanel();
                return true;
            }
            return this.relatedRecyclerView.dispatchKeyEvent(event);
        }

        // With the controls shown, navigation keys restart the auto-hide timer and then take the
        // normal dispatch path.
        if (this.controlsVisible) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode2 = event.getKeyCode();
                if (keyCode2 == KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode2 == KeyEvent.KEYCODE_DPAD_DOWN ||
                        keyCode2 == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode2 == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode2 == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode2 == KeyEvent.KEYCODE_ENTER) {
                    scheduleAutoHide();
                }
            }
            return super.dispatchKeyEvent(event);
        }

        // With nothing shown, Enter, Centre and Down open the controls. Left opens the information
        // side panel through the premium overlay when a film or episode is loaded, and Right
        // always opens the related-content one.
        boolean isOverlayCurrentlyVisible = this.controlsVisible3 || this.isOverlayShown;
        if (!this.controlsVisible && !isOverlayCurrentlyVisible && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode2=event.getKeyCode();
            if (keyCode2 != KeyEvent.KEYCODE_ENTER) {
                if (keyCode2 != KeyEvent.KEYCODE_DPAD_DOWN) {
                    switch (keyCode2) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            showControls();
                            return true;
                    }
                } else {
                    Log.d(TAG, "[DispatchKey] DPAD_DOWN (Priorité 4) - Vérification avant affichage contrôles");
                    Log.d(TAG, "  -> isFilmInfoVisible: " + this.controlsVisible3 + ", isRelatedContentVisible: " + this.isOverlayShown);
                    Log.d(TAG, "  -> filmInfoLayout hasFocus: " + (this.filmInfoPanel != null && this.filmInfoPanel.hasFocus()));
                    Log.d(TAG, "  -> relatedRecyclerView hasFocus: " + (this.relatedRecyclerView != null && this.relatedRecyclerView.hasFocus()));

                    // Given the enclosing condition, this reduces to checking that neither panel
                    // holds focus. Down is consumed either way.
                    if (!this.controlsVisible3 && !this.isOverlayShown && (this.filmInfoPanel == null || !this.filmInfoPanel.hasFocus()) && (this.relatedRecyclerView == null || !this.relatedRecyclerView.hasFocus())) {
                        Log.d(TAG, "[DispatchKey] DPAD_DOWN - Affichage des contrôles autorisé");
                        showControls();
                        return true;
                    }
                    Log.w(TAG, "[DispatchKey] DPAD_DOWN - Affichage des contrôles BLOQUÉ car un panneau est actif");
                    return true;
                }
            } else {
                showControls();
                return true;

            }

            if (keyCode2 == KeyEvent.KEYCODE_DPAD_LEFT) {
                Log.d(TAG, "[DispatchKey] DPAD_LEFT (Priorité 4) détecté. isSeries=" + this.isSeries + ", film=" + (this.film != null) + ", episode=" + (this.episode != null));
                if (!this.isSeries && this.film != null) {
                    IptvUtils.showIntegratedPremiumOverlay(this, getString(R.string.premium_side_panel_information), new DispatchHolder(this, 14));
                    return true;
                } else if (this.isSeries && this.episode != null) {
                    IptvUtils.showIntegratedPremiumOverlay(this, getString(R.string.premium_side_panel_information), new TypedDelegate(this, 16));
                    return true;
                }
            }
            if (keyCode2 == KeyEvent.KEYCODE_DPAD_RIGHT) {
                Log.d(TAG, "[DispatchKey] DPAD_RIGHT (Priorité 4) détecté. isSeries=" + this.isSeries + ", film=" + (this.film != null) + ", episode=" + (this.episode != null) + ", relatedPanel=" + (this.focusedView != null) + ", isRelatedVisible=" + this.isOverlayShown);
                Log.d(TAG, "[RelatedContent] showRelatedContentPanel appelé. Panel null? " + (this.focusedView == null) + ", isVisible: " + this.isOverlayShown);
                IptvUtils.showIntegratedPremiumOverlay(this, getString(R.string.premium_side_panel_related_content), new ConfigHolder(this, 15));
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sauvegarde la progression actuelle de la lecture.
     */
    public final void savePlaybackProgress() {
        if (player == null) {
            return;
        }

        try {
            long currentProgress = player.getCurrentPosition();
            long totalDuration = player.getDuration();

            boolean isWatched = isSeries ?
                    (totalDuration > 0 && (float) currentProgress / totalDuration >= 0.95f) :
                    isWatched(currentProgress, totalDuration);


            Log.d(TAG, String.format("savePlaybackProgressWithBroadcast - Tentative sauvegarde: isSeries=%b, EpID=%s, FilmID=%d, UserID=%d, PlaylistID=%d",
                    isSeries, currentEpisodeId, filmId, userId, playlistId));
            Log.d(TAG, String.format("savePlaybackProgressWithBroadcast - Valeurs: Pos=%d, Dur=%d, Watched=%b",
                    currentProgress, totalDuration, isWatched));

            // Sans utilisateur ni playlist valides, rien n'est sauvegardé
            if (userId == -1 || playlistId == -1) {
                return;
            }


            if (isSeries) {
                if (currentEpisodeId != null) {
                    String episodeTitle = (episode != null) ? episode.getTitle() : null;
                    int seasonNumber = (episode != null) ? episode.season : -1;
                    int episodeNumber = (episode != null) ? episode.episodeNum : -1;

                    Log.d(TAG, "savePlaybackProgressWithBroadcast - Sauvegarde pour ÉPISODE: " + currentEpisodeId);

                    executor.execute(new SaveProgressTask(
                            this,
                            currentEpisodeId,
                            currentProgress,
                            totalDuration,
                            isWatched,
                            episodeTitle,
                            seasonNumber,
                            episodeNumber,
                            1
                    ));
                    return;
                }
            } else if (filmId > 0) {
                Log.d(TAG, "savePlaybackProgressWithBroadcast - Sauvegarde pour FILM: " + filmId);

                executor.execute(new PlaybackTask(
                        this,
                        filmId,
                        currentProgress,
                        totalDuration,
                        isWatched));
                return;
            }

            Log.w(TAG, "savePlaybackProgressWithBroadcast: Conditions non remplies pour sauvegarde (isSeries=" + isSeries + ", EpID=" + currentEpisodeId + ", FilmID=" + filmId + ")");

        } catch (Exception e) {

            Log.e(TAG, "savePlaybackProgressWithBroadcast: Erreur générale", e);
        }
    }

    /**
     * Returns the episode with the smallest number above the current one in the same season;
     * failing that, the lowest-numbered episode of the next season key in sorted order. Example:
     * in season 1 with episodes 1 to 3, being at episode 3 gives season 2's lowest episode. Only
     * the immediately following season is checked, and its list is sorted in place. Returns null
     * at the end of the series or when data is missing.
     */
    @Nullable
    public final EpisodeEntity findNextEpisode() {
        if (this.episode == null || this.episodesBySeason == null) return null;

        int currentSeason = this.episode.season;
        int currentEpisodeNum = this.episode.episodeNum;

        List<EpisodeEntity> currentSeasonEpisodes = this.episodesBySeason.get(currentSeason);
        if (currentSeasonEpisodes != null) {
            EpisodeEntity nextEpisodeInSeason = null;
            int minEpisodeNum = Integer.MAX_VALUE;

            for (EpisodeEntity ep : currentSeasonEpisodes) {
                if (ep.episodeNum > currentEpisodeNum && ep.episodeNum < minEpisodeNum) {
                    minEpisodeNum = ep.episodeNum;
                    nextEpisodeInSeason = ep;
                }
            }
            if (nextEpisodeInSeason != null) {
                return nextEpisodeInSeason;
            }
        }

        // Si non trouvé, passer à la saison suivante
        List<Integer> sortedSeasons = new ArrayList<>(this.episodesBySeason.keySet());
        java.util.Collections.sort(sortedSeasons);
        int currentSeasonIndex = sortedSeasons.indexOf(currentSeason);
        if (currentSeasonIndex != -1 && currentSeasonIndex + 1 < sortedSeasons.size()) {
            int nextSeasonNum = sortedSeasons.get(currentSeasonIndex + 1);
            List<EpisodeEntity> nextSeasonEpisodes = this.episodesBySeason.get(nextSeasonNum);
            if (nextSeasonEpisodes != null && !nextSeasonEpisodes.isEmpty()) {
                // Trier pour obtenir le premier épisode de la saison
                nextSeasonEpisodes.sort(Comparator.comparingInt(ep -> ep.episodeNum));
                return nextSeasonEpisodes.get(0);
            }
        }
        return null; // Fin de la série ou prochain épisode non trouvé
    }

    /**
     * Sauvegarde la préférence d'un utilisateur pour une piste de sous-titres.
     * Gère le cas où "Désactivé" est choisi (format == null).
     */
    public final void saveSubtitlePreference(@Nullable Format format, @Nullable String scope) {
        // Ne rien faire sans identifiant de média
        if (scope == null || scope.isEmpty()) {
            return;
        }

        // restoreSubtitleSelection reads these keys with the same scope. Because the flag is
        // written as false rather than removed, a saved track choice counts as present there.
        SharedPreferences.Editor editor = getSharedPreferences("PlayerPreferences", MODE_PRIVATE).edit();

        if (format == null) {
            // CAS 1: L'utilisateur a désactivé les sous-titres.
            // On utilise une clé spéciale pour stocker cette information.
            editor.putBoolean("subtitle_track_disabled_" + scope, true);
            // On supprime les infos de la piste précédente pour ce média.
            editor.remove("subtitle_track_lang_" + scope);
            editor.remove("subtitle_track_label_" + scope);
            editor.remove("subtitle_track_mime_" + scope);

        } else {
            // CAS 2: L'utilisateur a choisi une piste de sous-titres valide.

            // On enregistre que les sous-titres ne sont PLUS désactivés.
            editor.putBoolean("subtitle_track_disabled_" + scope, false);

            // On sauvegarde les infos de la piste choisie.
            editor.putString("subtitle_track_lang_" + scope, format.language);
            editor.putString("subtitle_track_label_" + scope, format.label);
            editor.putString("subtitle_track_mime_" + scope, format.sampleMimeType);
        }

        editor.apply();
    }

    /**
     * Overrides audio with the best supported track of any language. All candidates share the same
     * priority, so TrackCandidate.isBetterThan decides, taking passthrough support into account
     * when passthrough is enabled. If no track is supported, the selection stays unchanged.
     */
    public final void selectAudioTrack(Tracks tracks) {
        TrackCandidate bestCandidate = null;
        boolean prioritizePassthrough = isAudioPassthroughEnabled;

        // Itère sur les groupes de pistes audio pour trouver la meilleure
        for (Tracks.Group trackGroup : tracks.getGroups()) {
            if (trackGroup.getType() != C.TRACK_TYPE_AUDIO) continue;

            for (int i = 0; i < trackGroup.length; i++) {
                if (trackGroup.isTrackSupported(i)) {
                    Format format = trackGroup.getTrackFormat(i);
                    // Crée un candidat avec un score de priorité maximal
                    TrackCandidate currentCandidate = new TrackCandidate(trackGroup, i, format, Integer.MAX_VALUE, isPassthroughSupported(format));
                    if (bestCandidate == null || currentCandidate.isBetterThan(bestCandidate, prioritizePassthrough)) {
                        bestCandidate = currentCandidate;
                    }
                }
            }
        }

        if (bestCandidate == null) return;

        // Construit l'override pour la nouvelle piste audio
        TrackSelectionOverride override = new TrackSelectionOverride(
                bestCandidate.group.getMediaTrackGroup(), ImmutableList.of(bestCandidate.trackIndex)
        );

        // On applique l'override sur les paramètres de sélection de piste existants du lecteur.
        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO) // Efface l'ancienne sélection audio
                        .setOverrideForType(override) // Applique la nouvelle
                        .build()
        );
    }

    /**
     * Formats bits per second as megabits: "5200000" passes 5.2 to the Mbps format string. Empty
     * or non-numeric text gives N/A.
     */
    public final String formatBitrateMbps(String bitrateStr) {
        try {
            long bitrate = Long.parseLong(bitrateStr);
            return String.format(Locale.getDefault(), getString(R.string.text_mbps_format), (double) bitrate / 1_000_000);
        } catch (NumberFormatException e) {
            return getString(R.string.text_na_uppercase);
        }
    }

    /** Mots-clés pour identifier les sous-titres forcés. */
    public static final String[] FORCED_SUBTITLE_KEYWORDS = {"forced", "forc\u00e9", "for\u00e7", "forz", "oblig", "obblig"};

    /** Indique si l'écran signale le support HDR. */
    public boolean hdrSupported;

    public boolean wakeLockHeld;

    public boolean isDialogShowing;

    public boolean isFullscreen;


    /** Retourne le libellé du nombre de canaux audio. */
    public final String formatAudioChannels(String channels) {
        // Maps channel counts to labels: 1 mono, 2 stereo, 6 gives 5.1 and 8 gives 7.1. Any other
        // count shows the number followed by the channels label, so "3" gives "3" plus that label.
        // Empty or non-numeric text gives N/A.
        try {
            int parseInt = Integer.parseInt(channels);
            if (parseInt != 1) {
                if (parseInt != 2) {
                    if (parseInt != 6) {
                        if (parseInt != 8) {
                            return channels + " " + getString(R.string.text_canaux);
                        }
                        return getString(R.string.text_7_1);
                    }
                    return getString(R.string.text_5_1);
                }
                return getString(R.string.validation_stereo);
            }
            return getString(R.string.text_mono);
        } catch (NumberFormatException e) {
            return getString(R.string.text_na_uppercase);
        }
    }

    /** Réattache le listener du player et relance la surveillance de lecture (séries uniquement). */
    public final void restartPlaybackWatchdog() {
        if (this.player != null && isSeries) {
            autoStart = ((SharedPreferences) ObjectHolder.getInstance(this).primary).getBoolean("autoplay_enabled", true);
            Player player = this.player;
            AutoplayListener listener = playerListener;
            // Removing the listener before adding it keeps a single registration, however often
            // this runs.
            player.removeListener(listener);
            this.player.addListener(listener);
            PlaybackWatchdog watchdog = autoHideTask;
            Handler handler = this.handler;
            // Any pending watchdog is cancelled before a new one is posted at once. autoHideTask
            // is the same field that triggerAutoplayFallback clears.
            if (watchdog != null) {
                handler.removeCallbacks(watchdog);
            }
            handler.post(autoHideTask = new PlaybackWatchdog(this));
            updateAutoplayIcon();
        }
    }

    /**
     * Overlays attach to the activity's content root.
     */
    @Override
    public final ViewGroup getContainer() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    /** Formate une fréquence d'échantillonnage (Hz) en kHz. */
    public final String formatSampleRate(String sampleRate) {
        // "48000" passes 48.0 and "44100" passes 44.1 to the kHz format; bad input gives N/A.
        try {
            Object[] args = new Object[1];
            int parseInt = Integer.parseInt(sampleRate);
            Locale locale = Locale.getDefault();
            String format = getString(R.string.text_khz_format);
            args[0] = parseInt / 1000.0;
            return String.format(locale, format, args);
        } catch (NumberFormatException e) {
            return getString(R.string.text_na_uppercase);
        }
    }

    /** Formate une durée en millisecondes (heures, minutes, secondes). */
    public final String formatDuration(long ms) {
        // 5,400,000 ms gives "1h 30" plus the minutes label, 45,000 ms gives "45s", and 3,600,000
        // ms gives "1h 0" plus the label. Seconds are dropped once there is an hour, and 0 ms
        // gives an empty string.
        long totalSeconds = ms / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        StringBuilder sb = new StringBuilder();
        if (hours > 0L) {
            sb.append(hours);
            sb.append("h ");
        }
        if (minutes > 0L || hours > 0L) {
            sb.append(minutes);
            sb.append(getString(R.string.text_min));
        }
        if (seconds > 0L && hours == 0L) {
            sb.append(seconds);
            sb.append("s");
        }
        return sb.toString().trim();
    }

    /** Affiche l'indicateur de chargement. */
    public final void showLoading() {
        View view = loadingView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            loadingView.startDotsAnimation();
        }
    }

    /** Retourne l'heure et la date courantes formatées. */
    public final String currentDateTime() {
        // The user's time pattern followed by " - dd/MM/yyyy". onCreate first sets it and posts
        // VideoPlayerTask2 mode 0 to run after 60 s.
        String pattern = IptvUtils.getTimeFormatPattern(this);
        return new SimpleDateFormat(pattern.concat(" - dd/MM/yyyy"), Locale.getDefault()).format(new Date());
    }

    /** Affiche les contrôles avec un fondu, ou relance le masquage s'ils sont déjà visibles. */
    public final void showControls() {
        if (controlsVisible) {
            scheduleAutoHide();
            return;
        }
        controlsVisible = true;
        View controls = playerView.findViewById(R.id.controls_container);
        if (controls != null) {
            controls.setVisibility(View.VISIBLE);
            controls.animate().alpha(1.0F).setDuration(300L).start();
        }
        View infoBarTop = findViewById(R.id.infoBarTop);
        if (infoBarTop != null) {
            infoBarTop.setVisibility(View.VISIBLE);
            infoBarTop.animate().alpha(1.0F).setDuration(300L).start();
        }
        View filmName = bottomBarView;
        if (filmName != null) {
            filmName.setVisibility(View.VISIBLE);
            bottomBarView.animate().alpha(1.0F).setDuration(300L).start();
        }
        View dateTime = this.bottomInfoView;
        if (dateTime != null) {
            dateTime.setVisibility(View.VISIBLE);
            this.bottomInfoView.animate().alpha(1.0F).setDuration(300L).start();
        }
        // Episode navigation appears only for series, and its buttons are refreshed every time the
        // controls are shown.
        View episodeNavigation = playerView.findViewById(R.id.episodeNavigationContainer);
        if (episodeNavigation != null && isSeries) {
            episodeNavigation.setVisibility(View.VISIBLE);
            episodeNavigation.animate().alpha(1.0F).setDuration(300L).start();
            setupEpisodeNavigation();
        }
        // ViewActionTask mode 22 runs 350 ms later, just after the 300 ms fades have ended.
        handler.postDelayed(new ViewActionTask(this, controls, 22), 350L);
        scheduleAutoHide();
    }

    /** Retourne la locale de la configuration courante, ou celle par défaut. */
    public final Locale getCurrentLocale() {
        try {
            LocaleList locales = getResources().getConfiguration().getLocales();
            if (locales != null && !locales.isEmpty()) {
                return locales.get(0);
            }
        } catch (Exception e) {}
        return Locale.getDefault();
    }

    /** Lit la fréquence d'images mise en cache pour le film courant (0 si absente ou invalide). */
    public final float readCachedFrameRate() {
        if (filmId <= 0) {
            return 0.0F;
        }
        try {
            String rate = getSharedPreferences("video_cache_" + filmId, 0).getString("r_frame_rate", "");
            float frameRate;
            if (!TextUtils.isEmpty(rate)) {
                try {
                    String trimmed = rate.trim();
                    // Format "numérateur/dénominateur" ou valeur décimale
                    if (trimmed.contains("/")) {
                        // A ratio is divided, so "24000/1001" gives about 23.976. A zero
                        // denominator retries the whole string as a float; for "30/0" that throws,
                        // and the result is 0.
                        String[] parts = trimmed.split("/");
                        if (parts.length == 2) {
                            float numerator = Float.parseFloat(parts[0]);
                            float denominator = Float.parseFloat(parts[1]);
                            if (denominator != 0.0F) {
                                frameRate = numerator / denominator;
                            } else {
                                frameRate = Float.parseFloat(trimmed);
                            }
                        } else {
                            frameRate = Float.parseFloat(trimmed);
                        }
                    } else {
                        frameRate = Float.parseFloat(trimmed);
                    }
                } catch (Exception e) {
                    frameRate = 0.0F;
                }
            } else {
                frameRate = 0.0F;
            }
            if (isValidFrameRate(frameRate)) {
                return frameRate;
            }
        } catch (Exception e) {}
        return 0.0F;
    }

    /**
     * Closes only the topmost layer, in this order: premium overlay, premium dialog, info panel,
     * related panel, controls. With none shown, it saves progress and exits.
     */
    @Override
    public final void onBackPressed() {
        Log.d(TAG,
                "[BackPress] onBackPressed appel\u00e9. \u00c9tats : isRelatedVisible=" + isOverlayShown + ", isInfoVisible=" + controlsVisible3
                + ", isControlsVisible=" + controlsVisible);
        if (IptvUtils.hasPremiumOverlay()) {
            Log.d(TAG, "[BackPress] Overlay premium affich\u00e9, fermeture de l'overlay");
            IptvUtils.removePremiumOverlay();
            return;
        }
        if (IptvUtils.isPremiumDialogShowing()) {
            Log.d(TAG, "[BackPress] Dialogue premium affich\u00e9, fermeture du dialogue");
            IptvUtils.dismissPremiumDialog();
            return;
        }
        if (controlsVisible3) {
            if (isSeries) {
                hideFilmInfo();
            } else {
                hideFilmInfo();
            }
            return;
        }
        if (isOverlayShown) {
            Log.d(TAG, "[BackPress] Panneau droit visible, tentative de fermeture.");
            hideRelatedContentPanel();
            return;
        }
        if (controlsVisible) {
            hideControls();
            return;
        }
        saveProgressAndExit();
    }

    // ========== Cycle de vie ==========
    /**
     * Initialise l'activité, configure le plein écran, les vues et les écouteurs.
     *
     * @param savedInstanceState État sauvegardé.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Sets up the full-screen window and wake lock, reads the device's HDR and audio
        // capabilities, binds views and listeners, then starts a series episode or a film from the
        // intent. The session ids are checked last, after playback has started, so a missing
        // session still finishes the activity.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        // Initialiser le WakeLock pour empêcher la mise en veille
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // The wake lock is not reference counted, so one release in onPause or onDestroy
                // frees it whatever the number of acquires.
                wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "VideoPlayer:KeepScreenOn"
                );
                wakeLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Impossible d'initialiser le WakeLock", e);
        }
        setContentView(R.layout.activity_video_player);
        // Display mode switching is set up before playback starts, so the frame-rate strategy read
        // in startPlayback reflects any reset to off.
        applyDisplayModeSwitch();

        // Déterminer si l'appareil signale le support HDR (heuristique basée sur display HDR capabilities).
        boolean hdrSupported = false;
        try {
            Display d = getWindowManager().getDefaultDisplay();
            if (d != null) {
                Display.HdrCapabilities caps = d.getHdrCapabilities();
                // Any reported HDR type counts as support. Without it, applyTrackSelection treats
                // an HDR request as automatic.
                hdrSupported = caps != null && caps.getSupportedHdrTypes() != null && caps.getSupportedHdrTypes().length > 0;
            }
        } catch (Throwable ignored) {
        }
        this.hdrSupported = hdrSupported;
        // currentIndex 0 selects automatic video track choice in applyTrackSelection.
        currentIndex = 0;
        try {
            audioCapabilities = AudioCapabilities.getCapabilities(this);
        } catch (Exception e) {
            Log.w(TAG, "Impossible de r\u00e9cup\u00e9rer les capacit\u00e9s audio", e);
            audioCapabilities = null;
        }
        // Passer explicitement AudioCapabilities au moteur Exo si passthrough activé.
        isAudioPassthroughEnabled = ((SharedPreferences) ObjectHolder.getInstance(this).primary).getBoolean("audio_passthrough_enabled", false);
        // With passthrough on, the device capabilities are widened with the common compressed
        // encodings before any sink is built.
        if (isAudioPassthroughEnabled) {
            audioCapabilities = buildAudioCapabilities(audioCapabilities);
        }
        isAudioReady = true;
        hasAudioFallback = false;
        enableNextButton();
        playerView = findViewById(R.id.player_view);
        if (playerView != null) {
            subtitleView = playerView.getSubtitleView();
            applySubtitleStyle();
        }
        bottomBarView = findViewById(R.id.tvFilmName);
        bottomInfoView = findViewById(R.id.tvDateTime);
        infoBarText = findViewById(R.id.tvQualityIndicator);
        loadingView = findViewById(R.id.loading_progress_bar);
        overlayCard = findViewById(R.id.advanced_settings_panel);
        statusText = findViewById(R.id.tvVideoInfo);
        audioDetailsView = findViewById(R.id.tvAudioInfo);
        videoCodecView = findViewById(R.id.tvVideoCodec);
        videoResolutionView = findViewById(R.id.tvVideoResolution);
        videoBitrateView = findViewById(R.id.tvVideoBitrate);
        audioCodecView = findViewById(R.id.tvAudioCodec);
        audioChannelsView = findViewById(R.id.tvAudioChannels);
        audioSampleRateView = findViewById(R.id.tvAudioSampleRate);
        audioBitrateView = findViewById(R.id.tvAudioBitrate);

        // Référencer les boutons de contrôle (Exo)
        View exoCtrl = playerView.findViewById(androidx.media3.ui.R.id.exo_controller);
        // The control buttons live inside the Media3 controller layout, so they are looked up
        // there.
        if (exoCtrl != null) {
            aspectRatioButton = exoCtrl.findViewById(R.id.btnAspectRatio);
            audioButton = exoCtrl.findViewById(R.id.btnAudio);
            bottomPanel = exoCtrl.findViewById(R.id.btnSpeed);
            audioSettingsButton = exoCtrl.findViewById(R.id.btnAudioSettings);
            LinearLayout infoVideoButton = exoCtrl.findViewById(R.id.infoVideoLayout);
            LinearLayout infoAudioButton = exoCtrl.findViewById(R.id.infoAudioLayout);

            // Cacher le bouton de vitesse
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
        enableNextButton();
        View exoProgress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (exoProgress instanceof DefaultTimeBar) {
            timeBar = (DefaultTimeBar) exoProgress;
            // Left and right on the time bar seek by 10 s.
            timeBar.setKeyTimeIncrement(10_000L);
            timeBar.setOnKeyListener(new KeyListener(this, 0));
        } else {
            timeBar = null;
        }

        // Focus order: Down from the time bar goes to the aspect-ratio button, and Up comes back.
        if (exoProgress != null) exoProgress.setNextFocusDownId(R.id.btnAspectRatio);
        if (aspectRatioButton != null) aspectRatioButton.setNextFocusUpId(androidx.media3.ui.R.id.exo_progress);

        LinearLayout rewindButtonContainer = this.findViewById(R.id.restart_button_container);
        if (rewindButtonContainer != null) {
            rewindButtonContainer.setOnClickListener(new ActionClickListener(this, 0));
            rewindButtonContainer.setOnFocusChangeListener(new FocusChangeListener(this, 0));
        }

        autoplayButtonContainer = findViewById(R.id.autoplay_button_container);
        autoplayIcon = findViewById(R.id.imgAutoplayIcon);

        if (autoplayButtonContainer != null && autoplayIcon != null) {
            // Lire la préférence depuis le stockage
            autoStart = ((SharedPreferences) ObjectHolder.getInstance(this).primary).getBoolean("autoplay_enabled", true);

            updateAutoplayIcon();

            autoplayButtonContainer.setOnClickListener(new ActionClickListener(this, 1));
            autoplayButtonContainer.setOnFocusChangeListener(new FocusChangeListener(this, 1));
        }

        // Gestion du Panneau Latéral
        focusedView = findViewById(R.id.relatedContentPanel);
        relatedRecyclerView = findViewById(R.id.relatedRecyclerView);
        hdrBadge = findViewById(R.id.relatedPanelTitle);

        if (relatedRecyclerView != null) {
            relatedRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            RelatedContentAdapter adapter = new RelatedContentAdapter();
            adapter.items = new ArrayList<>();
            adapter.selectedIndex = -1;
            adapter.posterUrl = null;
            adapter.activity = this;
            adapter.playerActivity = this;
            episodeAdapter = adapter;
            relatedRecyclerView.setAdapter(adapter);
            relatedRecyclerView.setOnKeyListener(new KeyListener(this, 1));
        }
        playerView.setOnKeyListener(new KeyListener(this, 2));

        View controlsOverlay = playerView.findViewById(R.id.controls_container);
        if (controlsOverlay != null) {
            controlsOverlay.setOnClickListener(new ActionClickListener(this, 5));
        }

        // Boutons de navigation entre épisodes
        View btnNext = playerView.findViewById(R.id.btnNextEpisode);
        if (btnNext != null) {
            btnNext.setOnClickListener(new ActionClickListener(this, 6));
            btnNext.setOnFocusChangeListener(new FocusChangeListener(this, 6));
        }
        View btnPrev = playerView.findViewById(R.id.btnPreviousEpisode);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(new ActionClickListener(this, 7));
            btnPrev.setOnFocusChangeListener(new FocusChangeListener(this, 7));
        }

        View aspectRatioView = playerView.findViewById(R.id.btnAspectRatio);
        if (aspectRatioView != null) {
            aspectRatioView.setOnClickListener(new ActionClickListener(this, 8));
            aspectRatioView.setOnFocusChangeListener(new FocusChangeListener(this, 8));
        }

        View audioView = playerView.findViewById(R.id.btnAudio);
        if (audioView != null) {
            audioView.setOnClickListener(new ActionClickListener(this, 9));
            audioView.setOnFocusChangeListener(new FocusChangeListener(this, 9));
        }

        View subtitlesView = playerView.findViewById(R.id.btnSubtitles);
        if (subtitlesView != null) {
            subtitlesView.setOnClickListener(new ActionClickListener(this, 2));
            subtitlesView.setOnFocusChangeListener(new FocusChangeListener(this, 2));
        }

        View backwardView = playerView.findViewById(R.id.restart_button_container);
        if (backwardView != null) {
            backwardView.setOnFocusChangeListener(new FocusChangeListener(this, 3));
        }

        View autoplayView = playerView.findViewById(R.id.autoplay_button_container);
        if (autoplayView != null) {
            autoplayView.setOnFocusChangeListener(new FocusChangeListener(this, 4));
        }

        if (bottomPanel != null) bottomPanel.setOnClickListener(new ActionClickListener(this, 3));
        if (audioSettingsButton != null) {
            audioSettingsButton.setOnClickListener(new ActionClickListener(this, 4));
            audioSettingsButton.setOnFocusChangeListener(new FocusChangeListener(this, 5));
        }

        // Affichage de la date, rafraîchi toutes les minutes
        if (bottomInfoView != null) {
            bottomInfoView.setText(currentDateTime());
            // The clock text is set now and refreshed first by VideoPlayerTask2 mode 0 after 60 s.
            handler.postDelayed(new VideoPlayerTask2(this, 0), 60_000L);
        }

        // Initialisation de Room, before the playback work below reads it
        database = AppDatabase.getInstance(getApplicationContext());

        // Initialisation du player
        String episodeId = getIntent().getStringExtra("episodeId");
        int filmIdExtra = getIntent().getIntExtra("filmId", -1);

        // An episode id takes precedence over a film id. With neither, the activity shows an error
        // and finishes.
        if (episodeId != null) {
            // C'est une série
            startEpisodeFromIntent();
        } else if (filmIdExtra != -1) {
            this.filmId = filmIdExtra;
            // C'est un film
            startPlayback(filmIdExtra);
        } else {
            Toast.makeText(this, getString(R.string.toast_erreur_contenu_invalide), Toast.LENGTH_SHORT).show();
            finish();
        }
        handler.postDelayed(new VideoPlayerTask(this, 2), 500L);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

        fadeInAnimation.setAnimationListener(new VisibilityAnimationListener(this, 0));
        fadeOutAnimation.setAnimationListener(new VisibilityAnimationListener(this, 2));

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        slideInAnimation.setAnimationListener(new VisibilityAnimationListener(this, 3));
        slideOutAnimation.setAnimationListener(new VisibilityAnimationListener(this, 4));

        // Panneau d'information
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        // The info panel is inflated into the content root and hidden. It is bound here only if
        // the film or episode is already loaded.
        filmInfoPanel = LayoutInflater.from(this).inflate(R.layout.film_info_panel, rootView, false);
        rootView.addView(filmInfoPanel);

        synopsisScrollView = filmInfoPanel.findViewById(R.id.synopsisScrollView);

        filmInfoPanel.setVisibility(View.GONE);

        // Remplir les données du film si déjà chargées
        if (film != null) {
            bindFilmInfo2();
        } else if (isSeries && episode != null) {
            bindFilmInfo();
        }

        // Panneau latéral
        if (focusedView != null) {
            focusedView.setVisibility(View.GONE);
            isOverlayShown = false;
        }

        Intent intent = getIntent();
        // Récupération des informations de session
        userId = intent.getLongExtra("userId", -1L);
        playlistId = intent.getLongExtra("playlistId", -1L);
        intent.getStringExtra("serverUrl");
        intent.getStringExtra("username");
        intent.getStringExtra("password");

        // -1 means the session extra is missing.
        if (userId == -1L || playlistId == -1L) {
            Toast.makeText(this, getString(R.string.toast_erreur_de_session_utilisateur), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Log.d(TAG, "onCreate: Session IDs - User: " + userId + ", Playlist: " + playlistId);
    }

    public VideoPlayerTask2 historyTask;

    public int selectedIndex;

    public boolean lastAutoResolutionState;

    public float currentSpeed;

    public long lastInteractionTime;

    /**
     * Releases the wake lock. For a film with a player, it saves the last position with a
     * timestamp, the resize mode and the selected audio language, then prunes old positions. It
     * ends by clearing callbacks, releasing the player and shutting down the executor; tasks
     * already queued still run.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Nettoyage du WakeLock
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
                Log.d("VideoPlayerActivity", "WakeLock libéré définitivement en onDestroy");
            } catch (Exception e) {
                Log.w("VideoPlayerActivity", "Erreur lors de la libération finale du WakeLock", e);
            }
        }

        if (player != null && filmId != -1) {
            SharedPreferences prefs = getSharedPreferences("PlayerPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String positionKey = "position_" + filmId;
            String timestampKey = "timestamp_" + filmId;
            long currentPosition = Math.max(0, player.getCurrentPosition());
            long currentTimestamp = System.currentTimeMillis();
            editor.putLong(positionKey, currentPosition).putLong(timestampKey, currentTimestamp);
            editor.putLong("playback_position_" + filmId, currentPosition);
            // Saved under the same aspect_ratio_ key that startPlayback restores.
            editor.putInt("aspect_ratio_" + filmId, playerView.getResizeMode());
            if (trackSelector != null) {
                for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                    // Only the first selected audio group is examined, and its first selected
                    // track that has a language is saved.
                    if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                        for (int i = 0; i < group.length; i++) {
                            if (group.isTrackSelected(i)) {
                                Format format = group.getTrackFormat(i);
                                if (format != null && format.language != null) {
                                    editor.putString("audio_track_" + filmId, format.language);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            Map<String, ?> allEntries = prefs.getAll();
            List<PlaybackPosition> positionEntries = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("position_")) {
                    String vodId = key.substring("position_".length());
                    String tsKey = "timestamp_" + vodId;
                    long pos = prefs.getLong(key, 0);
                    long ts = prefs.getLong(tsKey, 0);
                    // Les positions de plus de 150 jours sont supprimées
                    if (now - ts > 12960000000L) {
                        editor.remove(key).remove(tsKey);
                    } else {
                        PlaybackPosition p = new PlaybackPosition();
                        p.contentId = vodId;
                        p.timestamp = ts;
                        positionEntries.add(p);
                    }
                }
            }
            // At most 100 positions are kept. After sorting with the given comparator, entries
            // from index 100 onward are removed along with their timestamps.
            if (positionEntries.size() > 100) {
                Collections.sort(positionEntries, new androidx.media3.datasource.cache.a_2(23));
                for (int i = 100; i < positionEntries.size(); i++) {
                    PlaybackPosition p = positionEntries.get(i);
                    editor.remove("position_" + p.contentId).remove("timestamp_" + p.contentId);
                }
            }
            editor.apply();
        }
        handler.removeCallbacksAndMessages(null);
        cancelPendingCallbacks();

        if (executor != null) executor.shutdown();
    }

    /**
     * Runs for the keys dispatchKeyEvent passes on. With a player and hidden controls, Left opens
     * the information side panel and Right closes the info panel. Down, Centre and Enter then open
     * hidden controls. With controls visible, Down from the time bar moves to the aspect-ratio
     * button, and Up from the aspect-ratio or audio button returns to the time bar.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Si un overlay ou un dialogue premium est affiché, déléguer au système Android
        if (IptvUtils.hasPremiumOverlay()) {
            Log.d("VideoPlayerActivity", "onKeyDown: Overlay premium affiché, délégation au système (keyCode: " + keyCode + ")");
            return super.onKeyDown(keyCode, event);
        }
        if (IptvUtils.isPremiumDialogShowing()) {
            Log.d("VideoPlayerActivity", "onKeyDown: Dialogue premium affiché, délégation au système (keyCode: " + keyCode + ")");
            return super.onKeyDown(keyCode, event);
        }

        // Gestion des panneaux d'information
        if (player != null && !controlsVisible) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (isSeries) {
                    IptvUtils.showIntegratedPremiumOverlay(this, 
                        getString(R.string.premium_side_panel_information), 
                        new TypedDelegate(this, 16));
                } else {
                    IptvUtils.showIntegratedPremiumOverlay(this, 
                        getString(R.string.premium_side_panel_information), 
                        new DispatchHolder(this, 14));
                }
                return true; // Consommé, ne rien fermer
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (controlsVisible3) {
                    showInfoPanel();
                    return true;
                } else if (isSeries && filmInfoPanel.getVisibility() == View.VISIBLE) {
                    hideFilmInfo();
                    return true;
                }
            }
        }


        // Pour les touches directionnelles, s'assurer que le cycle autoHide se reset
        if (controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || 
                               keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            scheduleAutoHide();
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!controlsVisible) {
                    showControls();
                    return true;
                }
                // Si les contrôles sont visibles, naviguer vers le bas ou les boutons
                if (overlayCard != null && overlayCard.getVisibility() != View.VISIBLE) {
                    // Vérifier si la timeBar est focusée
                    View potentialTimeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
                    if (potentialTimeBar != null && potentialTimeBar.hasFocus()) {
                        // Aller au bouton aspectRatioButton
                        aspectRatioButton.requestFocus();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!controlsVisible) {
                    break;
                }
                // Si les contrôles sont visibles, naviguer vers le haut
                View potentialTimeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
                if (potentialTimeBar != null && !potentialTimeBar.hasFocus()) {
                    // Si focus est sur autre chose, aller à la timeBar
                    if (aspectRatioButton.hasFocus() || audioButton.hasFocus()) {
                        potentialTimeBar.requestFocus();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (!controlsVisible) {
                    showControls();
                    return true;
                }
                // Si les contrôles sont déjà visibles, gérer pause/play
                break;
        }

        // Réinitialiser le timer de masquage automatique après chaque interaction avec les touches 
        // seulement si les contrôles sont visibles ET que la vidéo n'est pas en pause.
        if (controlsVisible && player != null && player.isPlaying()) {
            scheduleAutoHide();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves progress, then a watch-history entry once at least 60 s has been played. It then
     * releases the wake lock, stores the resume position in the intent and releases the player.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Log.d("VideoPlayerActivity", "onPause appelé - Sauvegarde de la progression et de l'historique");

        // Sauvegarde de la progression directement dans onPause
        savePlaybackProgress();

        // Sauvegarde de l'historique directement dans onPause
        if (player != null && database != null) { // Vérifier que le player et la DB existent
            try {
                long currentPosition = player.getCurrentPosition();
                long duration = player.getDuration();
                Log.d("VideoPlayerActivity", "[HISTOIRE onPause] Pos: " + currentPosition + ", Dur: " + duration + ", MinWatch: 60000");

                // Under one minute, no history entry is written. Series use the series id as
                // content id, films the film id.
                if (currentPosition >= 60000L) {
                    boolean isFinished;
                    // Pour les séries, l'épisode est considéré terminé à partir de 95 % de la durée
                    if (isSeries) {
                        isFinished = duration > 0 && (float) currentPosition / duration >= 0.95F;
                    } else {
                        isFinished = isWatched(currentPosition, duration);
                    }
                    String finalContentType = null;
                    String finalContentId = null;

                    if (isSeries && episode != null) {
                        finalContentType = "SERIE";
                        finalContentId = episode.getSerieId();
                    } else if (!isSeries && film != null) {
                        finalContentType = "MOVIE";
                        finalContentId = String.valueOf(film.id);
                    }

                    Log.d("VideoPlayerActivity", "[HISTOIRE onPause] Infos pour save: Type=" + finalContentType + ", ID=" + finalContentId + ", UserID=" + userId + ", PlaylistID=" + playlistId + ", Fini=" + isFinished);

                    if (finalContentType != null && finalContentId != null && userId != -1 && playlistId != -1) {
                        WatchHistoryEntity historyEntry = new WatchHistoryEntity();
                        historyEntry.setUserId(userId);
                        historyEntry.setPlaylistId(playlistId);
                        historyEntry.setContentType(finalContentType);
                        historyEntry.setContentId(finalContentId);
                        historyEntry.setWatchedAt(new Date());
                        historyEntry.setDurationWatched(currentPosition);
                        historyEntry.setTotalDuration(duration);
                        historyEntry.setFinished(isFinished);

                        executor.execute(new HistorySaveTask(this, historyEntry, finalContentType, finalContentId, 1));
                    } else {
                        Log.w("VideoPlayerActivity", "[HISTOIRE onPause] Impossible d'enregistrer l'historique: informations manquantes (contentType, contentId, userId, playlistId).");
                    }
                } else {
                    Log.d("VideoPlayerActivity", "[HISTOIRE onPause] Temps de visionnage insuffisant pour l'historique (< 60000ms)");
                }
            } catch (Exception e) {
                Log.e("VideoPlayerActivity", "[HISTOIRE onPause] Erreur générale lors de la récupération des données pour l'historique", e);
            }
        }

        // Libération du WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                Log.d("VideoPlayerActivity", "WakeLock libéré en onPause");
            } catch (Exception e) {
                Log.w("VideoPlayerActivity", "Erreur lors de la libération du WakeLock", e);
            }
        }

        // The player is released last because the progress and history steps above still read its
        // position and duration. onResume rebuilds it at this position (startPlayback's resume extras).
        if (player != null) {
            getIntent().putExtra("start_position", player.getCurrentPosition()).putExtra("should_resume", true);
            resumePending = true;
        }
        releasePlayer();
    }

    /**
     * Acquires the wake lock without a timeout. It then resumes the existing player, or rebuilds
     * it on currentUrl when onPause left resumePending set.
     */
    @Override
    public final void onResume() {

        super.onResume();
        
        // Acquérir le WakeLock pour maintenir l'écran allumé pendant la lecture
        if (wakeLock != null && !wakeLock.isHeld()) {
            try {
                wakeLock.acquire();
                Log.d("VideoPlayerActivity", "WakeLock acquis pour maintenir l'écran allumé");
            } catch (Exception e) {
                Log.w("VideoPlayerActivity", "Erreur lors de l'acquisition du WakeLock", e);
            }
        }

        // After releasePlayer() in onPause the player is null: it is rebuilt on the same stream and
        // goes back to where onPause left it.
        if (player != null) {
            player.setPlayWhenReady(true);

        } else if (resumePending && currentUrl != null) {
            resumePending = false;
            startPlayback(currentUrl);
        }



    }

    /**
     * Pauses the player and then releases it through cancelPendingCallbacks, which also drops
     * every pending handler task. This happens only when a player exists, and errors are ignored.
     */
    @Override
    public final void onStop() {
        super.onStop();
        
        try {
            // Arrêter la lecture quand l'activité n'est plus visible
            if (player != null) {
                player.setPlayWhenReady(false);
                
                // Annuler les runnables en attente
                cancelPendingCallbacks();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the PlayerSettings helper on the first call, with a PositionCallback and the saved
     * auto-resolution flag. Later calls return the same instance.
     */
    public final PlayerSettings getRepository() {
        if (playbackHelper == null) {
            playbackHelper = new PlayerSettings(new PositionCallback(this, 4));
            playbackHelper.autoResolutionEnabled = ObjectHolder.getInstance(this).isAutoResolutionEnabled();
        }
        return playbackHelper;
    }

    /**
     * Re-enables the audio settings button at full opacity. It is called during setup and after
     * each player release.
     */
    public final void enableNextButton() {
        if (audioSettingsButton != null) {
            audioSettingsButton.setEnabled(true);
            audioSettingsButton.setAlpha(1.0f);
        }
    }

    /**
     * Advances to the next episode when autoplay is on and one exists. It sets autoplayTriggered
     * and its start time, runs PlayerActionTask mode 1 on the UI thread, queues FallbackUiTask
     * mode 0 for the finished episode and stops and clears the player. The next episode then
     * starts with progress 0 through EpisodeRunnable after 1 s. If it cannot be found or anything
     * throws, the flags are cleared and a message is shown.
     */
    public final void handleEpisodeEnded() {
        // Vérifier si l'autoplay est activé et s'il y a un épisode suivant
        boolean autoplayEnabled = ((SharedPreferences) ObjectHolder.getInstance(this).primary)
            .getBoolean("autoplay_enabled", true);
        boolean hasNextEpisode = hasNextEpisode2();
        Log.d("VideoPlayerActivity", "handleEpisodeEnded vérifie: autoplay=" + autoplayEnabled + ", hasNext=" + hasNextEpisode);


        if (!autoplayEnabled || !hasNextEpisode) {
            return;
        }

        autoplayTriggered = true;
        autoplayStartTime = System.currentTimeMillis();

        Log.d("VideoPlayerActivity", "Gestion de la fin d'épisode - AUTOPLAY DÉCLENCHÉ");

        runOnUiThread(new PlayerActionTask(this, 1));

        try {
            EpisodeEntity currentEpisode = episode;
            if (currentEpisode != null) {
                long duration = player.getDuration();
                executor.execute(new FallbackUiTask(this, currentEpisode.id, 0));
            }

            // Trouver l'épisode suivant et le lancer automatiquement
            EpisodeEntity nextEpisode = findNextEpisode();
            if (nextEpisode != null) {
                // Forcer la reprise à 0 pour l'épisode suivant
                nextEpisode.episodeProgress = 0;

                // S'assurer que le player est prêt pour la transition
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }

                // Lancer l'épisode suivant après un court délai
                handler.postDelayed(new EpisodeRunnable(this, nextEpisode, 0), 1000);

            } else {
                Log.e("VideoPlayerActivity", "Autoplay: épisode suivant introuvable malgré hasNextEpisode() = true");
                // Réinitialiser le flag si on n'a pas pu passer à l'épisode suivant
                autoplayTriggered = false;
                autoplayStartTime = 0;
                Toast.makeText(this, getString(R.string.toast_erreur_impossible_de_trouver_lepisode_suivant), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Réinitialiser le flag en cas d'erreur
            autoplayTriggered = false;
            autoplayStartTime = 0;
            i_2.s(this, R.string.toast_erreur_lors_du_passage_a_lepisode_suivant, this, 0);
        }
    }

    /**
     * Shows the on or off icon according to autoStart, at half opacity when off.
     */
    public final void updateAutoplayIcon() {
        if (autoplayIcon != null) {
            autoplayIcon.setImageResource(autoStart ? R.drawable.ic_autoplay_on : R.drawable.ic_autoplay_off);
            autoplayIcon.setAlpha(autoStart ? 1.0f : 0.5f);
        }
    }

    /**
     * True when the current season has a higher-numbered episode, or when any later season key has
     * a non-empty list. At the last episode of season 1, with season 2 empty and season 3 filled,
     * it is true.
     */
    public final boolean hasNextEpisode2() {
        if (episode == null || episodesBySeason == null || episodesBySeason.isEmpty()) return false;
        int currentSeasonNumber = episode.season;
        int currentEpisodeNumber = episode.episodeNum;

        List<EpisodeEntity> currentSeasonEpisodes = (List<EpisodeEntity>) episodesBySeason.get(currentSeasonNumber);
        if (currentSeasonEpisodes != null && !currentSeasonEpisodes.isEmpty()) {
            for (EpisodeEntity ep : currentSeasonEpisodes) {
                if (ep.episodeNum > currentEpisodeNumber) return true;
            }
        }

        ArrayList<Integer> seasons = new ArrayList<>((Set<Integer>) episodesBySeason.keySet());
        Collections.sort(seasons);
        for (int s : seasons) {
            if (s > currentSeasonNumber) {
                List<EpisodeEntity> nextSeasonEpisodes = (List<EpisodeEntity>) episodesBySeason.get(s);
                if (nextSeasonEpisodes != null && !nextSeasonEpisodes.isEmpty()) return true;
            }
        }

        return false;
    }

    /**
     * Fills the info panel for the current episode: the title from episode_title_format with
     * season and number, the duration and the release date. Series-level details (rating, genres,
     * director, cast, synopsis, poster) are loaded by separate executor tasks using the parent
     * series id.
     */
    public final void bindFilmInfo() {
        if (filmInfoPanel == null || !(episode != null)) return;

        ImageView poster = filmInfoPanel.findViewById(R.id.filmPoster);
        TextView title = filmInfoPanel.findViewById(R.id.filmTitle);
        RatingBar ratingBar = filmInfoPanel.findViewById(R.id.filmRatingBar);
        TextView ratingValue = filmInfoPanel.findViewById(R.id.filmRatingValue);
        LinearLayout ratingContainer = filmInfoPanel.findViewById(R.id.ratingContainer);
        TextView duration = filmInfoPanel.findViewById(R.id.filmDuration);
        TextView releaseDate = filmInfoPanel.findViewById(R.id.filmReleaseDate);
        TextView genres = filmInfoPanel.findViewById(R.id.filmGenres);
        TextView director = filmInfoPanel.findViewById(R.id.filmDirector);
        TextView cast = filmInfoPanel.findViewById(R.id.filmCast);
        TextView synopsis = filmInfoPanel.findViewById(R.id.filmSynopsis);

        EpisodeEntity currentEp = episode;

        String episodeTitle = currentEp.getTitle();

        String episodeInfo = String.format(Locale.getDefault(), getString(R.string.episode_title_format),
                currentEp.season, currentEp.episodeNum, episodeTitle);
        title.setText(episodeInfo);
        title.setSelected(true);
        // A positive episodeDuration is used directly as milliseconds. Otherwise durationSecs is
        // converted to ms.
        if (currentEp.episodeDuration > 0) {
            // durée en millisecondes
            duration.setText(formatDuration((long) currentEp.episodeDuration));
            duration.setVisibility(View.VISIBLE);
        } else if (currentEp.durationSecs > 0) {
            duration.setText(formatDuration(currentEp.durationSecs * 1000L)); // durée en ms
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }
        String episodeReleaseDate = currentEp.getReleaseDate();
        // An empty episode date falls back to ViewActionTask mode 18 on the executor.
        if (!episodeReleaseDate.isEmpty()) {
            formatAndSetDate(releaseDate, episodeReleaseDate);
        } else {
            // FALLBACK: Charger depuis la série parent si l'épisode n'a pas de date
            executor.execute(new ViewActionTask(this, releaseDate, 18));
        }

        String parentSeriesId = currentEp.getSerieId();

        // Charger les autres infos (note, genres, réalisateur, acteurs, synopsis, poster) en arrière-plan
        executor.execute(new app.update.DispatchRunnable(this, parentSeriesId, ratingBar, ratingValue, ratingContainer, 3));
        executor.execute(new SeriesTitleLoader(this, parentSeriesId, genres, 0));
        executor.execute(new SeriesTitleLoader(this, parentSeriesId, director, 1));
        executor.execute(new SeriesTitleLoader(this, parentSeriesId, cast, 2));
        executor.execute(new androidx.media3.exoplayer.audio.i_2(21, this, parentSeriesId, episodeTitle, synopsis));
        executor.execute(new PosterLoadTask(this, parentSeriesId, poster, 0));
    }

    /**
     * True when the current season has a lower-numbered episode, or when any smaller season key
     * exists, whether or not its list holds episodes.
     */
    public final boolean hasPreviousEpisode() {
        if (episode == null || episodesBySeason == null) return false;
        int currentSeasonNumber = episode.season;
        int currentEpisodeNumber = episode.episodeNum;

        // Vérifier d'abord dans la saison courante
        List<EpisodeEntity> currentSeasonEpisodes = (List<EpisodeEntity>) episodesBySeason.get(currentSeasonNumber);
        if (currentSeasonEpisodes != null) {
            for (EpisodeEntity ep : currentSeasonEpisodes) {
                if (ep.episodeNum < currentEpisodeNumber) {
                    return true;
                }
            }
        }

        // Vérifier dans les saisons précédentes
        for (int s : (Set<Integer>) episodesBySeason.keySet()) {
            if (s < currentSeasonNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the previous and next buttons only for series. A button is disabled at 0.5 opacity
     * when there is nothing in its direction, and click listeners are attached again on every
     * call.
     */
    public final void setupEpisodeNavigation() {
        View controllerView = playerView.findViewById(androidx.media3.ui.R.id.exo_controller);
        if (controllerView == null) return;
        View episodeNavContainer = controllerView.findViewById(R.id.episodeNavigationContainer);
        View btnPreviousEpisode = controllerView.findViewById(R.id.btnPreviousEpisode);
        View btnNextEpisode = controllerView.findViewById(R.id.btnNextEpisode);
        if (!isSeries) {
            if (episodeNavContainer != null) episodeNavContainer.setVisibility(View.GONE);
            return;
        }
        if (episodeNavContainer != null) episodeNavContainer.setVisibility(View.VISIBLE);
        if (btnPreviousEpisode != null) {
            boolean hasPrevious = hasPreviousEpisode();
            btnPreviousEpisode.setEnabled(hasPrevious);
            btnPreviousEpisode.setAlpha(hasPrevious ? 1.0f : 0.5f);
            btnPreviousEpisode.setOnClickListener(new ActionClickListener(this, 10));
        }
        if (btnNextEpisode != null) {
            boolean hasNext = hasNextEpisode2();
            btnNextEpisode.setEnabled(hasNext);
            btnNextEpisode.setAlpha(hasNext ? 1.0f : 0.5f);
            btnNextEpisode.setOnClickListener(new ActionClickListener(this, 11));
        }
    }

    /**
     * Plays the slide-out on the visible info panel and stops the synopsis scroll. The listener
     * set here replaces the mode 2 listener from onCreate, and it stays for later runs of
     * fadeOutAnimation, including those started by showInfoPanel.
     */
    public final void hideFilmInfo() {
        if (filmInfoPanel == null || filmInfoPanel.getVisibility() != View.VISIBLE) return;
        filmInfoPanel.startAnimation(fadeOutAnimation);
        if (synopsisScrollView != null) {
            synopsisScrollView.stopAutoScroll();
        }
        fadeOutAnimation.setAnimationListener(new VisibilityAnimationListener(this, 1));
    }


    /** Synchronise les données de FilmEntity avec l'UI du panneau. */
    public final void bindFilmInfo2() {
        if (filmInfoPanel == null || film == null) return;

        ImageView poster = filmInfoPanel.findViewById(R.id.filmPoster);
        TextView title = filmInfoPanel.findViewById(R.id.filmTitle);
        RatingBar ratingBar = filmInfoPanel.findViewById(R.id.filmRatingBar);
        TextView ratingValue = filmInfoPanel.findViewById(R.id.filmRatingValue);
        LinearLayout ratingContainer = filmInfoPanel.findViewById(R.id.ratingContainer);
        TextView duration = filmInfoPanel.findViewById(R.id.filmDuration);
        TextView releaseDate = filmInfoPanel.findViewById(R.id.filmReleaseDate);
        TextView genres = filmInfoPanel.findViewById(R.id.filmGenres);
        TextView director = filmInfoPanel.findViewById(R.id.filmDirector);
        TextView cast = filmInfoPanel.findViewById(R.id.filmCast);
        TextView synopsis = filmInfoPanel.findViewById(R.id.filmSynopsis);

        title.setText(film.nom);
        title.setSelected(true);// to enable marquee effect

        // Gestion de la note
        String ratingString = film.note;
        if (ratingString != null && !ratingString.isEmpty()) {
            try {
                float rating = Float.parseFloat(ratingString);
                // A 10-point rating is halved for the five-star bar: "8.4" fills 4.2 stars and
                // shows "8.4/10". Unparseable text hides the rating row.
                ratingBar.setRating(rating / 2);
                ratingValue.setText(String.format(Locale.getDefault(), "%.1f/10", rating));
                ratingContainer.setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                ratingContainer.setVisibility(View.GONE);
            }
        } else {
            ratingContainer.setVisibility(View.GONE);
        }

        String durationString = film.duree;
        if (durationString != null && !durationString.isEmpty()) {
            duration.setText(durationString);
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }

        String releaseYear = film.dateSortie;
        if (releaseYear != null && !releaseYear.isEmpty()) {
            formatAndSetDate(releaseDate, releaseYear);
        } else {
            releaseDate.setVisibility(View.GONE);
        }

        // 7) Genres
        String genresStr = film.genres;
        if (genresStr != null && !genresStr.isEmpty()) {
            genres.setText(genresStr);
            genres.setVisibility(View.VISIBLE);
        } else {
            genres.setVisibility(View.GONE);
        }

        // 8) Réalisateur
        String directorStr = film.realisateur;
        if (directorStr != null && !directorStr.isEmpty()) {
            director.setText(directorStr);
            director.setVisibility(View.VISIBLE);
        } else {
            director.setVisibility(View.GONE);
        }

        // 9) Acteurs (séparés par virgule, afficher que 3 premiers)
        String castStr = film.acteurs;
        if (castStr != null && !castStr.isEmpty()) {
            String[] actors = castStr.split(",");
            StringBuilder displayCast = new StringBuilder();
            for (int i = 0; i < Math.min(3, actors.length); i++) {
                if (i > 0) displayCast.append(", ");
                displayCast.append(actors[i].trim());
            }
            cast.setText(displayCast.toString());
            cast.setVisibility(View.VISIBLE);
        } else {
            cast.setVisibility(View.GONE);
        }

        // 10) Synopsis
        String synopsisText = film.description;
        if (synopsisText != null && !synopsisText.isEmpty()) {
            synopsis.setText(synopsisText);
        } else {
            synopsis.setVisibility(View.GONE);
        }

        // 11) Poster
        String posterUrl = film.logoUrl;
        if (posterUrl != null && !posterUrl.isEmpty()) {
            // Utiliser une transition douce (fondu de 300 ms)
            com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions crossFade = new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions();
            crossFade.crossFade(300);
            // Glide loads the poster with a 300 ms cross-fade, caches the decoded resource on
            // disk, and shows the placeholder while loading and on error.
            com.bumptech.glide.Glide
                    .with(this)
                    .load(posterUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.placeholder_movie)
                    .error(R.drawable.placeholder_movie)
                    .transition(crossFade)
                    .into(poster);
        }
    }

    /**
     * Plays the slide-out animation on the info panel while it is flagged visible, and resets the
     * synopsis scroller.
     */
    public final void showInfoPanel() {
        if (filmInfoPanel != null && controlsVisible3) {
            filmInfoPanel.startAnimation(fadeOutAnimation);
            if (synopsisScrollView != null) {
                synopsisScrollView.reset();
            }
        }
    }

    /**
     * Applique la fréquence d'images lue depuis le format (ou le cache)
     * si elle est valide et différente de celle déjà appliquée.
     */
    public final void applyFrameRateFromFormat(Format format) {
        float fps = resolveFrameRate(format);
        if (!isValidFrameRate(fps)) {
            return;
        }
        Log.d("VideoPlayerActivity", "[FPS] Détecté via format/cache: " + fps);
        // The raw rate goes to the estimator. The snapped rate decides whether anything changed,
        // so 23.97 and 23.98 both snap to 23.976 and the second is ignored.
        if (fpsTracker != null) {
            fpsTracker.submitRate(fps);
        }
        float snapped = normalizeFrameRate(fps);
        if (Float.compare(currentFrameRate, snapped) == 0) {
            return;
        }
        currentFrameRate = snapped;
        updateVideoInfo();
        applyAutoFrameRate("format", snapped);
    }

    /**
     * Masque tous les boutons/overlays visibles.
     */
    public final void hideControls() {
        // Each view fades out over 300 ms and is set GONE only when its fade ends. showControls
        // sets alpha back to 1, so showing the controls again before then still works.
        if (!controlsVisible) return;
        controlsVisible = false;
        // 1. Cacher le conteneur des contrôles
        View overlay = playerView.findViewById(R.id.controls_container);
        if (overlay != null) {
            overlay.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> overlay.setVisibility(View.GONE))
                    .start();
        }
        // 2. Cacher les overlays directs
        View infoTop = findViewById(R.id.infoBarTop);
        if (infoTop != null) {
            infoTop.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> infoTop.setVisibility(View.GONE))
                    .start();
        }
        if (bottomBarView != null) {
            bottomBarView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> bottomBarView.setVisibility(View.GONE))
                    .start();
        }
        if (bottomInfoView != null) {
            bottomInfoView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> bottomInfoView.setVisibility(View.GONE))
                    .start();
        }
        // 3. Cacher l'overlay de nav épisodes si présent
        View navOv = playerView.findViewById(R.id.episodeNavigationContainer);
        if (navOv != null) {
            navOv.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> navOv.setVisibility(View.GONE))
                    .start();
        }
        // 4. Annuler les callbacks d'auto-hide programmés
        handler.removeCallbacks(autoHideRunnable);

    }

    /**
     * Cache le panneau des contenus reliés avec une animation de sortie.
     */
    public final void hideRelatedContentPanel() {
        i_2.w(new StringBuilder("[HidePanel] hideRelatedContentPanel appelé. isVisible était: "), isOverlayShown,
                "VideoPlayerActivity");
        // The flag is cleared before the slide-out starts, so key handling treats the panel as
        // closed at once. Focus returns to the player view.
        if (focusedView != null && isOverlayShown) {
            isOverlayShown = false;
            focusedView.startAnimation(slideOutAnimation);
            // Rendre le focus au lecteur
            playerView.requestFocus();
        } else {
            Log.w("VideoPlayerActivity", "[HidePanel] Impossible de cacher: panel null="
                + (focusedView == null) + ", visible=" + isOverlayShown);
        }
    }

    /**
     * Shows technical stream details in the info views, with resid as the cache id. The live
     * formats are cached first; each value then comes from the live format when known and from the
     * cache otherwise. Example: a 1920x1080 track at 5,200,000 b/s gives the summary "1920x1080
     * 5.2M", with the default locale's decimal separator. Any exception is logged and ends the
     * update.
     */
    public final void updateStreamInfo(int resid) {

        if (player == null) return;

        try {
            Format videoFormat = player.getVideoFormat();
            Format audioFormat = player.getAudioFormat();

            cacheTechnicalInfo(resid, videoFormat, audioFormat);

            SharedPreferences prefsVideo = getSharedPreferences("video_cache_" + resid, MODE_PRIVATE);
            SharedPreferences prefsAudio = getSharedPreferences("audio_cache_" + resid, MODE_PRIVATE);

            //  Extraction vidéo
            String videoCodec = videoFormat != null ?
                    (!TextUtils.isEmpty(videoFormat.codecs) ?
                            videoFormat.codecs :
                            (!TextUtils.isEmpty(videoFormat.sampleMimeType) ?
                                    videoFormat.sampleMimeType : null)) : null;

            if (TextUtils.isEmpty(videoCodec)) {
                videoCodec = prefsVideo.getString("codec_name", "");
            }

            int videoWidth = videoFormat != null && videoFormat.width != -1 ?
                    videoFormat.width : parseIntOrDefault(prefsVideo.getString("width", ""));

            int videoHeight = videoFormat != null && videoFormat.height != -1 ?
                    videoFormat.height : parseIntOrDefault(prefsVideo.getString("height", ""));

            // Bitrate tries the peak, then the average, then the cache; -1 from the cache means
            // none is known.
            long videoBitrate = videoFormat != null && videoFormat.bitrate != -1 ?
                    videoFormat.bitrate :
                    (videoFormat != null && videoFormat.averageBitrate != -1 ?
                            videoFormat.averageBitrate :
                            parseLongOrDefault(prefsVideo.getString("BPS", "")));

            String widthStr = videoWidth > 0 ? String.valueOf(videoWidth) : prefsVideo.getString("width", "");
            String heightStr = videoHeight > 0 ? String.valueOf(videoHeight) : prefsVideo.getString("height", "");
            String videoBitrateStr = videoBitrate > 0 ? String.valueOf(videoBitrate) : prefsVideo.getString("BPS", "");

            //  Mise à jour de la mini statistique immédiate
            String simpleVideoInfo = (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) ?
                    widthStr + "x" + heightStr :
                    getString(R.string.text_na_uppercase);
            if (!TextUtils.isEmpty(videoBitrateStr)) {
                try {
                    simpleVideoInfo = simpleVideoInfo
                            + String.format(" %.1fM", Long.parseLong(videoBitrateStr) / 1e6);
                } catch (NumberFormatException e) {
                    // Débit illisible : seule la résolution est affichée
                }
            }

            if (statusText != null) {
                statusText.setText(simpleVideoInfo);
            }

            if (videoCodecView != null)
                videoCodecView.setText(TextUtils.isEmpty(videoCodec) ?
                        getString(R.string.text_na_uppercase) : videoCodec);

            if (videoResolutionView != null) {
                String resolution = (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) ?
                        widthStr + "x" + heightStr :
                        getString(R.string.text_na_uppercase);
                videoResolutionView.setText(resolution);
            }

            if (videoBitrateView != null) {
                if (videoBitrate > 0) {
                    videoBitrateView.setText(String.format(getString(R.string.text_mbps_format), videoBitrate / 1e6));
                } else if (!TextUtils.isEmpty(prefsVideo.getString("BPS", ""))) {
                    try {
                        videoBitrateView.setText(String.format(getString(R.string.text_mbps_format),
                                Long.parseLong(prefsVideo.getString("BPS", "")) / 1e6));
                    } catch (NumberFormatException e) {
                        videoBitrateView.setText(getString(R.string.text_na));
                    }
                } else {
                    videoBitrateView.setText(getString(R.string.text_na));
                }
            }

            //  Extraction audio
            String audioCodec = audioFormat != null ?
                    (!TextUtils.isEmpty(audioFormat.codecs) ?
                            audioFormat.codecs :
                            (!TextUtils.isEmpty(audioFormat.sampleMimeType) ?
                                    audioFormat.sampleMimeType : null)) : null;

            if (TextUtils.isEmpty(audioCodec)) {
                audioCodec = prefsAudio.getString("codec_name", "");
            }

            int audioChannels = audioFormat != null && audioFormat.channelCount != -1 ?
                    audioFormat.channelCount : parseIntOrDefault(prefsAudio.getString("channels", ""));

            int sampleRate = audioFormat != null && audioFormat.sampleRate != -1 ?
                    audioFormat.sampleRate : parseIntOrDefault(prefsAudio.getString("sample_rate", ""));

            long audioBitrate = audioFormat != null && audioFormat.bitrate != -1 ?
                    audioFormat.bitrate :
                    (audioFormat != null && audioFormat.averageBitrate != -1 ?
                            audioFormat.averageBitrate :
                            parseLongOrDefault(prefsAudio.getString("BPS", "")));

            // Mise à jour de la mini statistique audio
            String channelsStr = audioChannels > 0 ? String.valueOf(audioChannels) : prefsAudio.getString("channels", "");
            String sampleRateStr = sampleRate > 0 ? String.valueOf(sampleRate) : prefsAudio.getString("sample_rate", "");
            String audioBitrateStr = audioBitrate > 0 ? String.valueOf(audioBitrate) : prefsAudio.getString("BPS", "");

            // The audio summary is the channel label, followed by the sample rate in kHz when one
            // is known.
            String detailedAudioInfo = formatAudioChannels(channelsStr);
            if (!sampleRateStr.isEmpty()) {
                try {
                    detailedAudioInfo = detailedAudioInfo + String.format(getString(R.string.text_khz_format),
                            Integer.parseInt(sampleRateStr) / 1000.0);
                } catch (NumberFormatException e) {
                    // Fréquence illisible : seuls les canaux sont affichés
                }
            }

            if (audioDetailsView != null) {
                audioDetailsView.setText(detailedAudioInfo);
            }

            // Mise à jour des détails audio
            if (audioCodecView != null)
                audioCodecView.setText(TextUtils.isEmpty(audioCodec) ?
                        getString(R.string.text_na_uppercase) : audioCodec);

            if (audioChannelsView != null) {
                audioChannelsView.setText(formatAudioChannels(channelsStr));
            }

            if (audioSampleRateView != null) {
                audioSampleRateView.setText(formatSampleRate(sampleRateStr));
            }

            if (audioBitrateView != null) {
                if (!TextUtils.isEmpty(audioBitrateStr)) {
                    audioBitrateView.setText(formatBitrateMbps(audioBitrateStr));
                } else {
                    audioBitrateView.setText(getString(R.string.text_na_uppercase));
                }
            }

        } catch (Exception e) {
            Log.e("VideoPlayerActivity", "Erreur lors de la mise à jour des informations vidéo/audio", e);
        }
    }

    /**
     * Reconciles the auto-framerate setting with the device. Below API R the setting is forced off
     * and nothing else happens. Otherwise the switcher is created once with a MultiTargetCallback
     * listener. If it reports no support, a saved non-off mode is forced off and saved, and the
     * switcher's toggle follows the result.
     */
    public final void applyDisplayModeSwitch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ObjectHolder.getInstance(this).setAutoFramerateMode(0);
            return;
        }
        if (controlsLayout == null) {
            controlsLayout = new ControllerBinding(getApplicationContext());

            controlsLayout.listener = new MultiTargetCallback(this, 14);
        }

        ObjectHolder helper = ObjectHolder.getInstance(this);
        int currentMode = helper.getAutoFramerateMode();

        // Cas où le périphérique n'a pas de changements de framerate possible -> on force 'off'
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !controlsLayout.isSupported()) && currentMode != 0) {
            helper.setAutoFramerateMode(0);
            currentMode = 0;
        }

        boolean shouldEnable = currentMode != 0;
        controlsLayout.autoFrameRateEnabled = shouldEnable;
        controlsLayout.refreshToggle(shouldEnable);
    }

    /**
     * Makes the episode's Xtream stream URL (built as switchEpisode builds it) the one restartPlayer
     * reads, so a restart plays the episode that is on screen.
     */
    public final void applyEpisodeUrl(String episodeId) throws JSONException {
        // Ignored unless episodeId is the episode on screen.
        if (episode == null || !episodeId.equals(episode.id)) return;
        currentVideoUrl = getIntent().getStringExtra("serverUrl") + "/series/" + Uri.encode(getIntent().getStringExtra("username")) + "/"
                + Uri.encode(getIntent().getStringExtra("password")) + "/" + episodeId + "." + episode.getContainerExtension();
    }

    /**
     * Stores a non-empty URL in selectedLanguage, where tryDecoderFallback reads the current
     * stream address, and starts playback on it.
     */
    public final void setSourceUrl(String url) {
        if (url != null && !url.isEmpty()) {
            this.selectedLanguage = url;
        }
        startPlayback(url);
    }

    /**
     * Read from settings at each startPlayback(String).
     */
    public int savedHdrModeVod;

    public LinearLayout overlayLayout;

    /**
     * Builds a fresh player for one URL. It resets per-stream state and checks the network and the
     * URL, finishing the activity on failure. It then configures HTTP loading with redirects, the
     * track selector, the audio offset, the renderers and small buffers, and creates the player,
     * retrying with VideoRenderersFactory if the first build throws. Finally it attaches listeners
     * and view settings, declares the MIME type, seeks to the resume point and starts playing.
     */
    public final void startPlayback(String videoUrl) {
        savedHdrModeVod = ObjectHolder.getInstance(this).getHdrModeVod();

        // After a decoder fallback, the autoplay cancellation set by tryDecoderFallback is kept
        // for the retried stream.
        if(!keepPosition) isAutoplayCancelled = false;
        isBuffering = false;
        audioSummary = "";
        currentLanguage = "";
        currentFrameRate = 0;
        if (fpsTracker != null) {
            fpsTracker.reset();
        }


        lastSeekPosition = -1;
        lastUpdateTime = 0;
        retryCount = 0;
        isAutoplaying = false;

        try {
            // For series, the URL that restartPlayer uses is refreshed first. A JSONException from
            // this step lands in the first catch at the end, which shows an initialisation
            // message.
            if(currentEpisodeId != null)
                applyEpisodeUrl(currentEpisodeId);
            // Vérifier si l'URL est valide
            if (videoUrl == null || videoUrl.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_erreur_url_de_la), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The stream onResume rebuilds the player on.
            currentUrl = videoUrl;

            // Libérer le player existant
            releasePlayer();
            // The old player is released before anything new is built, and the state tracker is
            // reset with it.
            stateTracker.reset();

            // Afficher l'indicateur de chargement
            showLoading();

            // Vérifier la connexion Internet
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network finishes the activity before any player is built.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (!isConnected) {
                Toast.makeText(this, getString(R.string.toast_vrifiez_votre_connexion_internet), Toast.LENGTH_LONG).show();
                finish();
                return;
            }



            if (videoUrl.trim().isEmpty()) {
                Log.e("VideoPlayerActivity", "[URL-VALIDATION] ERREUR CRITIQUE: URL vidéo vide ou null");
                Log.e("VideoPlayerActivity", "[URL-VALIDATION] VideoUrl reçu: '" + videoUrl + "'");
                Toast.makeText(this, getString(R.string.toast_missing_video_url), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            // Valider le format de l'URL
            if (!isValidUrl(videoUrl)) {
                Log.e("VideoPlayerActivity", "[URL-VALIDATION] ERREUR: Format d'URL invalide");
                Log.e("VideoPlayerActivity", "[URL-VALIDATION] URL reçue: " + videoUrl.substring(0, Math.min(100, videoUrl.length())));
                Toast.makeText(this, getString(R.string.toast_invalid_video_url), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            Log.i("VideoPlayerActivity", "[URL-VALIDATION] URL validée avec succès");
            Log.i("VideoPlayerActivity", "[URL-VALIDATION] URL finale: " + videoUrl.substring(0, Math.min(90, videoUrl.length())) + "...");
            Log.i("VideoPlayerActivity", "[URL-VALIDATION] Longueur: " + videoUrl.length() + " caractères");

            // Configuration du DataSource pour gérer les redirections HTTP 302
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(30000)
                    .setKeepPostFor302Redirects(true)
                    .setUserAgent(ConfigHolder.getInstance(this).getUserAgent());
            
            // Propriétés de requête spécifiques pour HTTPS
            if (videoUrl.startsWith("https://")) {
                // HTTPS requests get default request properties from a RequestProperties instance.
                // For every URL, the factory allows redirects between http and https, keeps POST
                // on 302, connects within 15 s and reads within 30 s.
                RequestProperties reqProperties = new RequestProperties();
                httpDataSourceFactory.setDefaultRequestProperties(reqProperties);
                
                Log.i("VideoPlayerActivity", "[NETWORK-CONFIG] Configuration HTTPS avec fallback HTTP automatique");
                Log.i("VideoPlayerActivity", "[NETWORK-CONFIG] URL HTTPS détectée: " + videoUrl.substring(0, Math.min(50, videoUrl.length())) + "...");
                Log.d("VideoPlayerActivity", "Configuration HTTPS avec fallback HTTP automatique pour: " + 
                      videoUrl.substring(0, Math.min(50, videoUrl.length())) + "...");
            }

            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            
            Log.d("VideoPlayerActivity", "DataSource configuré avec gestion des redirections HTTP 302");


            // Unlike initializeFallbackPlayer, this selector disables tunneling and does not force
            // the highest bitrate.
            trackSelector = new DefaultTrackSelector(this);

            // Configuration des paramètres de sélection des pistes
            DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters()
                    // Autoriser les pistes dépassant les capacités du décodeur si nécessaire
                    .setExceedRendererCapabilitiesIfNecessary(true)

                    // Désactiver le tunneling
                    .setTunnelingEnabled(false)

                    // Activer l'adaptation vidéo non fluide
                    .setAllowVideoNonSeamlessAdaptiveness(true)

                    // Activer l'adaptation entre formats multiples
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)

                    // Ne pas forcer le débit le plus élevé
                    .setForceHighestSupportedBitrate(false)

                    // Ne pas limiter le débit vidéo
                    .setMaxVideoBitrate(Integer.MAX_VALUE)

                    // Ne pas limiter les canaux audio aux capacités de l'appareil
                    .setConstrainAudioChannelCountToDeviceCapabilities(false)
                    .setMaxAudioChannelCount(Integer.MAX_VALUE);
            applyMaxVideoSize(parametersBuilder);
            parametersBuilder
                    .setMaxAudioChannelCount(Integer.MAX_VALUE)
                    .setConstrainAudioChannelCountToDeviceCapabilities(false);

            configureSubtitleTracks(parametersBuilder);
            trackSelector.setParameters(parametersBuilder.build());

            // The audio offset is per content: the episode id for series, the film id otherwise.
            // lastPosition holds this offset, not a playback position.
            String id = isSeries ? currentEpisodeId : String.valueOf(filmId);
            long currentPosition = getAudioOffset(id);
            lastPosition = currentPosition;

            audioOffsetProcessor = new AudioOffsetProcessor(this);
            audioOffsetProcessor.setAudioOffset(currentPosition);

            // Configuration du RenderersFactory
            DefaultRenderersFactory renderersFactory = new AudioRenderersFactory(this, this);
            renderersFactory.setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    .setAllowedVideoJoiningTimeMs(5000);

            // Configuration du LoadControl avec des buffers réduits
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // Buffers: 8 s minimum, 12 s maximum, 1.5 s to start and 3 s after a rebuffer, with no
            // back buffer, so seeking backwards reloads data.
            DefaultLoadControl loadControl = loadControlBuilder
                    .setBufferDurationsMs(8000, 12000, 1500, 3000)
                    .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 32))
                    .setBackBuffer(0, false)  // Disable back buffer
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            
            Log.d("VideoPlayerActivity", "LoadControl configuré avec buffers réduits pour compatibilité audio");
            // Créer le player, avec un fallback en cas d'erreur

            try {
                // The frame-rate strategy follows the auto-framerate setting. Mode 1 asks Media3
                // to change the display rate only when the change is seamless; every other mode
                // leaves the strategy off.
                player = new ExoPlayer.Builder(this, renderersFactory)
                        .setTrackSelector(trackSelector)
                        .setMediaSourceFactory(mediaSourceFactory)
                        .setLoadControl(loadControl)
                        .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                        .setAudioAttributes(AudioAttributes.DEFAULT, true)
                        .setHandleAudioBecomingNoisy(true)
                        .setWakeMode(C.WAKE_MODE_NETWORK)
                        .setVideoChangeFrameRateStrategy(ObjectHolder.getInstance(VideoPlayerActivity.this).getAutoFramerateMode() == 1 ?
                                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS :
                                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                        .build();
                attachFrameRateEstimator(player);


                // Ajouter le player au manager
                cueQueue.set(player);
                passthroughAudioActive = isAudioPassthroughEnabled && isAudioReady;

                Log.d("VideoPlayerActivity", "Player créé avec succès avec configuration audio");
                
            } catch (Exception e) {
                Log.e("VideoPlayerActivity", "Échec création player avec audio, fallback sans audio: " + e.getMessage());
                
                // Fallback: créer un player sans audio
                DefaultRenderersFactory videoOnlyRenderersFactory = new VideoRenderersFactory(this, this);
                videoOnlyRenderersFactory.setEnableDecoderFallback(true)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                        .setAllowedVideoJoiningTimeMs(5000);

                try {
                    player = new ExoPlayer.Builder(this, videoOnlyRenderersFactory)
                            .setTrackSelector(trackSelector)
                            .setMediaSourceFactory(mediaSourceFactory)
                            .setLoadControl(loadControl)
                            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                            .setAudioAttributes(AudioAttributes.DEFAULT, true)
                            .setHandleAudioBecomingNoisy(true)
                            .setWakeMode(C.WAKE_MODE_NETWORK)
                            .setVideoChangeFrameRateStrategy(ObjectHolder.getInstance(VideoPlayerActivity.this).getAutoFramerateMode() == 1 ?
                                    C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS :
                                    C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                            .build();
                    attachFrameRateEstimator(player);

                    cueQueue.set(player);
                    passthroughAudioActive = isAudioPassthroughEnabled && isAudioReady;


                    Log.w("VideoPlayerActivity", "Player créé en mode vidéo seulement (fallback)");
                    Log.w("VideoPlayerActivity", "Player créé en mode fallback");
                    
                } catch (Exception e2) {
                    Log.e("VideoPlayerActivity", "Impossible de créer le player même sans audio", e2);
                    Toast.makeText(this, getString(R.string.toast_erreur_fatale_lecteur), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            player.addListener(new VideoPlayerErrorListener(this));
            // Configurer le player avec la nouvelle API
            playerView.setPlayer(player);
            playerView.setUseController(true);
            playerView.setControllerHideOnTouch(true);
            // A timeout of 0 ms stops the Media3 controller from hiding itself; the activity's own
            // auto-hide timer hides its controls.
            playerView.setControllerShowTimeoutMs(0);

            // Configurer le listener de visibilité des contrôles
            ControlVisibilityListener visibilityListener = new ControlVisibilityListener(this, 0);
            playerView.setControllerVisibilityListener(visibilityListener);

            playerView.setDefaultArtwork(null); // Supprime l'image par défaut
            // The display format chosen for this film or episode (aspect_ratio_<id>) is applied again.
            String aspectKey = isSeries ? currentEpisodeId : String.valueOf(filmId);
            playerView.setResizeMode(getSharedPreferences("PlayerPreferences", MODE_PRIVATE).getInt("aspect_ratio_" + aspectKey, playerView.getResizeMode()));
            playerView.setBackgroundColor(android.graphics.Color.BLACK); // Force l'arrière-plan en noir

            // Changer la couleur du fond de la fenêtre pour noir
            getWindow().setBackgroundDrawableResource(android.R.color.black);

            // Afficher le conteneur des contrôles s'il existe
            View controlsContainer = playerView.findViewById(R.id.controls_container);
            if (controlsContainer != null) {
                controlsContainer.setVisibility(View.VISIBLE);
            }

            // Déterminer le type MIME à partir de l'intention ou de l'URL
            String extension = getIntent().getStringExtra("extension");
            if (extension == null) {
                // Essayer d'extraire l'extension de l'URL si elle n'est pas fournie
                int lastDot = videoUrl.lastIndexOf(".");
                if (lastDot != -1) {
                    extension = videoUrl.substring(lastDot + 1).toLowerCase();
                } else {
                    extension = "mp4"; // Par défaut
                }
            }

            String mimeType = MimeTypes.VIDEO_MP4; // Par défaut
            switch (extension.toLowerCase()) {
                case "mkv":
                    mimeType = MimeTypes.VIDEO_MATROSKA;
                    break;
                case "m3u8":
                    mimeType = "application/x-mpegURL";
                    break;
                case "avi":
                    mimeType = MimeTypes.VIDEO_AVI;
                    break;
                case "ts":
                    mimeType = "video/MP2T";
                    break;
            }

            // Préparer la source média avec l'URL et le type MIME
            MediaItem mediaItem;

            String customTag = "auto-extractor";
            mediaItem = new MediaItem.Builder()
                    .setUri(videoUrl)
                    .setMimeType(mimeType)
                    .setTag(customTag)
                    .build();
            player.setMediaItem(mediaItem);
            player.prepare();
            
            // Ajouter un listener spécifique pour les changements d'état et l'autoplay
            player.addListener(new PlaybackStateListener(this));

            // Logique de reprise
            boolean shouldResume = getIntent().getBooleanExtra("should_resume", false);
            long startPosition = getIntent().getLongExtra("start_position", 0);
            long episodeDuration = getIntent().getLongExtra("episode_duration", 0);

            // Resumes only for a positive saved position with the resume flag set. At 99 % or more
            // it restarts from 0, as for 5,970,000 ms of 6,000,000. With no known duration, it
            // always resumes at the saved position.
            if (shouldResume && startPosition > 0) {
                // Vérifier si la progression est à 99% ou plus
                if (episodeDuration > 0 && (float) startPosition / episodeDuration >= 0.99) {
                    // Si progression >= 99%, lire depuis le début
                    Log.d("VideoPlayerActivity", "Progression à 99% ou plus détectée (" +
                            startPosition + "/" + episodeDuration + "), lecture depuis le début");
                    player.seekTo(0);
                } else {
                    // Progression normale, reprendre à la position sauvegardée
                    Log.d("VideoPlayerActivity", "Lecture démarrée à " + startPosition + "ms" +
                            (episodeDuration > 0 ? " (" + String.format("%.1f%%", (float) startPosition / episodeDuration * 100) + ")" : ""));
                    player.seekTo(startPosition);
                }
            }
            try {player.setVolume(1);}catch (Exception ignored){}
            player.setPlayWhenReady(true);

            player.addListener(new PlayerStateListener(this,videoUrl));
            player.addAnalyticsListener(new FirstFrameAnalyticsListener(this));
            updateStreamInfo(filmId);
            handler.post(new VideoPlayerTask(this,2));
            // The early watch-history save of this stream (past one minute) polls every 5 s.
            handler.removeCallbacks(historyTask);
            // Any earlier history poll is removed before the new one is posted, so only one runs
            // at a time.
            historyTask = new VideoPlayerTask2(this, 2);
            handler.postDelayed(historyTask, 5000L);

        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.toast_erreur_lors_de_linitialisation_du_lecteur), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.toast_erreur_inattendue_lors_de_linitialisation), Toast.LENGTH_LONG).show();
        }
    }
}
