package com.albevo.wave_iptv;

import helpers.KeyBuilder;
import android.content.SharedPreferences;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.cache.a_2;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.transformer.i_2;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.RecyclerView;
import com.myapp.wave.R;
import app.ui.SaveProgressTask;
import app.ui.PlaybackWatchdog;
import app.ui.VideoPlayerTask;
import app.ui.AudioOffsetProcessor;
import app.ui.ViewActionTask;
import app.ui.PlayerActionTask;
import ui.PlayerUiTask;
import app.ui.FallbackUiTask;
import app.ui.EpisodeRunnable;
import app.ui.ControllerBinding;
import ui.FocusRestoreTask;
import app.ui.RelatedContentAdapter;

import app.iptv.util.ViewHost;
import app.iptv.util.ConfigHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import media.VideoFormatParser;
import state.ChannelSelectionState;

import data.CursorUtil;

import app.ui2.FrameRateEstimator;
import app.ui2.PlayerSettings;

import player.HlsUrlDetector;

public class VideoPlayerActivity extends BaseActivity implements ViewHost {
    public static final String[] forcedSubtitleKeywords = new String[] {
            "forced", "forcé", "forç", "forz", "oblig", "obblig"
    };
    public long lastPosition;
    public final Handler handler = new Handler();
    public ControllerBinding controlsLayout;
    public PlayerView playerView;
    public SubtitleView subtitleView;
    /**
     * A single thread runs tasks one at a time in submission order, so the progress save queued in
     * switchEpisode finishes before the task queued after it for the new episode starts.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DefaultTimeBar timeBar;

    public ExoPlayer player;

    public View focusedView;

    // Variables pour le panneau d'informations
    public TextView statusText;
    public TextView titleText;
    public TextView durationText;
    public TextView messageText;
    public TextView infoBarText;
    public CardView overlayCard;
    public String audioSummary;
    public float videoSummaryRate;

    public RecyclerView relatedRecyclerView;
    public Map episodesBySeason;
    public FrameRateEstimator fpsTracker;
    public AudioOffsetProcessor audioOffsetProcessor;
    public boolean isSeries;
    public String currentEpisodeId;
    public int filmId;

    public String currentVideoUrl;
    public float playbackSpeed;
    public int speedIndex;
    public final float[] speedOptions;
    public final ChannelSelectionState cueQueue;
    public boolean controlsPanelShown = false;
    public boolean controlsVisible;
    public EpisodeEntity episode;
    public long userId;
    public long playlistId;
    public int trackIndex;
    public boolean playbackStarted;
    public boolean autoResumeDone;

    public boolean infoPanelShown;
    public boolean isOverlayShown;
    public Animation fadeInAnimation;
    public Animation slideInAnimation;
    public Animation fadeOutAnimation;
    public Animation slideOutAnimation;
    public boolean autoplayTriggered;
    public int retryCount;

    public final PlayerUiTask autoHideRunnable;
    public PlayerUiTask dateUpdateTask;
    public PlaybackWatchdog autoHideTask;
    public RelatedContentAdapter adapter;
    public PlayerActionTask autoplayNextTask;
    /**
     * Bound to the main looper. The autoplay-next task is posted here, so clearing the other
     * handler does not cancel it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean backLongPressed = false;
    public boolean backPressed = false;

    /**
     * Saves progress for the current episode, then replaces it with a fresh copy of newEpisode
     * that starts from zero, loads its stream, and refreshes the episode list and focus. Any
     * exception is caught and shown as a toast.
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
                // Position and duration are read before episode is replaced below. The save task
                // gets these values directly, so replacing episode does not change what is saved.
                long currentPosition = player.getCurrentPosition();
                long duration = player.getDuration();
                // The duration > 0 check avoids dividing by an unknown or zero duration. For
                // example, 5,700,000 of 6,000,000 ms gives 0.95, which counts as watched.
                boolean watchedFully = duration > 0 && (float)currentPosition / (float)duration >= 0.95;
                Log.d("VideoPlayerActivity", String.format("Sauvegarde de la progression pour l'épisode %s avant changement: %d/%d ms (vu: %b)", episode.id, currentPosition, duration, watchedFully));
                executor.execute(new SaveProgressTask(this, episode.id, currentPosition, duration, watchedFully, episode.getSeriesId(), episode.season, episode.episodeNumber, 0));
            }
            // A new object is built instead of keeping newEpisode, so clearing the resume position
            // and watched flag never touches the caller's entity.
            EpisodeEntity newState = new EpisodeEntity();
            episode = newState;
            newState.id = newEpisode.id;
            newState.title = newEpisode.getTitle();
            episode.season = newEpisode.season;
            episode.episodeNumber = newEpisode.episodeNumber;
            episode.seriesId = newEpisode.getSeriesId();
            episode.containerExtension = newEpisode.getContainerExtension();
            episode.coverUrl = newEpisode.coverUrl;
            episode.plot = newEpisode.plot;
            episode.added = newEpisode.getAdded();
            episode.resumePosition = 0L;
            episode.watched = false;
            currentEpisodeId = episode.id;

            String serverUrl = getIntent().getStringExtra("serverUrl");
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");
            // The stream URL is server/series/user/password/id.extension, with values taken from
            // the launching intent.
            String episodeUrl = serverUrl + "/series/" + username + "/" + password + "/" + episode.id + "." + episode.getContainerExtension();
            runOnUiThread(new VideoPlayerTask(this, 0));
            // With no player yet, setSourceUrl starts playback. Otherwise the existing player is
            // stopped, cleared and reused for the new item.
            if (player == null) {
                setSourceUrl(episodeUrl);
            } else {
                player.stop();
                player.clearMediaItems();
                // A null extension throws here and ends in the catch below. Any extension not
                // listed falls back to video/mp4.
                String fileExt = episode.getContainerExtension().toLowerCase();
                String mimeType = "video/mp4";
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
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(true);
            }
            String posterUrl = null;
            if (adapter != null && episodesBySeason != null) {
                // Seasons are keyed by their number. A season with no list leaves the adapter
                // unchanged.
                List episodesInSeason = (List)episodesBySeason.get(episode.season);
                try {
                    SerieEntity series = AppDatabase.getInstance(getApplicationContext()).getSerieDao().findById(episode.getSeriesId());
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
                // The 500 ms delay leaves time for the episode change to settle before focus is
                // restored by view id.
                handler.postDelayed(new FocusRestoreTask(this, focusedViewId, 1), 500L);
            }
            executor.execute(new FallbackUiTask(this, episode.id, 8));
            handler.post(new VideoPlayerTask(this, 1));
            runOnUiThread(new EpisodeRunnable(this, newEpisode, 1));
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.toast_erreur_lors_du_changement_dépisode), Toast.LENGTH_SHORT).show();
            // Clearing the autoplay state lets a later autoplay attempt run again after a failed
            // switch.
            autoplayTriggered = false;
            autoplayStartTime = 0L;
        }
    }

    /**
     * Shows a toast and returns when there is no next episode. The next episode always starts from
     * position zero.
     */
    public final void playNextEpisode() {
        if (!hasNextEpisode()) {
            i_2.s(this, R.string.toast_pas_dépisode_suivant_disponible, this, 0);
            return;
        }
        EpisodeEntity nextEpisode = findNextEpisode();
        if (nextEpisode != null) {
            Log.d("VideoPlayerActivity", "playNextEpisode: Épisode suivant trouvé - ".concat(nextEpisode.getTitle()));
            nextEpisode.resumePosition = 0L;
            if (player != null) {
                player.stop();
            }

            switchEpisode(nextEpisode);
        } else {
            Log.e("VideoPlayerActivity", "playNextEpisode: Épisode suivant non trouvé bien que hasNextEpisode() = true");
            i_2.s(this, R.string.toast_erreur_lors_du_chargement_de_lépisode_suivant, this, 0);
            autoplayTriggered = false;
        }
    }

