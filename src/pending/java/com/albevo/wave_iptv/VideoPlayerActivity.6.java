package com.albevo.wave_iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.common.collect.ImmutableList;
import com.myapp.wave.R;
import app.ui.EpisodeInfoAction;
import app.ui.SaveProgressRunnable;
import app.ui.SaveProgressTask;
import app.ui.PlaybackTask;
import app.ui.PlayerActionTask;
import app.ui.TrackCandidate;

import app.iptv.util.ViewHost;
import app.iptv.util.ConfigHolder;
import app.iptv.util.IptvUtils;

import app.callback2.DispatchHolder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui2.PlayerSettings;

public class VideoPlayerActivity extends BaseActivity implements ViewHost {

    private static final String TAG = "VideoPlayerActivity";

    public PlayerView playerView;
    public DefaultTimeBar timeBar;
    public TextView statusText;
    public long lastPosition;
    public boolean isExiting = false;

    public CardView overlayCard;
    public boolean controlsVisible = false; // État de visibilité des contrôles
    public boolean backLongPressed = false;
    public PlayerActionTask autoplayNextTask;
    public boolean controlsVisible3;

    public long userId;
    public long playlistId;
    public int currentIndex;
    public Map<Integer, List<EpisodeEntity>> episodesBySeason;
    public static final String[] forcedSubtitleKeywords = { "forced", "forcé", "forç", "forz", "oblig", "obblig" };

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the progress saves one at a time, in the order they are submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public View filmInfoPanel;
    public SynopsisAutoScrollView synopsisScrollView;
    public boolean isSeries;
    public RecyclerView relatedRecyclerView;
    public String currentEpisodeId;
    public FilmEntity film;
    public EpisodeEntity episode;
    public boolean isOverlayShown;
    public final float[] speedOptions;
    public int filmId;
    public PlayerSettings playbackHelper;
    public View focusedView;
    public String selectedLanguage;
    public boolean isAudioPassthroughEnabled;

    public ExoPlayer player;

