package com.albevo.wave_iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView;

import app.ui.ActionClickListener;
import app.ui.VisibilityAnimationListener;
import app.ui.FocusChangeListener;
import app.ui.PlaybackWatchdog;
import app.ui.VideoPlayerTask;
import app.ui.AutoplayListener;
import app.ui.AudioOffsetProcessor;
import app.ui.ViewActionTask;
import app.ui.VideoPlayerTask2;
import app.ui.RelatedContentAdapter;
import app.ui.KeyListener;

import app.iptv.util.ViewHost;
import app.iptv.util.ObjectHolder;
import app.iptv.util.IptvUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Activité de lecture vidéo utilisant ExoPlayer (Media3) pour lire des films et séries.
 */
public class VideoPlayerActivity extends BaseActivity implements ViewHost {

    // ========== Constantes ==========

    /** Tag utilisé pour le logging. */
    private static final String TAG = "VideoPlayerActivity";

    /** Mots-clés pour identifier les sous-titres forcés. */
    public static final String[] FORCED_SUBTITLE_KEYWORDS = {"forced", "forc\u00e9", "for\u00e7", "forz", "oblig", "obblig"};

    // ========== Attributs de lecture ==========

    /** Instance ExoPlayer pour la lecture média. */
    public ExoPlayer player;

    /** Vue PlayerView pour l'affichage vidéo. */
    public PlayerView playerView;

    /** Vue des sous-titres. */
    public SubtitleView subtitleView;

    /** Capacités audio de l'appareil. */
    public AudioCapabilities audioCapabilities;

    /** Indique si l'audio est prêt à être lu. */
    public boolean isAudioReady;

    /** Indique si l'audio a été remplacé par une alternative. */
    public boolean hasAudioFallback;

    /** Indique si l'audio en mode passthrough est activé. */
    public boolean isAudioPassthroughEnabled;

    /** Index courant de lecture. */
    public int currentIndex;

    /** Indique si l'écran signale le support HDR. */
    public boolean hdrSupported;

    // ========== Attributs de données ==========

    public boolean isLoading;

    // ========== Composants UI ==========

    /** Indicateur de chargement (dots). */
    public PreviewDotsLoadingView loadingView;

    /** Carte overlay paramètres avancés. */
    public CardView overlayCard;

    /** Texte d'information vidéo. */
    public TextView statusText;

    /** Texte d'information audio. */
    public TextView audioDetailsView;

    /** Bouton ratio d'aspect. */
    public LinearLayout aspectRatioButton;

    /** Bouton sélection audio. */
    public LinearLayout audioButton;

    /** Bouton de vitesse de lecture. */
    public LinearLayout bottomPanel;

    /** Bouton paramètres audio. */
    public LinearLayout audioSettingsButton;

    /** Barre de temps de lecture. */
    public DefaultTimeBar timeBar;

    /** Titre du contenu. */
    public TextView bottomBarView;

    /** Date et heure courantes. */
    public TextView bottomInfoView;

    /** Titre du panneau latéral. */
    public TextView hdrBadge;

    /** Texte indicateur de qualité. */
    public TextView infoBarText;

    /** Codec vidéo affiché. */
    public TextView videoCodecView;

    /** Résolution vidéo affichée. */
    public TextView videoResolutionView;

    /** Débit vidéo affiché. */
    public TextView videoBitrateView;

    /** Codec audio affiché. */
    public TextView audioCodecView;

    /** Canaux audio affichés. */
    public TextView audioChannelsView;

    /** Fréquence d'échantillonnage audio affichée. */
    public TextView audioSampleRateView;

    /** Débit audio affiché. */
    public TextView audioBitrateView;

    // ========== Attributs de traitement ==========

    /** Tâche de mise à jour de la date. */
    public VideoPlayerTask2 dateUpdateTask;

    public AudioOffsetProcessor fullscreenHelper;

    /** Base de données Room. */
    public AppDatabase database;

    /** Handler pour les tâches planifiées. */
    public final Handler handler = new Handler();

    /** Langue sélectionnée. */
    public String selectedLanguage;

    /** PowerManager wake lock. */
    public PowerManager.WakeLock wakeLock;

    public boolean wakeLockHeld;

    public boolean isDialogShowing;

    public boolean isFullscreen;

    public final float[] speedOptions;

    // ========== Attributs de lecture ==========

    /** Identifiant du contenu. */
    public int filmId;

    /** Entité épisode courante (si série). */
    public EpisodeEntity episode;