    public final void handleLongBackPress() {
        // Only the first call does anything, because the flag is never cleared here.
        if (backPressed) return;
        backPressed = true;
        backLongPressed = true;
        if (autoplayNextTask != null) {
            // Cancelled first so a pending autoplay cannot switch episodes while the activity is
            // closing.
            mainHandler.removeCallbacks(autoplayNextTask);
        }
        Log.i("VideoPlayerActivity", "[BackPress] Appui long détecté sans panneau visible, fermeture de l'application.");
        // Progress is saved before the activity finishes.
        saveProgressAndExit();
        boolean hasParent = getCallingActivity() != null;
        boolean isRootTask = isTaskRoot();
        try {
            // When launched for a result, or when not the root of its task, only this activity is
            // closed and its task is sent back. Otherwise the whole affinity and task are removed.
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

    public long autoplayStartTime;

    /**
     * Clears every callback on handler, then releases the player. Callbacks on mainHandler are not
     * touched.
     */
    public final void cancelPendingCallbacks() {
        if (dateUpdateTask != null) {
            handler.removeCallbacks(dateUpdateTask);
            dateUpdateTask = null;
        }
        // This removes everything queued on handler. The removals around it only null the fields
        // after their runnables are already gone.
        handler.removeCallbacksAndMessages(null);
        if (autoHideTask != null) {
            handler.removeCallbacks(autoHideTask);
            autoHideTask = null;
        }
        releasePlayer();
    }

    /**
     * Picks the highest-numbered earlier episode in the current season, or else the first episode
     * of the previous season after sorting. It does nothing when neither exists.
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
        int currentEpisodeNumber = episode.episodeNumber;
        List<EpisodeEntity> currentSeasonEpisodes = (List<EpisodeEntity>)episodesBySeason.get(currentSeason);
        if (currentSeasonEpisodes != null) {
            // Starting at 0 means episode numbers of 0 or below are never chosen. For example,
            // with current episode 5 and episodes 1, 3, 4 and 7, episode 4 is picked.
            int maxEpisodeNumber = 0;
            for (EpisodeEntity e : currentSeasonEpisodes) {
                if (e.episodeNumber < currentEpisodeNumber && e.episodeNumber > maxEpisodeNumber) {
                    maxEpisodeNumber = e.episodeNumber;
                    previousEpisode = e;
                }
            }
        }
        // Aucun épisode précédent dans la saison : on passe à la saison précédente
        if (previousEpisode == null) {
            // Season numbers are sorted in ascending order, so index - 1 is the next lower season.
            // The first season has no previous one.
            ArrayList seasons = new ArrayList(episodesBySeason.keySet());
            Collections.sort(seasons);
            int seasonIndex = seasons.indexOf(currentSeason);
            if (seasonIndex > 0) {
                int previousSeason = ((Integer)seasons.get(seasonIndex - 1)).intValue();
                List seasonEpisodes = (List)episodesBySeason.get(previousSeason);
                if (seasonEpisodes != null && !seasonEpisodes.isEmpty()) {
                    // This sorts the list stored in episodesBySeason in place, not a copy.
                    Collections.sort(seasonEpisodes, new a_2(21));
                    previousEpisode = (EpisodeEntity)seasonEpisodes.get(0);
                }
            }
        }
        if (previousEpisode != null) {
            switchEpisode(previousEpisode);
        }
    }

    public final void restartPlayer(String reason) {
        // Falls back to the intent's videoUrl when no URL has been set.
        String currentUrl = currentVideoUrl;
        if (currentUrl == null && getIntent() != null) {
            currentUrl = getIntent().getStringExtra("videoUrl");
        }
        if (currentUrl != null && !currentUrl.isEmpty()) {
            long resumePosition = 0L;
            // With no player, playback starts once the new player is ready.
            boolean wasPlaying = true;
            try {
                if (player != null) {
                    resumePosition = player.getCurrentPosition();
                    wasPlaying = player.getPlayWhenReady();
                }
            } catch (Exception ignored) {}

            releasePlayer();

            initializePlayer(currentUrl);

            if (player != null) {
                if (resumePosition > 0) {
                    // Resumes 500 ms early, clamped at zero. For example, 12,300 becomes 11,800
                    // and 300 becomes 0.
                    player.seekTo(Math.max(resumePosition - 500, 0L));
                }
                player.setPlayWhenReady(wasPlaying);
            }

            enableNextButton();
        } else {
            i_2.u("Impossible de relancer le lecteur après changement ", reason, ": URL inconnue", "VideoPlayerActivity");
        }
    }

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

            KeyBuilder.logWithValue(new StringBuilder("Dimensions calculées manuellement - largeur: ").append(params.width)
                    .append(", hauteur: "), params.height, "VideoPlayerActivity");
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
        // A positive film id takes priority over the episode id. Nothing is saved when neither
        // exists.
        String key = filmId > 0 ? String.valueOf(filmId) : currentEpisodeId;
        if (key != null) {
            prefs.edit().putFloat("aspect_ratio_" + key, aspectRatio).apply();

        }
    }

    public final void updateVideoInfo() {
        if (infoBarText == null) return;

        // Filled only when empty, so a summary set elsewhere is kept.
        if (TextUtils.isEmpty(audioSummary) && player != null) {
            audioSummary = getResolutionName(player.getVideoSize());
        }
        String info = buildMediaInfoLine(audioSummary);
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

    public final void scheduleAutoHide() {
        handler.removeCallbacks(autoHideRunnable);
        // Any pending hide is removed first so repeated calls do not stack. A new 5 s hide is
        // scheduled only while the overlay card is not visible.
        if (overlayCard == null || overlayCard.getVisibility() != View.VISIBLE) {
            handler.postDelayed(autoHideRunnable, 5000);
        }
    }

    public final void releasePlayer() {
        // Cleared even when there is no player to release.
        cueQueue.set(null);

        // A local copy is used so the release posted to the UI thread acts on this instance even
        // if the field changes.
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
        if (playerView != null) playerView.post(new PlayerActionTask(this, 23));
    }

    public final void resetFrameRate() {
        if (controlsLayout == null) return;
        try {
            Surface surface = CursorUtil.getSurface(getRepository().activity.getSurfaceView());
            if (surface != null) controlsLayout.restoreSurface(surface);
            PlayerSettings repository = getRepository();
            repository.getClass();
            // Revenir au mode d'affichage par défaut
            try {
                Window window = repository.activity.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    // A value of 0 means no preferred display mode, which lets the system choose.
                    params.preferredDisplayModeId = 0;
                    window.setAttributes(params);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.w("VideoPlayerActivity", "Erreur lors de la réinitialisation de l'auto-framerate", e);
        }
    }

    public final float resolveFrameRate(Format format) {
        float detected = 0f;
        // -1 marks an unset frame rate. The fallbacks are codec initialization data, then
        // parseFrameRate, and 0 is returned when none is valid.
        if (format != null && format.frameRate != -1f) {
            detected = format.frameRate;
        }
        if (!isValidFrameRate(detected) && format != null) {
            detected = VideoFormatParser.frameRateFromCodecData(format.sampleMimeType, format.initializationData);
        }
        if (!isValidFrameRate(detected)) {
            detected = parseFrameRate();
        }
        return isValidFrameRate(detected) ? detected : 0f;
    }

    public final float probeFrameRate(String url) {
        MediaExtractor extractor = null;
        try {
            // Empty and HLS URLs are never probed. Any failure while probing also returns 0.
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
                    // The first video track with a positive frame rate wins. Capture rate is only
                    // used when the frame rate is missing or not positive.
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        int fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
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
            // Released on every path, including early returns and exceptions.
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public final void saveAudioTrackPreference(Format format, String languageKey) {
        // Does nothing without a key or a format.
        if (languageKey == null || languageKey.isEmpty() || format == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("PlayerPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // These are stored per key. The default language below is shared across all content and
        // changes only when the language normalizes to a non-empty tag.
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

    @Override
    public final void detach() {
        if (infoPanelShown) {
            if (isSeries) {
                hideFilmInfo();
            } else {
                showInfoPanel();
            }
        }
        // The related-content panel and controls are hidden whenever they are shown.
        if (isOverlayShown) hideRelatedContentPanel();
        if (controlsPanelShown) hideControls();
        Log.d("VideoPlayerActivity", "Overlay premium affiché - autres panneaux masqués");
    }

}
