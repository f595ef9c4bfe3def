package com.albevo.wave_iptv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import com.myapp.wave.R;
import app.ui.AudioOffsetProcessor;
import ui.AudioRenderersFactory;
import app.ui.ControlVisibilityListener;
import app.ui.FirstFrameAnalyticsListener;
import ui.PlaybackStateListener;
import ui.PlayerStateListener;
import ui.RequestProperties;
import app.ui.VideoPlayerErrorListener;
import app.ui.VideoPlayerTask;
import app.ui.VideoRenderersFactory;

import util.ChannelSelectionListener;
import util.PlayerPreferences;
import util.app_setting;

import state.ChannelSelectionState;
import state.PlayerStateTracker;

import org.json.JSONException;

import app.ui2.FrameRateEstimator;

public class VideoPlayerActivity extends BaseActivity implements ChannelSelectionListener {
    public FrameRateEstimator fpsTracker;
    public boolean isAutoplayCancelled;
    public boolean autoplayTriggered = false;


    public Animation slideOutAnimation;
    public boolean isAutoplaying;

    public long autoplayStartTime;

    public boolean controlsVisible;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public long lastSeekPosition;
    public long lastUpdateTime;

    public String currentUrl;

    public boolean backLongPressed;

    public boolean isSeries;
    public String currentEpisodeId;
    public PlayerView playerView;
    public ExoPlayer player;
    public final PlayerStateTracker stateTracker;
    public final Handler handler = new Handler();
    public boolean isBuffering = false;
    public DefaultTrackSelector trackSelector;
    public AudioOffsetProcessor audioOffsetProcessor;
    public String audioSummary;
    public String currentLanguage;
    public float currentFrameRate;
    public DefaultTimeBar timeBar;
    public int filmId;
    public int retryCount;
    public boolean isAudioReady;
    public boolean isAudioPassthroughEnabled;
    public int savedHdrModeVod;
    public LinearLayout overlayLayout;


    public final ChannelSelectionState cueQueue;
    public long lastPosition;
    public boolean keepPosition;