    /** Entité film courant. */
    public FilmEntity film;

    /** Indique si c'est une série. */
    public boolean isSeries;

    /** Indique si l'autoplay est activé. */
    public boolean autoStart = true;

    // ========== Panneau d'information ==========

    /** Indique si les contrôles sont visibles. */
    public boolean controlsVisible = false;

    /** Indique si le panneau d'information est visible. */
    public boolean infoPanelVisible;

    /** Tâche de surveillance de la lecture. */
    public PlaybackWatchdog autoHideTask;

    /** Vue du panneau d'information. */
    public View filmInfoPanel;

    /** Vue de défilement du synopsis. */
    public SynopsisAutoScrollView synopsisScrollView;

    // ========== Panneau latéral ==========

    /** Indique si le panneau latéral est visible. */
    public boolean isOverlayShown;

    /** Panneau de contenu latéral. */
    public View focusedView;

    /** RecyclerView du contenu latéral. */
    public RecyclerView relatedRecyclerView;

    /** Adaptateur du contenu latéral. */
    public RelatedContentAdapter episodeAdapter;

    // ========== Autoplay & Timers ==========

    /** Bouton autoplay container. */
    public LinearLayout autoplayButtonContainer;

    /** Icône autoplay. */
    public ImageView autoplayIcon;

    /** Animation d'entrée par la gauche. */
    public Animation fadeInAnimation;

    /** Animation de sortie vers la gauche. */
    public Animation fadeOutAnimation;

    /** Animation d'entrée par la droite. */
    public Animation slideInAnimation;

    /** Animation de sortie vers la droite. */
    public Animation slideOutAnimation;

    /** Identifiant utilisateur. */
    public long userId;

    /** Identifiant playlist. */
    public long playlistId;

    /** Position de lecture sauvegardée (en ms). */
    public long lastPosition;

    // ========== Listener ==========

    /** Listener de playback pour gérer les événements de lecture ExoPlayer (Media3). */
    public final AutoplayListener playerListener;

