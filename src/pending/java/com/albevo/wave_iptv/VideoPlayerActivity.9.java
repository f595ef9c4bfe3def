package com.albevo.wave_iptv;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.transformer.i_2;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import com.myapp.wave.R;
import app.ui.PlaybackWatchdog;
import app.ui.AudioOffsetProcessor;
import app.ui.VideoPlayerTask2;
import app.ui.ControllerBinding;

import app.iptv.util.ViewHost;
import app.iptv.util.ObjectHolder;
import java.util.Locale;
import channels.ChannelSelectionState;

import app.ui2.FrameRateEstimator;

import app.callback2.MultiTargetCallback;

public class VideoPlayerActivity extends BaseActivity implements ViewHost {

    public View focusedView;
    public boolean isOverlayShown;

    public final ChannelSelectionState cueQueue;

    /**
     * Created while the activity is constructed on the main thread, so callbacks posted to it,
     * such as autoHideRunnable, run on the UI thread.
     */
    public final Handler handler = new Handler();
    public boolean isAutoplaying;
    public final VideoPlayerTask2 autoHideRunnable;
    public boolean controlsVisible3;

    public boolean isAutoplayTriggered = false;
    public boolean isBuffering = false;


    public long lastPosition;
    public boolean controlsVisible2 = false;
    public boolean backPressed = false;

    // View
    public TextView audioCodecView;
    public TextView audioChannelsView;
    public TextView audioSampleRateView;
    public TextView audioBitrateView;
    public TextView videoCodecView;
    public TextView audioDetailsView;
    public TextView videoResolutionView;
    public TextView videoBitrateView;

    public TextView bottomInfoView;
    public View filmInfoPanel;
    public SynopsisAutoScrollView synopsisScrollView;
    public LinearLayout audioSettingsButton;
    public TextView statusText;
    public TextView bottomBarView;
    public DefaultTimeBar timeBar;
    public PlayerView playerView;
    public AudioCapabilities audioCapabilities;
    public boolean isAudioReady;
    public PlaybackWatchdog autoHideTask;

    public boolean isAudioPassthroughEnabled;
    public Animation fadeOutAnimation;

    // Animation
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public ExoPlayer player;
    public ControllerBinding controlsLayout;

    public AudioOffsetProcessor fullscreenHelper;
    public String selectedLanguage;

    public FilmEntity film;

    public long playlistId;
    public long userId;

    //frame rate
    public float currentFrameRate;
    public FrameRateEstimator fpsTracker;