    /**
     * Resets per-stream state, validates the URL and network, then builds a fresh ExoPlayer and
     * starts playback. Validation failures show a toast and finish the activity. Exceptions caught
     * at the end only show a toast.
     */
    public final void startPlayback(String videoUrl) {
        savedHdrModeVod = PlayerPreferences.getInstance(this).getHdrModeVod();

        // With keepPosition set, an earlier autoplay cancellation survives this restart.
        if(!keepPosition) isAutoplayCancelled = false;
        isBuffering = false;
        audioSummary = "";
        currentLanguage = "";
        currentFrameRate = 0;
        if (fpsTracker != null) {
            fpsTracker.reset();
        }


        // -1 marks that no seek has been recorded for this stream yet.
        lastSeekPosition = -1;
        lastUpdateTime = 0;
        retryCount = 0;
        isAutoplaying = false;

        try {
            // Runs before the URL checks, so it happens even when the passed URL is then rejected.
            if(currentEpisodeId != null)
                applyEpisodeUrl(currentEpisodeId);
            // Vérifier si l'URL est valide
            if (videoUrl == null || videoUrl.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_erreur_url_de_la), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Libérer le player existant
            releasePlayer();
            stateTracker.reset();

            // Afficher l'indicateur de chargement
            showLoading();

            // Vérifier la connexion Internet
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when no network is active, so the null check must come first.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (!isConnected) {
                Toast.makeText(this, getString(R.string.toast_vrifiez_votre_connexion_internet), Toast.LENGTH_LONG).show();
                finish();
                return;
            }



            // Catches whitespace-only URLs that passed the earlier isEmpty check.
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
                // Math.min keeps substring in range for URLs shorter than the logged prefix.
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
                    .setUserAgent(app_setting.getInstance(this).getUserAgent());
            
            // Propriétés de requête spécifiques pour HTTPS
            if (videoUrl.startsWith("https://")) {
                // Only HTTPS URLs get these default request properties; HTTP requests go out
                // without them.
                RequestProperties reqProperties = new RequestProperties();
                httpDataSourceFactory.setDefaultRequestProperties(reqProperties);
                
                Log.i("VideoPlayerActivity", "[NETWORK-CONFIG] Configuration HTTPS avec fallback HTTP automatique");
                Log.i("VideoPlayerActivity", "[NETWORK-CONFIG] URL HTTPS détectée: " + videoUrl.substring(0, Math.min(50, videoUrl.length())) + "...");
                Log.d("VideoPlayerActivity", "Configuration HTTPS avec fallback HTTP automatique pour: " + 
                      videoUrl.substring(0, Math.min(50, videoUrl.length())) + "...");
            }

            // DefaultDataSource uses the HTTP factory for network URIs and handles local URIs
            // itself.
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            
            Log.d("VideoPlayerActivity", "DataSource configuré avec gestion des redirections HTTP 302");


            // A new selector is built for every playback because the previous player was released
            // above.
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
            // The audio channel limits are set again after applyMaxVideoSize, so they end up
            // unconstrained whatever that call changed on the builder.
            applyMaxVideoSize(parametersBuilder);
            parametersBuilder
                    .setMaxAudioChannelCount(Integer.MAX_VALUE)
                    .setConstrainAudioChannelCountToDeviceCapabilities(false);

            configureSubtitleTracks(parametersBuilder);
            // Parameters must be set before the player is built so the first track selection uses
            // them.
            trackSelector.setParameters(parametersBuilder.build());

            // Series use the episode id, which is null when no episode is set; films use filmId as
            // a string.
            String id = isSeries ? currentEpisodeId : String.valueOf(filmId);
            // The value read here becomes the processor's audio offset and is also kept in
            // lastPosition.
            long currentPosition = getAudioOffset(id);
            lastPosition = currentPosition;

            audioOffsetProcessor = new AudioOffsetProcessor(this);
            audioOffsetProcessor.setAudioOffset(currentPosition);

            // Configuration du RenderersFactory
            DefaultRenderersFactory renderersFactory = new AudioRenderersFactory(this, this);
            // Decoder fallback lets another decoder be tried when the first fails to initialise.
            // Extension renderers are preferred over platform ones.
            renderersFactory.setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    .setAllowedVideoJoiningTimeMs(5000);

            // Configuration du LoadControl avec des buffers réduits
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // Loading keeps between 8 s and 12 s buffered. Playback starts once 1.5 s is buffered,
            // or 3 s after a rebuffer. With no back buffer, seeking backwards fetches the data
            // again.
            DefaultLoadControl loadControl = loadControlBuilder
                    .setBufferDurationsMs(8000, 12000, 1500, 3000)
                    .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 32))
                    .setBackBuffer(0, false)  // Disable back buffer
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            
            Log.d("VideoPlayerActivity", "LoadControl configuré avec buffers réduits pour compatibilité audio");
            // Créer le player, avec un fallback en cas d'erreur

