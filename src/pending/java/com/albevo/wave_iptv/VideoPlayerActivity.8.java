package com.albevo.wave_iptv;

import app.common.KeyBuilder;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.transformer.i_2;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import com.myapp.wave.R;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

import app.ui.ActionClickListener;
import app.ui.VisibilityAnimationListener;
import app.ui.SeriesTitleLoader;
import app.ui.PosterLoadTask;
import app.ui.PlaybackPosition;
import app.ui.ViewActionTask;
import app.ui.PlayerActionTask;
import app.ui.VideoPlayerTask2;
import app.ui.FallbackUiTask;
import app.ui.EpisodeRunnable;
import app.ui.TypedDelegate;
import app.ui.PositionCallback;
import app.ui.HistorySaveTask;

import app.iptv.util.ViewHost;
import app.iptv.util.ObjectHolder;
import app.iptv.util.IptvUtils;

import app.panel.InfoPanelAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.player.ChannelSelectionState;

import app.ui2.PlayerSettings;

public class VideoPlayerActivity extends BaseActivity implements ViewHost {


    public static final String[] forcedSubtitleKeywords = {"forced", "forcé", "forç", "forz", "oblig", "obblig"};

    public CardView overlayCard;
    public Map episodesBySeason;
    public View filmInfoPanel;
    public SynopsisAutoScrollView synopsisScrollView;
    public LinearLayout aspectRatioButton;
    public LinearLayout audioButton;
    public Animation fadeOutAnimation;
    public LinearLayout audioSettingsButton;
    public TextView statusText;
    public int filmId;
    public Animation slideOutAnimation;
    public ExoPlayer player;
    public PlayerView playerView;
    public PlayerSettings playbackHelper;
    public DefaultTimeBar timeBar;
    public PowerManager.WakeLock wakeLock;
    public DefaultTrackSelector trackSelector;
    public VideoPlayerTask2 historyTask;
    public AppDatabase database;
    public FilmEntity film;
    public EpisodeEntity episode;
    public ImageView autoplayIcon;
    public TextView audioCodecView;
    public TextView videoCodecView;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity.
     */
    public final Handler handler = new Handler();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean autoStart = true;  // Par défaut, autoplay activé
    public boolean controlsVisible = false;
    public int selectedIndex;
    public final ChannelSelectionState cueQueue;
    public long userId;
    public long playlistId;
    public boolean lastAutoResolutionState;
    public boolean isDecoderFallbackApplied;
    public float currentSpeed;
    public int speedIndex;
    public final float[] speedOptions;
    public long lastInteractionTime;
    public boolean isSeries;
    public boolean autoplayTriggered;
    public long autoplayStartTime;
    public boolean infoPanelVisible;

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