    /** Synchronise les données de FilmEntity avec l'UI du panneau. */
    public final void bindFilmInfo2() {
        // Without a panel or a film there is nothing to bind, so the method does nothing.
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

        title.setText(film.title);
        title.setSelected(true);// to enable marquee effect

        // Gestion de la note
        String ratingString = film.rating;
        if (ratingString != null && !ratingString.isEmpty()) {
            try {
                float rating = Float.parseFloat(ratingString);
                // Ratings are on a ten-point scale and the bar gets half of that, so "7.4" shows
                // 3.7 on the bar and "7.4/10" as text.
                ratingBar.setRating(rating / 2);
                ratingValue.setText(String.format(Locale.getDefault(), "%.1f/10", rating));
                ratingContainer.setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                ratingContainer.setVisibility(View.GONE);
            }
        } else {
            ratingContainer.setVisibility(View.GONE);
        }

        String durationString = film.duration;
        if (durationString != null && !durationString.isEmpty()) {
            duration.setText(durationString);
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }

        String releaseYear = film.releaseDate;
        if (releaseYear != null && !releaseYear.isEmpty()) {
            setFormattedDate(releaseDate, releaseYear);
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
        String directorStr = film.director;
        if (directorStr != null && !directorStr.isEmpty()) {
            director.setText(directorStr);
            director.setVisibility(View.VISIBLE);
        } else {
            director.setVisibility(View.GONE);
        }

        // 9) Acteurs (séparés par virgule, afficher que 3 premiers)
        String castStr = film.cast;
        if (castStr != null && !castStr.isEmpty()) {
            String[] actors = castStr.split(",");
            StringBuilder displayCast = new StringBuilder();
            // Only the first three names are kept, trimmed and rejoined: "A, B ,C,D" becomes "A,
            // B, C". Fewer than three entries are shown as they are.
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
        String synopsisText = film.synopsis;
        if (synopsisText != null && !synopsisText.isEmpty()) {
            synopsis.setText(synopsisText);
        } else {
            synopsis.setVisibility(View.GONE);
        }

        // 11) Poster
        String posterUrl = film.posterUrl;
        if (posterUrl != null && !posterUrl.isEmpty()) {
            // Utiliser une transition douce (fondu de 300 ms)
            g5.b_2 crossFade = new g5.b_2();
            crossFade.a = new ca.b_2(300);
            com.bumptech.glide.c_2.b(this)
                    .e(this)
                    .l(posterUrl)
                    .d(x4.j.d)
                    .f(R.drawable.placeholder_movie)
                    .m(R.drawable.placeholder_movie)
                    .N(crossFade)
                    .G(poster);
        }
    }


    public final void showInfoPanel() {
        // Runs only while controlsVisible3 is set; the synopsis scroller is reset on each call.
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
        // Invalid rates are dropped before they reach the tracker or the display.
        if (!isValidFrameRate(fps)) {
            return;
        }
        Log.d("VideoPlayerActivity", "[FPS] Détecté via format/cache: " + fps);
        // The tracker gets every valid reading, including ones equal to the current rate.
        if (fpsTracker != null) {
            fpsTracker.reportFrameRate(fps);
        }
        float snapped = snapFrameRate(fps);
        // The snapped rate is compared, not the raw one, so small changes that snap to the same
        // value do not trigger another switch.
        if (Float.compare(currentFrameRate, snapped) == 0) {
            return;
        }
        // The rate is stored before updateVideoInfo runs, so the info view shows the new value.
        currentFrameRate = snapped;
        updateVideoInfo();
        applyAutoFrameRate("format", snapped);
    }

    /**
     * Masque tous les boutons/overlays visibles.
     */
    public final void hideControls() {
        // Once the controls are hidden, later calls return here, before any fade starts and before
        // the auto-hide callback is removed.
        if (!controlsVisible2) return;
        controlsVisible2 = false;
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
        // The flag is cleared before the animation starts, so a second call only logs a warning.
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

    public final void updateStreamInfo(int resid) {

        if (player == null) return;

        try {
            Format videoFormat = player.getVideoFormat();
            Format audioFormat = player.getAudioFormat();

            // This runs before the per-resid caches below are read.
            cacheTrackInfo(resid, videoFormat, audioFormat);

            // Each resid has its own preference files, such as "video_cache_42" and
            // "audio_cache_42".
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

            // -1 marks a Format field as unknown; the value then comes from the cache for this
            // resid, parsed by parseIntOrDefault.
            int videoWidth = videoFormat != null && videoFormat.width != -1 ?
                    videoFormat.width : parseIntOrDefault(prefsVideo.getString("width", ""));

            int videoHeight = videoFormat != null && videoFormat.height != -1 ?
                    videoFormat.height : parseIntOrDefault(prefsVideo.getString("height", ""));

            // Peak bitrate is preferred, then average bitrate, then the cached "BPS" entry.
            long videoBitrate = videoFormat != null && videoFormat.bitrate != -1 ?
                    videoFormat.bitrate :
                    (videoFormat != null && videoFormat.averageBitrate != -1 ?
                            videoFormat.averageBitrate :
                            parseLongOrDefault(prefsVideo.getString("BPS", "")));

            // When the live value is missing or not positive, the raw cached string is used, and
            // it may not be numeric; every later parse of these strings catches
            // NumberFormatException.
            String widthStr = videoWidth > 0 ? String.valueOf(videoWidth) : prefsVideo.getString("width", "");
            String heightStr = videoHeight > 0 ? String.valueOf(videoHeight) : prefsVideo.getString("height", "");
            String videoBitrateStr = videoBitrate > 0 ? String.valueOf(videoBitrate) : prefsVideo.getString("BPS", "");

            //  Mise à jour de la mini statistique immédiate
            String simpleVideoInfo = (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) ?
                    widthStr + "x" + heightStr :
                    getString(R.string.text_na_uppercase);
            if (!TextUtils.isEmpty(videoBitrateStr)) {
                try {
                    // The bitrate in bits per second is shown in millions with one decimal:
                    // 5400000 becomes " 5.4M", giving "1920x1080 5.4M". String.format here uses
                    // the default locale, so the decimal separator can be a comma.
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
                    // The bitrate in bits per second is divided by 1e6 before formatting: 2500000
                    // is passed as 2.5.
                    videoBitrateView.setText(String.format(getString(R.string.text_mbps_format), videoBitrate / 1e6));
                } else if (!TextUtils.isEmpty(prefsVideo.getString("BPS", ""))) {
                    // The cached "BPS" string is parsed here, and a value that is not a number
                    // shows the N/A text.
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

            // The channel count from the live format is preferred and the cached "channels" entry
            // is the fallback. formatChannelCount gets the string form, which is empty if neither
            // is known.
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

            String detailedAudioInfo = formatChannelCount(channelsStr);
            if (!sampleRateStr.isEmpty()) {
                try {
                    // The sample rate is shown in kHz: 48000 becomes 48.0 through the
                    // text_khz_format resource.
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
                audioChannelsView.setText(formatChannelCount(channelsStr));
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


    public final void applyDisplayModeSwitch() {
        // Before Android 11 (API 30) the auto frame rate mode is forced to 0 and no controller is
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ObjectHolder.getInstance(this).setAutoFramerateMode(0);
            return;
        }
        // The controller is created only once and reused on later calls.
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

        // Any non-zero mode counts as enabled.
        boolean shouldEnable = currentMode != 0;
        controlsLayout.autoFrameRateEnabled = shouldEnable;
        controlsLayout.refreshToggle(shouldEnable);
    }

    public final void setSourceUrl(String url) {
        // selectedLanguage is replaced only by a non-empty value, but playback is started with the
        // given url either way, including null or empty.
        if (url != null && !url.isEmpty()) {
            this.selectedLanguage = url;
        }
        startPlayback(url);
    }

}