            try {
                // The fallback below repeats this configuration with only the renderers factory
                // changed, so edits must be made in both places.
                player = new ExoPlayer.Builder(this, renderersFactory)
                        .setTrackSelector(trackSelector)
                        .setMediaSourceFactory(mediaSourceFactory)
                        .setLoadControl(loadControl)
                        .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                        .setAudioAttributes(AudioAttributes.DEFAULT, true)
                        .setHandleAudioBecomingNoisy(true)
                        .setWakeMode(C.WAKE_MODE_NETWORK)
                        .setVideoChangeFrameRateStrategy(PlayerPreferences.getInstance(VideoPlayerActivity.this).getAutoFramerateMode() == 1 ?
                                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS :
                                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                        .build();
                attachFrameRateEstimator(player);


                // Ajouter le player au manager
                cueQueue.attachPlayer(player);
                // Depends on flags set outside this method, so it reflects whatever state they
                // hold when the player is built.
                controlsVisible = isAudioPassthroughEnabled && isAudioReady;

                Log.d("VideoPlayerActivity", "Player créé avec succès avec configuration audio");
                
            } catch (Exception e) {
                Log.e("VideoPlayerActivity", "Échec création player avec audio, fallback sans audio: " + e.getMessage());
                
                // Fallback: créer un player sans audio
                DefaultRenderersFactory videoOnlyRenderersFactory = new VideoRenderersFactory(this, this);
                // Used only when building with the audio renderers factory threw.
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
                            .setVideoChangeFrameRateStrategy(PlayerPreferences.getInstance(VideoPlayerActivity.this).getAutoFramerateMode() == 1 ?
                                    C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS :
                                    C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                            .build();
                    attachFrameRateEstimator(player);

                    cueQueue.attachPlayer(player);
                    controlsVisible = isAudioPassthroughEnabled && isAudioReady;


                    Log.w("VideoPlayerActivity", "Player créé en mode vidéo seulement (fallback)");
                    Log.w("VideoPlayerActivity", "Player créé en mode fallback");
                    
                } catch (Exception e2) {
                    // With both builds failing, no player exists, so the activity is closed.
                    Log.e("VideoPlayerActivity", "Impossible de créer le player même sans audio", e2);
                    Toast.makeText(this, getString(R.string.toast_erreur_fatale_lecteur), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            // Added after both build paths so the error listener is on whichever player was
            // created.
            player.addListener(new VideoPlayerErrorListener(this));
            // Configurer le player avec la nouvelle API
            playerView.setPlayer(player);
            playerView.setUseController(true);
            playerView.setControllerHideOnTouch(true);
            // A timeout of 0 stops the controller from hiding on its own; it hides only on touch.
            playerView.setControllerShowTimeoutMs(0);

            // Configurer le listener de visibilité des contrôles
            ControlVisibilityListener visibilityListener = new ControlVisibilityListener(this, 0);
            playerView.setControllerVisibilityListener(visibilityListener);

            playerView.setDefaultArtwork(null); // Supprime l'image par défaut
            playerView.setBackgroundColor(android.graphics.Color.BLACK); // Force l'arrière-plan en noir

            // Changer la couleur du fond de la fenêtre pour noir
            getWindow().setBackgroundDrawableResource(android.R.color.black);

            // Afficher le conteneur des contrôles s'il existe
            View controlsContainer = playerView.findViewById(R.id.controls_container);
            // The layout may lack this view, so it is looked up and checked for null.
            if (controlsContainer != null) {
                controlsContainer.setVisibility(View.VISIBLE);
            }

            // Déterminer le type MIME à partir de l'intention ou de l'URL
            String extension = getIntent().getStringExtra("extension");
            if (extension == null) {
                // Essayer d'extraire l'extension de l'URL si elle n'est pas fournie
                int lastDot = videoUrl.lastIndexOf(".");
                // This takes everything after the last dot of the whole URL, query string
                // included. Only an exact match in the switch below picks a non-MP4 type; any
                // other value stays MP4.
                if (lastDot != -1) {
                    extension = videoUrl.substring(lastDot + 1).toLowerCase();
                } else {
                    extension = "mp4"; // Par défaut
                }
            }

            String mimeType = MimeTypes.VIDEO_MP4; // Par défaut
            // Lowercased again because an extension from the intent reaches here unchanged.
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

            // The tag travels with the media item and can be read back by listeners.
            String customTag = "auto-extractor";
            mediaItem = new MediaItem.Builder()
                    .setUri(videoUrl)
                    .setMimeType(mimeType)
                    .setTag(customTag)
                    .build();
            // The item is set and prepared before any resume seek, so the seek applies to this
            // stream.
            player.setMediaItem(mediaItem);
            player.prepare();
            
            // Ajouter un listener spécifique pour les changements d'état et l'autoplay
            player.addListener(new PlaybackStateListener(this));

            // Logique de reprise
            boolean shouldResume = getIntent().getBooleanExtra("should_resume", false);
            long startPosition = getIntent().getLongExtra("start_position", 0);
            long episodeDuration = getIntent().getLongExtra("episode_duration", 0);

            // Without the flag or with a position of 0, no seek is made and the player uses its
            // default start.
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
            // Any failure while setting full volume is ignored so playback still starts.
            try {player.setVolume(1);}catch (Exception ignored){}
            player.setPlayWhenReady(true);

            // Listeners added here are registered after prepare, so they may miss the earliest
            // state changes.
            player.addListener(new PlayerStateListener(this,videoUrl));
            player.addAnalyticsListener(new FirstFrameAnalyticsListener(this));
            updateStreamInfo(filmId);
            // Handler() is bound to the looper of the thread that created the activity.
            handler.post(new VideoPlayerTask(this,2));

        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.toast_erreur_lors_de_linitialisation_du_lecteur), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.toast_erreur_inattendue_lors_de_linitialisation), Toast.LENGTH_LONG).show();
        }
    }

}