    /** Retourne le libellé du nombre de canaux audio. */
    public final String formatAudioChannels(String channels) {
        // Maps a channel count to a layout label: 1 gives mono, 2 stereo, 6 the 5.1 label and 8
        // the 7.1 label. Any other number becomes "<n> " plus the channel-count text, for example
        // "4 canaux". Non-numeric input, including null, falls into the catch and returns the N/A
        // label.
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
                return getString(R.string.validation_stéréo);
            }
            return getString(R.string.text_mono);
        } catch (NumberFormatException e) {
            return getString(R.string.text_na_uppercase);
        }
    }

    /** Réattache le listener du player et relance la surveillance de lecture (séries uniquement). */
    public final void restartPlaybackWatchdog() {
        // Does nothing for films or before the player exists; only series use the autoplay
        // watchdog.
        if (this.player != null && isSeries) {
            // Re-reads the autoplay preference on every restart so a toggle made elsewhere takes
            // effect. It defaults to enabled when the key is absent.
            autoStart = ((SharedPreferences) ObjectHolder.getInstance(this).value).getBoolean("autoplay_enabled", true);
            Player player = this.player;
            AutoplayListener listener = playerListener;
            // Removing before adding keeps the same listener from being registered twice when this
            // method runs more than once.
            player.removeListener(listener);
            this.player.addListener(listener);
            PlaybackWatchdog watchdog = autoHideTask;
            Handler handler = this.handler;
            // Cancels any pending watchdog before posting the new one, so only one watchdog loop
            // is ever queued on the handler.
            if (watchdog != null) {
                handler.removeCallbacks(watchdog);
            }
            handler.post(autoHideTask = new PlaybackWatchdog(this));
            updateAutoplayIcon();
        }
    }

    @Override
    public final ViewGroup getContainer() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    /** Formate une fréquence d'échantillonnage (Hz) en kHz. */
    public final String formatSampleRate(String sampleRate) {
        // Divides by 1000.0 so the kHz value keeps its fraction, for example "44100" gives 44.1
        // and "48000" gives 48.0. The decimal separator follows the default locale. Non-numeric
        // input, including null, returns the N/A label.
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
        // Integer division drops sub-second remainders. For example, 3725000 ms is 3725 s, which
        // becomes 1 h, 2 min and 5 s.
        long totalSeconds = ms / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        StringBuilder sb = new StringBuilder();
        // Hours appear only when non-zero. Minutes appear whenever hours do, even when minutes are
        // 0, so 3600000 ms shows "1h 0" plus the minute label.
        if (hours > 0L) {
            sb.append(hours);
            sb.append("h ");
        }
        if (minutes > 0L || hours > 0L) {
            sb.append(minutes);
            sb.append(getString(R.string.text_min));
        }
        // Seconds are shown only when there are no hours. 3725000 ms therefore drops its 5 s,
        // while 45000 ms gives "45s". Durations under one second, zero and negatives give an empty
        // string.
        if (seconds > 0L && hours == 0L) {
            sb.append(seconds);
            sb.append("s");
        }
        // The trim removes the trailing space left by "h " when only hours were written.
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
        String pattern = IptvUtils.getTimeFormatPattern(this);
        // The time part comes from the user's time-format setting, and the date part is always
        // day/month/year.
        return new SimpleDateFormat(pattern.concat(" - dd/MM/yyyy"), Locale.getDefault()).format(new Date());
    }

    /** Affiche les contrôles avec un fondu, ou relance le masquage s'ils sont déjà visibles. */
    public final void showControls() {
        // If the controls are already visible, this only restarts the auto-hide countdown instead
        // of replaying the fade-in.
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
        View episodeNavigation = playerView.findViewById(R.id.episodeNavigationContainer);
        // Episode navigation is revealed only for series, and the prev/next buttons are refreshed
        // each time it appears.
        if (episodeNavigation != null && isSeries) {
            episodeNavigation.setVisibility(View.VISIBLE);
            episodeNavigation.animate().alpha(1.0F).setDuration(300L).start();
            updateNavigationButtons();
        }
        // The 350 ms delay places this task after the 300 ms fade-ins above have finished.
        handler.postDelayed(new ViewActionTask(this, controls, 22), 350L);
        scheduleAutoHide();
    }

    /** Retourne la locale de la configuration courante, ou celle par défaut. */
    public final Locale getCurrentLocale() {
        try {
            LocaleList locales = getResources().getConfiguration().getLocales();
            // Takes the first, highest-priority locale of the current configuration. It falls back
            // to the JVM default when the list is empty or the lookup throws.
            if (locales != null && !locales.isEmpty()) {
                return locales.get(0);
            }
        } catch (Exception e) {}
        return Locale.getDefault();
    }

    /** Lit la fréquence d'images mise en cache pour le film courant (0 si absente ou invalide). */
    public final float readCachedFrameRate() {
        // A film id of 0 or below has no cache entry, so it yields 0.
        if (filmId <= 0) {
            return 0.0F;
        }
        try {
            // Each film has its own preference file, "video_cache_<filmId>". A missing key reads
            // as an empty string and becomes 0.
            String rate = getSharedPreferences("video_cache_" + filmId, 0).getString("r_frame_rate", "");
            float frameRate;
            if (!TextUtils.isEmpty(rate)) {
                try {
                    String trimmed = rate.trim();
                    // Format "numérateur/dénominateur" ou valeur décimale
                    if (trimmed.contains("/")) {
                        // A fraction such as "24000/1001" gives about 23.976, and "25" parses
                        // directly to 25.0.
                        String[] parts = trimmed.split("/");
                        if (parts.length == 2) {
                            float numerator = Float.parseFloat(parts[0]);
                            float denominator = Float.parseFloat(parts[1]);
                            // With a zero denominator, parsing falls back to the whole string.
                            // That parse throws on the "/", so the result is 0.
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
            // Any rate rejected by isValidFrameRate is reported as 0, the same value used for
            // "absent".
            if (isValidFrameRate(frameRate)) {
                return frameRate;
            }
        } catch (Exception e) {}
        return 0.0F;
    }

    @Override
    public final void onBackPressed() {
        Log.d(TAG,
                "[BackPress] onBackPressed appel\u00e9. \u00c9tats : isRelatedVisible=" + isOverlayShown + ", isInfoVisible=" + infoPanelVisible
                + ", isControlsVisible=" + controlsVisible);
        // Back closes one layer per press, in this order: premium overlay, premium dialog, info
        // panel, related panel, controls. The player is left only when none of these is showing.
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
        // The info panel is closed with the series or the film variant, matching how it was
        // filled.
        if (infoPanelVisible) {
            if (isSeries) {
                hideEpisodeInfo();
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
        exitPlayer();
    }

    // ========== Cycle de vie ==========

    /**
     * Initialise l'activité, configure le plein écran, les vues et les écouteurs.
     *
     * @param savedInstanceState État sauvegardé.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_KEEP_SCREEN_ON keeps the screen awake while this window is visible. The wake lock
        // below is created as well.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        // Initialiser le WakeLock pour empêcher la mise en veille
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "VideoPlayer:KeepScreenOn"
                );
                // Without reference counting, one release frees the lock however many times it was
                // acquired. wakeLock stays null if the power service is missing or creation
                // throws.
                wakeLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Impossible d'initialiser le WakeLock", e);
        }
        setContentView(R.layout.activity_video_player);
        applyDisplayModeSwitch();

        // Déterminer si l'appareil signale le support HDR (heuristique basée sur display HDR capabilities).
        boolean hdrSupported = false;
        try {
            Display d = getWindowManager().getDefaultDisplay();
            if (d != null) {
                Display.HdrCapabilities caps = d.getHdrCapabilities();
                // HDR counts as supported when the display reports at least one HDR type. Any
                // failure, including on API levels without this call, leaves it false.
                hdrSupported = caps != null && caps.getSupportedHdrTypes() != null && caps.getSupportedHdrTypes().length > 0;
            }
        } catch (Throwable ignored) {
        }
        this.hdrSupported = hdrSupported;
        currentIndex = 0;
        try {
            audioCapabilities = AudioCapabilities.getCapabilities(this);
        } catch (Exception e) {
            Log.w(TAG, "Impossible de r\u00e9cup\u00e9rer les capacit\u00e9s audio", e);
            // Null means the capabilities could not be read. Passthrough setup below still
            // receives that null value.
            audioCapabilities = null;
        }
        // Passer explicitement AudioCapabilities au moteur Exo si passthrough activé.
        isAudioPassthroughEnabled = ((SharedPreferences) ObjectHolder.getInstance(this).value).getBoolean("audio_passthrough_enabled", false);
        // Passthrough is off unless the user has enabled it in preferences.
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
            // Each D-pad press on the time bar seeks 10 seconds.
            timeBar.setKeyTimeIncrement(10_000L);
            timeBar.setOnKeyListener(new KeyListener(this, 0));
        } else {
            timeBar = null;
        }

        // Links focus both ways between the progress bar and the aspect-ratio button so D-pad
        // up/down moves between them.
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
            autoStart = ((SharedPreferences) ObjectHolder.getInstance(this).value).getBoolean("autoplay_enabled", true);

            updateAutoplayIcon();

            autoplayButtonContainer.setOnClickListener(new ActionClickListener(this, 1));
            autoplayButtonContainer.setOnFocusChangeListener(new FocusChangeListener(this, 1));
        }

        // Gestion du Panneau Latéral
        focusedView = findViewById(R.id.relatedContentPanel);
        relatedRecyclerView = findViewById(R.id.relatedRecyclerView);
        hdrBadge = findViewById(R.id.relatedPanelTitle);

        // The adapter starts with an empty list and a selectedIndex of -1. Its activity fields
        // must point here before it is attached.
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
            handler.postDelayed(new VideoPlayerTask2(this, 0), 60_000L);
        }

        // Initialisation du player
        String episodeId = getIntent().getStringExtra("episodeId");
        // -1 marks "no filmId extra". An episodeId takes precedence, so an intent carrying both
        // starts the episode.
        int filmIdExtra = getIntent().getIntExtra("filmId", -1);

        if (episodeId != null) {
            // C'est une série
            startEpisodeFromIntent();
        } else if (filmIdExtra != -1) {
            this.filmId = filmIdExtra;
            // C'est un film
            startPlayback(filmIdExtra);
        } else {
            // With neither extra, the content is rejected and the activity is finished, but the
            // rest of onCreate still runs.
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
        // The panel is inflated against rootView without attaching, so it gets that parent's
        // layout params. It is then added once, explicitly, and kept hidden until opened.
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
        // These extras are read but their values are not kept.
        intent.getStringExtra("serverUrl");
        intent.getStringExtra("username");
        intent.getStringExtra("password");

        // -1 means the session extra is missing. Returning here skips the Room initialization, so
        // database stays null for this instance.
        if (userId == -1L || playlistId == -1L) {
            Toast.makeText(this, getString(R.string.toast_erreur_de_session_utilisateur), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Log.d(TAG, "onCreate: Session IDs - User: " + userId + ", Playlist: " + playlistId);

        // Initialisation de Room
        database = AppDatabase.getInstance(getApplicationContext());
    }
}