        // Progress is stored only for a real film id. -1 means no film.
        if (player != null && filmId != -1) {
            SharedPreferences prefs = getSharedPreferences("PlayerPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String positionKey = "position_" + filmId;
            String timestampKey = "timestamp_" + filmId;
            // Negative positions are clamped to 0 before they are stored.
            long currentPosition = Math.max(0, player.getCurrentPosition());
            long currentTimestamp = System.currentTimeMillis();
            editor.putLong(positionKey, currentPosition).putLong(timestampKey, currentTimestamp);
            editor.putLong("playback_position_" + filmId, currentPosition);
            editor.putInt("aspect_ratio_" + filmId, playerView.getResizeMode());
            if (trackSelector != null) {
                // Only the first selected audio group is examined. Within it, the first selected
                // track that has a language is stored.
                for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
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
            // getAll() returns only values already stored. The puts queued on this editor are not
            // visible yet, so the current film is judged by its previous timestamp, or is absent
            // on its first save.
            Map<String, ?> allEntries = prefs.getAll();
            List<PlaybackPosition> positionEntries = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("position_")) {
                    String vodId = key.substring("position_".length());
                    String tsKey = i_2.l("timestamp_", vodId);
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
            // Only position/timestamp pairs are capped. After sorting with the given comparator,
            // every entry from index 100 onward is removed, which leaves at most 100 pairs.
            if (positionEntries.size() > 100) {
                Collections.sort(positionEntries, new androidx.media3.datasource.cache.a_2(23));
                for (int i = 100; i < positionEntries.size(); i++) {
                    PlaybackPosition p = positionEntries.get(i);
                    editor.remove("position_" + p.contentId).remove("timestamp_" + p.contentId);
                }
            }
            editor.apply();
        }
        // Posted runnables, including the delayed next-episode launch, are cancelled before the
        // executor is shut down.
        handler.removeCallbacksAndMessages(null);
        cancelPendingCallbacks();

        if (executor != null) executor.shutdown();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Si un overlay ou un dialogue premium est affiché, déléguer au système Android
        if (IptvUtils.hasPremiumOverlay()) {
            KeyBuilder.logWithValue(keyCode, "onKeyDown: Overlay premium affiché, délégation au système (keyCode: ", ")",
                    "VideoPlayerActivity");
            return super.onKeyDown(keyCode, event);
        }
        if (IptvUtils.isPremiumDialogShowing()) {
            KeyBuilder.logWithValue(keyCode, "onKeyDown: Dialogue premium affiché, délégation au système (keyCode: ", ")",
                    "VideoPlayerActivity");
            return super.onKeyDown(keyCode, event);
        }

        // Gestion des panneaux d'information
        if (player != null && !controlsVisible) {
            // With the controls hidden, LEFT is always consumed. For series and films alike it
            // opens the premium side-panel overlay, each with a different action.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (isSeries) {
                    IptvUtils.showIntegratedPremiumOverlay(this, 
                        getString(R.string.premium_side_panel_information), 
                        new TypedDelegate(this, 16));
                } else {
                    IptvUtils.showIntegratedPremiumOverlay(this, 
                        getString(R.string.premium_side_panel_information), 
                        new InfoPanelAction(this, 14));
                }
                return true; // Consommé, ne rien fermer
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT is consumed only when it changes a panel. Otherwise it falls through to
                // the default handling.
                if (infoPanelVisible) {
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
                // The first DOWN only reveals the controls. Focus moves only on later presses.
                if (!controlsVisible) {
                    showControls();
                    return true;
                }
                // Si les contrôles sont visibles, naviguer vers le bas ou les boutons
                if (overlayCard != null && overlayCard.getVisibility() != View.VISIBLE) {
                    // Vérifier si la timeBar est focusée
                    View potentialTimeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
                    // From the progress bar, DOWN moves focus to the aspect-ratio button, but only
                    // while overlayCard exists and is hidden.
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
                // The first CENTER/ENTER only reveals the controls. Once they are visible, the key
                // reaches the default handling.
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

                // History is written only after at least one minute of viewing. Shorter sessions
                // are logged and skipped.
                if (currentPosition >= 60000L) {
                    boolean isFinished;
                    // Pour les séries, l'épisode est considéré terminé à partir de 95 % de la durée
                    if (isSeries) {
                        // duration can be zero or negative while it is unknown, so the guard keeps
                        // it from acting as a divisor. For example, a 45-minute episode (2,700,000
                        // ms) counts as finished from 2,565,000 ms.
                        isFinished = duration > 0 && (float) currentPosition / duration >= 0.95F;
                    } else {
                        isFinished = isFinished(currentPosition, duration);
                    }
                    String finalContentType = null;
                    String finalContentId = null;

                    if (isSeries && episode != null) {
                        finalContentType = "SERIE";
                        // For series, history is keyed by the series id rather than the episode
                        // id, so every episode of a series updates the same content entry.
                        finalContentId = episode.getSeriesId();
                    } else if (!isSeries && film != null) {
                        finalContentType = "MOVIE";
                        finalContentId = String.valueOf(film.id);
                    }

                    Log.d("VideoPlayerActivity", "[HISTOIRE onPause] Infos pour save: Type=" + finalContentType + ", ID=" + finalContentId + ", UserID=" + userId + ", PlaylistID=" + playlistId + ", Fini=" + isFinished);

                    // -1 marks an unset user or playlist. Either one blocks the history write.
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

                        // The single-thread executor runs history writes one at a time in
                        // submission order. Tasks submitted here still run after shutdown() in
                        // onDestroy, because shutdown does not drop queued work.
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
        // position and duration.
        releasePlayer();
    }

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

        // The player may be null here after releasePlayer() in onPause, so playback resumes only
        // if an instance still exists.
        if (player != null) {
            player.setPlayWhenReady(true);

        }



    }

    @Override
    public final void onStop() {
        super.onStop();
        
        try {
            // Arrêter la lecture quand l'activité n'est plus visible
            if (player != null) {
                // Stopping only pauses playback and keeps the player. Any exception is swallowed
                // so that onStop always completes.
                player.setPlayWhenReady(false);
                
                // Annuler les runnables en attente
                cancelPendingCallbacks();
            }
        } catch (Exception e) {
        }
    }


    public final PlayerSettings getRepository() {
        // The settings object is created lazily on first access and then reused. Its
        // auto-resolution flag is read only once, at creation.
        if (playbackHelper == null) {
            playbackHelper = new PlayerSettings(new PositionCallback(this, 4));
            playbackHelper.autoResolutionEnabled = ObjectHolder.getInstance(this).isAutoResolutionEnabled();
        }
        return playbackHelper;
    }

    public final void enableNextButton() {
        if (audioSettingsButton != null) {
            audioSettingsButton.setEnabled(true);
            audioSettingsButton.setAlpha(1.0f);
        }
    }

    public final void handleEpisodeEnded() {
        // Vérifier si l'autoplay est activé et s'il y a un épisode suivant
        boolean autoplayEnabled = ((SharedPreferences) ObjectHolder.getInstance(this).preferences)
            .getBoolean("autoplay_enabled", true);
        boolean hasNextEpisode = hasNextEpisode2();
        Log.d("VideoPlayerActivity", "handleEpisodeEnded vérifie: autoplay=" + autoplayEnabled + ", hasNext=" + hasNextEpisode);


        // Without autoplay or a following episode, nothing is marked and the player is left as is.
        if (!autoplayEnabled || !hasNextEpisode) {
            return;
        }

        // The flag and start time are set before any work begins. Every failure path below resets
        // both.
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
                nextEpisode.resumePosition = 0;

                // S'assurer que le player est prêt pour la transition
                if (player != null) {
                    // The current media is stopped and cleared before the one-second delayed
                    // launch, so the old item does not keep playing during the gap.
                    player.stop();
                    player.clearMediaItems();
                }

                // Lancer l'épisode suivant après un court délai
                handler.postDelayed(new EpisodeRunnable(this, nextEpisode, 0), 1000);

            } else {
                // This branch means findNextEpisode and hasNextEpisode2 disagreed. The user gets a
                // toast, and the autoplay state is cleared.
                Log.e("VideoPlayerActivity", "Autoplay: épisode suivant introuvable malgré hasNextEpisode() = true");
                // Réinitialiser le flag si on n'a pas pu passer à l'épisode suivant
                autoplayTriggered = false;
                autoplayStartTime = 0;
                Toast.makeText(this, getString(R.string.toast_erreur_impossible_de_trouver_lépisode_suivant), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Réinitialiser le flag en cas d'erreur
            autoplayTriggered = false;
            autoplayStartTime = 0;
            i_2.s(this, R.string.toast_erreur_lors_du_passage_à_lépisode_suivant, this, 0);
        }
    }


    public final void updateAutoplayIcon() {
        if (autoplayIcon != null) {
            autoplayIcon.setImageResource(autoStart ? R.drawable.ic_autoplay_on : R.drawable.ic_autoplay_off);
            autoplayIcon.setAlpha(autoStart ? 1.0f : 0.5f);
        }
    }


    /**
     * Returns true if the current season has any episode with a higher number, or if any later
     * season has a non-empty list. Map keys must be Integer, because the season number is boxed
     * for the lookup.
     */
    public final boolean hasNextEpisode2() {
        if (episode == null || episodesBySeason == null || episodesBySeason.isEmpty()) return false;
        int currentSeasonNumber = episode.seasonNumber;
        int currentEpisodeNumber = episode.episodeNumber;

        List<EpisodeEntity> currentSeasonEpisodes = (List<EpisodeEntity>) episodesBySeason.get(currentSeasonNumber);
        if (currentSeasonEpisodes != null && !currentSeasonEpisodes.isEmpty()) {
            for (EpisodeEntity ep : currentSeasonEpisodes) {
                // The comparison uses episode numbers, not list order, so the list does not need
                // to be sorted.
                if (ep.episodeNumber > currentEpisodeNumber) return true;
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
                currentEp.seasonNumber, currentEp.episodeNumber, episodeTitle);
        title.setText(episodeInfo);
        title.setSelected(true);
        // totalDuration is in milliseconds and takes priority. durationSeconds is used only when
        // it is zero. For example, 2,700 s becomes 2,700,000 ms. With neither value, the field is
        // hidden.
        if (currentEp.totalDuration > 0) {
            // durée en millisecondes
            duration.setText(formatDuration((long) currentEp.totalDuration));
            duration.setVisibility(View.VISIBLE);
        } else if (currentEp.durationSeconds > 0) {
            duration.setText(formatDuration(currentEp.durationSeconds * 1000L)); // durée en ms
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }
        String episodeReleaseDate = currentEp.getReleaseDate();
        // getReleaseDate() must not return null here. An empty date falls back to a background
        // load instead.
        if (!episodeReleaseDate.isEmpty()) {
            setFormattedDate(releaseDate, episodeReleaseDate);
        } else {
            // FALLBACK: Charger depuis la série parent si l'épisode n'a pas de date
            executor.execute(new ViewActionTask(this, releaseDate, 18));
        }

        String parentSeriesId = currentEp.getSeriesId();

        // Charger les autres infos (note, genres, réalisateur, acteurs, synopsis, poster) en arrière-plan
        executor.execute(new app.update.DispatchRunnable(this, parentSeriesId, ratingBar, ratingValue, ratingContainer, 3));
        executor.execute(new SeriesTitleLoader(this, parentSeriesId, genres, 0));
        executor.execute(new SeriesTitleLoader(this, parentSeriesId, director, 1));
        executor.execute(new SeriesTitleLoader(this, parentSeriesId, cast, 2));
        executor.execute(new androidx.media3.exoplayer.audio.i_2(21, this, parentSeriesId, episodeTitle, synopsis));
        executor.execute(new PosterLoadTask(this, parentSeriesId, poster, 0));
    }

    /**
     * Returns true if the current season has a lower-numbered episode, or if any lower season key
     * exists. The episode list of that earlier season is not checked.
     */
    public final boolean hasPreviousEpisode() {
        if (episode == null || episodesBySeason == null) return false;
        int currentSeasonNumber = episode.seasonNumber;
        int currentEpisodeNumber = episode.episodeNumber;

        // Vérifier d'abord dans la saison courante
        List<EpisodeEntity> currentSeasonEpisodes = (List<EpisodeEntity>) episodesBySeason.get(currentSeasonNumber);
        if (currentSeasonEpisodes != null) {
            for (EpisodeEntity ep : currentSeasonEpisodes) {
                if (ep.episodeNumber < currentEpisodeNumber) {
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

    public final void setupEpisodeNavigation() {
        View controllerView = playerView.findViewById(androidx.media3.ui.R.id.exo_controller);
        if (controllerView == null) return;
        View episodeNavContainer = controllerView.findViewById(R.id.episodeNavigationContainer);
        View btnPreviousEpisode = controllerView.findViewById(R.id.btnPreviousEpisode);
        View btnNextEpisode = controllerView.findViewById(R.id.btnNextEpisode);
        // Films hide the whole episode navigation row and leave the buttons untouched.
        if (!isSeries) {
            if (episodeNavContainer != null) episodeNavContainer.setVisibility(View.GONE);
            return;
        }
        if (episodeNavContainer != null) episodeNavContainer.setVisibility(View.VISIBLE);
        // Buttons are disabled and dimmed to half opacity when no neighbour exists. Their click
        // listeners are attached either way.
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

    public final void hideFilmInfo() {
        // Hiding runs only when the panel is currently shown, so repeated calls do not restart the
        // animation.
        if (filmInfoPanel == null || filmInfoPanel.getVisibility() != View.VISIBLE) return;
        filmInfoPanel.startAnimation(fadeOutAnimation);
        // Auto-scroll stops as soon as hiding begins, not when the fade ends.
        if (synopsisScrollView != null) {
            synopsisScrollView.stopAutoScroll();
        }
        fadeOutAnimation.setAnimationListener(new VisibilityAnimationListener(this, 1));
    }

}