    /**
     * This returns an override for the best supported audio track that matches every given filter.
     * A null language or mime type, or a channel count of 0 or less, matches any track. It returns
     * null when nothing matches.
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
                            // Candidates here get a priority score of 0, and ties are broken by
                            // isBetterThan, with passthrough preferred when enabled.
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

    public final void saveProgressAndExit() {
        this.isExiting = true;
        // The save is queued first. For films, the runnable queued below runs after it on the same
        // single-thread executor.
        savePlaybackProgress();

        Intent resultIntent = new Intent();
        boolean shouldSendResult = false;

        // Cas 1 : C'est une série et qu'on a les bonnes infos
        if (isSeries && currentEpisodeId != null && player != null) {
            long finalPosition = player.getCurrentPosition();
            long finalDuration = player.getDuration();
            // Progress counts as watched at 95% or more of the duration. For example, 5,700,000 of
            // 6,000,000 ms gives 0.95, which counts as watched. The duration > 0 guard prevents
            // dividing by zero, and an unknown (negative) duration never counts as watched.
            boolean finalIsWatched = (finalDuration > 0 && ((float) finalPosition / finalDuration) >= 0.95);

            resultIntent.putExtra("episodeId", currentEpisodeId);
            resultIntent.putExtra("progress", finalPosition);
            resultIntent.putExtra("duration", finalDuration);
            resultIntent.putExtra("isWatched", finalIsWatched);

            if (this.episode != null) {
                int season = this.episode.seasonNumber;
                int episodeNum = this.episode.episodeNumber;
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
            // With no player, no episode id for a series, or no positive film id, the caller
            // receives a cancelled result and no extras.
            setResult(RESULT_CANCELED);
        }

        // Pending callbacks are cancelled before finishing, so none of them runs against a closing
        // activity.
        cancelPendingCallbacks();
        finish();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // While a premium overlay or dialog is up, every key goes to the default dispatch and none
        // of the handling below applies.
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

        // A Back press with no repeats only schedules the long-press task after the system
        // long-press timeout. Repeats while the key is held run the long-press handling and set
        // the flag. On release, the flag tells a long press apart from a short press, so only a
        // short press goes back. Both down and up are always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    boolean isAnyPanelVisibleOnDown = (this.overlayCard != null && this.overlayCard.getVisibility() == View.VISIBLE) |
                            (IptvUtils.hasPremiumOverlay() || IptvUtils.isPremiumDialogShowing());


                    this.backLongPressed = false;

                    // One task instance is created lazily and reused, so later removeCallbacks
                    // calls cancel exactly the runnable that was posted.
                    if (autoplayNextTask == null) {
                        autoplayNextTask = new PlayerActionTask(this, 24);
                    }
                    // Removing before posting keeps at most one pending long-press task, even if a
                    // second initial down arrives.
                    mainHandler.removeCallbacks(autoplayNextTask);
                    mainHandler.postDelayed(autoplayNextTask, ViewConfiguration.getLongPressTimeout());

                    return true;

                } else {
                    handleLongBackPress();
                    this.backLongPressed = true;
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // After a long press, releasing the key only clears the flag and cancels the
                // timer, so onBackPressed is not called as well.
                if (this.backLongPressed) {
                    this.backLongPressed = false;
                    if (autoplayNextTask != null) mainHandler.removeCallbacks(autoplayNextTask);
                    return true;

                } else {
                    // A short press cancels the pending long-press task before going back, so that
                    // task cannot fire after the activity starts closing.
                    if (autoplayNextTask != null) mainHandler.removeCallbacks(autoplayNextTask);
                    onBackPressed();
                    return true;
                }
            }
        }

        // While the info panel holds focus, DPAD_DOWN is swallowed, and centre or Enter toggles
        // the synopsis auto-scroll. DPAD_RIGHT closes the panel and returns focus to the player.
        // Every other key is handed to the panel itself.
        if (this.controlsVisible3 && this.filmInfoPanel != null && this.filmInfoPanel.hasFocus()) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode2 = event.getKeyCode();
                if (keyCode2 == KeyEvent.KEYCODE_DPAD_DOWN) {
                    Log.d(TAG, "[DispatchKey] DPAD_DOWN bloqué car panneau info visible avec focus");
                    return true; // On consomme l'événement
                } else if (keyCode2 == KeyEvent.KEYCODE_DPAD_CENTER || keyCode2 == KeyEvent.KEYCODE_ENTER) {
                    // Without a synopsis view, centre or Enter falls through to the panel's own
                    // dispatch.
                    if (this.synopsisScrollView != null) {
                        if (this.synopsisScrollView.isPaused) { // Si le défilement auto est en pause
                            // Toggling happens only when the text can scroll, but the key is
                            // consumed either way.
                            if (this.synopsisScrollView.isScrollable) { // Et qu'il est défilable
                                this.synopsisScrollView.isPaused = false;
                                this.synopsisScrollView.hasReachedEnd = false;
                                this.synopsisScrollView.handler.post(this.synopsisScrollView.scrollRunnable);
                            }
                        } else { // Si le défilement auto tourne
                            if (this.synopsisScrollView.isScrollable) { // Et qu'il est défilable
                                this.synopsisScrollView.isPaused = true;
                                this.synopsisScrollView.handler.removeCallbacks(this.synopsisScrollView.scrollRunnable);
                                // Pausing also stops any fling that is already running. Otherwise
                                // the text would keep moving after the pause.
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

        if (this.isOverlayShown && this.focusedView != null && this.relatedRecyclerView != null && this.relatedRecyclerView.hasFocus()) {

            if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                hideRelatedContentPanel();
                return true;
            }
            return this.relatedRecyclerView.dispatchKeyEvent(event);
        }

        // While the controls are shown, any D-pad or Enter press restarts the auto-hide timer, and
        // the key still reaches the views normally.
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

        boolean isOverlayCurrentlyVisible = this.controlsVisible3 || this.isOverlayShown;
        // With nothing on screen, Enter, centre and DPAD_DOWN open the controls. DPAD_LEFT opens
        // the info panel and DPAD_RIGHT opens related content, both through the premium overlay.
        // Other keys get default handling.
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

                    // The controls open only if no panel holds focus. DPAD_DOWN is consumed even
                    // when they do not open.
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
                // DPAD_LEFT is consumed only when there is a film, or an episode for a series.
                // Otherwise it falls through to default dispatch.
                if (!this.isSeries && this.film != null) {
                    IptvUtils.showIntegratedPremiumOverlay(this, getString(R.string.premium_side_panel_information), new DispatchHolder(this, 14));
                    return true;
                } else if (this.isSeries && this.episode != null) {
                    IptvUtils.showIntegratedPremiumOverlay(this, getString(R.string.premium_side_panel_information), new EpisodeInfoAction(this, 16));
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
        // Without a player there is nothing to read, so nothing is saved.
        if (player == null) {
            return;
        }

        try {
            long currentProgress = player.getCurrentPosition();
            long totalDuration = player.getDuration();

            // Series use the 95% rule inline, while films go through isWatched.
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
                    // If the episode entity is missing, the title is saved as null and the season
                    // and episode numbers as -1.
                    String episodeTitle = (episode != null) ? episode.getTitle() : null;
                    int seasonNumber = (episode != null) ? episode.seasonNumber : -1;
                    int episodeNumber = (episode != null) ? episode.episodeNumber : -1;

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

            // This is reached only when a series has no episode id, or a film has no positive id.
            Log.w(TAG, "savePlaybackProgressWithBroadcast: Conditions non remplies pour sauvegarde (isSeries=" + isSeries + ", EpID=" + currentEpisodeId + ", FilmID=" + filmId + ")");

        } catch (Exception e) {

            // Any failure while reading or queueing is logged and swallowed, so
            // saveProgressAndExit still sets its result and finishes.
            Log.e(TAG, "savePlaybackProgressWithBroadcast: Erreur générale", e);
        }
    }

    @Nullable
    public final EpisodeEntity findNextEpisode() {
        if (this.episode == null || this.episodesBySeason == null) return null;

        int currentSeason = this.episode.seasonNumber;
        int currentEpisodeNum = this.episode.episodeNumber;

        List<EpisodeEntity> currentSeasonEpisodes = this.episodesBySeason.get(currentSeason);
        if (currentSeasonEpisodes != null) {
            EpisodeEntity nextEpisodeInSeason = null;
            int minEpisodeNum = Integer.MAX_VALUE;

            // This picks the smallest episode number above the current one, whatever the list
            // order. For example, current 3 in {5, 4, 7} gives 4. If two entries share that
            // number, the first one found is kept, because the comparison is strict.
            for (EpisodeEntity ep : currentSeasonEpisodes) {
                if (ep.episodeNumber > currentEpisodeNum && ep.episodeNumber < minEpisodeNum) {
                    minEpisodeNum = ep.episodeNumber;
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
                nextSeasonEpisodes.sort(Comparator.comparingInt(ep -> ep.episodeNumber));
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

        // Keys are suffixed with the scope, so each media item keeps its own subtitle choice.
        SharedPreferences.Editor editor = getSharedPreferences("PlayerPreferences", MODE_PRIVATE).edit();

        // Turning subtitles off sets the disabled flag and drops the stored track details.
        // Choosing a track clears the flag and stores language, label and mime type.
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

        // This writes asynchronously, so a read right after may not see the change yet.
        editor.apply();
    }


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

        // With no supported audio track, the current selection stays unchanged.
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

    public final String formatBitrateMbps(String bitrateStr) {
        try {
            // The input is in bits per second: "8500000" gives 8.5 Mbps. Null or non-numeric input
            // raises NumberFormatException and returns the N/A text.
            long bitrate = Long.parseLong(bitrateStr);
            // The default locale decides the decimal separator in the output.
            return String.format(Locale.getDefault(), getString(R.string.text_mbps_format), (double) bitrate / 1_000_000);
        } catch (NumberFormatException e) {
            return getString(R.string.text_na_uppercase);
        }
    }
}
