/*
 * Shows the details screen for one series and lets the user pick an episode to play. onCreate
 * reads the series and the user and playlist IDs from the launching intent, falling back to the
 * session store for the IDs, then fills the header texts, rating, date and artwork. Episodes and
 * watch progress load on a single background executor, and both results go to a completion action
 * on the main executor. Episodes come from a per-series JSON cache when present; otherwise a
 * blocking server request fills the cache and the local database. The shared maps episodesBySeason
 * and episodeProgressMap feed the season adapter and the start/resume button search, and
 * onActivityResult updates progress after playback and reruns that search.
 */
package com.albevo.wave_iptv;

import androidx.appcompat.app.AlertDialog;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Fade;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.update.DispatchFunction;
import app.update.TypedLruCache;

import com.myapp.wave.R;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import broadcast.BroadcastHelper;

import app.ui.ActionClickListener3;
import app.ui.AuthCancelClickListener;
import ui.DataSupplier;
import app.ui.EpgStore;
import app.ui.FocusChangeListener2;
import ui.FragmentHolder;
import ui.ImageResultListener;
import ui.LoadCompletionAction;
import app.ui.Marker;
import app.ui.MovieFavoriteSync;
import ui.PosterLoadListener;
import app.ui.PremiumObserver;
import app.ui.ResultConsumer;
import ui.SeasonAdapter;
import app.ui.SerieDetailsClickListener;
import app.ui.SerieDetailsTask;
import app.ui.ViewActionTask;

import app.iptv.util.VignetteTransformation;


import api.XtreamClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;


import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.SessionManager2;

import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONObject;


import androidx.core.content.ContextCompat;

/**
 * Screen for a single series. It owns the header views, the season list and the two maps that
 * every episode-related method reads.
 */
public class SerieDetailsActivity extends BaseActivity implements Marker {
    private static final String TAG = "SerieDetailsActivity";

    /**
     * Copied from serie.seriesId in onCreate. It is used for the poster transition name, the
     * player intent and the episode load.
     */
    public int serieId;
    public SerieEntity serie;
    public ImageView posterImage;
    public ImageView backdropImage;
    public TextView nameView;
    public SeriesSummaryScrollView summaryView;

    public TextView releaseDateView;
    public TextView genreView;
    public TextView castView;
    public TextView directorView;

    public Button favoriteButton, trailerButton;
    public SeasonAdapter seasonAdapter;
    public RecyclerView episodesRecycler;

    public RecyclerView seasonsRecycler;

    /**
     * Season number to that season's episodes. setupStartResumeButton, setupSeasonAdapter and
     * onActivityResult read it, and setupSeasonAdapter recreates it if it is null.
     */
    public Map<Integer, List<EpisodeEntity>> episodesBySeason = new HashMap<>();
    public View loadingOverlay;
    /**
     * Episode id string to its progress entry. The cache path of loadEpisodesFromCacheOrApiSync
     * and updateEpisodeProgressMap write to it, and the button search and the adapter get copies.
     */
    public HashMap<String, EpisodeProgressEntity> episodeProgressMap = new HashMap<>();
    public AppDatabase database;
    /**
     * When true, updateSummaryScroll turns the summary's auto-scroll off instead of restarting it.
     */
    public boolean summaryLocked = false;

    // Constantes et configurations
    public static final RequestOptions DEFAULT_IMAGE_OPTIONS = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(Integer.MIN_VALUE, Integer.MIN_VALUE).lock();

    // BroadcastReceiver et threading
    public final FragmentHolder progressReceiver = new FragmentHolder(this, 2);
    /**
     * A single thread, so the episode load, the progress load and the start/resume search run one
     * at a time in the order they were submitted. onDestroy shuts it down.
     */
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that onActivityResult uses to run the delayed scroll to the returned
     * episode.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public RatingBar ratingBar;
    public TextView ratingValueView;
    /**
     * Guards removal of the loading overlay so it happens at most once.
     */
    public boolean loadingOverlayRemoved = false;

    /**
     * -1 means unknown. onCreate fills this from the intent or the session, and episode loading,
     * clicks and the resume search all refuse to run while it stays -1.
     */
    public long userId = -1;
    public long playlistId = -1;

    public boolean initialized = false;

    public ScrollView detailsScrollView;

    /**
     * Set only when both the episode list and the details scroll view exist. onDestroy removes it
     * from the decor view's tree observer.
     */
    public FocusChangeListener2 focusChangeListener;

    /**
     * Holds the task posted at the start of onCreate. startEnterTransitionOnce and onDestroy both
     * clear it.
     */
    public final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Makes startEnterTransitionOnce run its body only the first time it is called.
     */
    public boolean transitionStarted = false;


    /**
     * Sets up window transitions, resolves the session IDs, builds the header from the intent's
     * series, starts the async episode load and checks favourite state. It finishes the activity
     * early if the IDs or the series are missing.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // The shared-element enter transition waits until startEnterTransitionOnce releases it, so
        // the header image can load first.
        postponeEnterTransition();

        // Posted with zero delay, so it runs only after onCreate returns. startEnterTransitionOnce
        // removes it if the transition has already started.
        delayHandler.postDelayed(new SerieDetailsTask(this, 0), 0);
        // Window features have to be requested before any content is set, so this comes ahead of
        // setContentView.
        getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
        // Définition des transitions
        getWindow().setEnterTransition(new Fade().setDuration(300));
        getWindow().setExitTransition(new Fade().setDuration(300));

        // The superclass runs only after the window transitions are configured.
        super.onCreate(savedInstanceState);

        Log.d(TAG, "[PERF Serie] onCreate START");

        setContentView(R.layout.serie_details_screen);

        // --- Récupération des identifiants utilisateur/playlist ---
        SessionManager2 sessionManager = SessionManager2.getInstance(this);
        Intent intent = getIntent();
        // getLongExtra returns the default -1 when the extra is absent, so -1 doubles as the "not
        // passed" marker checked just below.
        userId = intent.getLongExtra("userId", -1L);
        playlistId = intent.getLongExtra("playlistId", -1L); // Utiliser -1L pour vérifier si non initialisé par intent

        // Si non trouvés dans l'intent, utiliser les valeurs de SessionManager
        if (userId == -1) userId = sessionManager.getUserId();
        if (playlistId == -1) playlistId = sessionManager.getPlaylistId();

        Log.d(TAG, "onCreate - IDs finaux utilisés: User=" + userId + ", Playlist=" + playlistId);

        // Vérification critique: ne pas continuer si les IDs ne sont pas valides
        if (userId == -1 || playlistId == -1) {
            // Without valid IDs, episode loading and progress lookups cannot be scoped, so the
            // screen closes. The return stops any further use of views that are not set up yet.
            Toast.makeText(this, getString(R.string.toast_erreur_de_session), Toast.LENGTH_SHORT).show();
            finish(); // Fermer l'activité si on ne peut pas identifier l'utilisateur/playlist
            return;
        }

        // --- Initialisation base de données et overlay ---
        database = AppDatabase.getInstance(getApplicationContext());

        // Ajouter l'overlay de chargement
        ViewGroup rootView = findViewById(android.R.id.content);
        // The overlay is inflated without attaching it and then added by hand as the last child of
        // the content root, so it draws over the screen.
        loadingOverlay = LayoutInflater.from(this).inflate(R.layout.loading_screen, rootView, false);
        rootView.addView(loadingOverlay);

        // --- Récupération de l'objet série depuis l'intent ---
        serie = getIntent().getParcelableExtra("selected_serie");
        // The series is required for every later step, including the title, images, episode load
        // and favourite check.
        if (serie == null) {
            Toast.makeText(this, getString(R.string.toast_erreur_impossible_de_charger_les_details_de_la_ser), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // --- Log des données reçues pour vérification ---
        String directorForLog = serie.director != null ? "'" + serie.director + "'" : "null";
        String actorsForLog = serie.cast != null ? "'" + serie.cast + "'" : "null";
        Log.d(TAG, "onCreate - Données SerieInfo reçues: Réalisateur=" + directorForLog + ", Acteurs=" + actorsForLog);
        // ---

        serieId = serie.seriesId; // Stocker l'ID de la série

        // --- Initialisation des vues ---
        backdropImage      = findViewById(R.id.ivBackdrop);
        posterImage        = findViewById(R.id.ivPoster);
        nameView           = findViewById(R.id.tvSerieName);
        summaryView        = findViewById(R.id.tvSerieSummary);
        releaseDateView    = findViewById(R.id.tvReleaseDate);
        // The rating bar and its numeric label are shown or hidden together by displaySerieInfo.
        ratingBar = (RatingBar) findViewById(R.id.tvRating);
        ratingValueView = (TextView) findViewById(R.id.tvRatingValue);
        genreView          = findViewById(R.id.tvSerieGenre);
        castView           = findViewById(R.id.tvCast);
        directorView       = findViewById(R.id.tvDirector);
        favoriteButton     = findViewById(R.id.btnFavorite);
        trailerButton      = findViewById(R.id.btnWatchTrailer);

        detailsScrollView  = findViewById(R.id.serieDetailsScrollView);
        seasonsRecycler    = findViewById(R.id.rvSeasonEpisodes);
        episodesRecycler   = findViewById(R.id.rvEpisodes);

        if (seasonsRecycler != null) {
            // Seasons scroll sideways, with items laid out left to right.
            seasonsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
        if (episodesRecycler != null && detailsScrollView != null) {
            // Listens to focus changes across the whole window, which D-pad navigation between
            // episodes and the scroll view relies on.
            focusChangeListener = new FocusChangeListener2(this, 3);
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        }

        // --- Enregistrement du Receiver ---
        BroadcastHelper.getInstance(this)
            .registerReceiver(progressReceiver, new IntentFilter("episode_progress_updated"));

        // --- Configuration des listeners ---
        if (summaryView != null) {
            // Made focusable and clickable so a remote or D-pad can select the summary, not just
            // touch.
            summaryView.setFocusable(true);
            summaryView.setFocusableInTouchMode(true);
            summaryView.setClickable(true);
            summaryView.setOnClickListener(new SerieDetailsClickListener(this, 0));
        }


        // Container for the action buttons. Its weight sum is raised below when the trailer button
        // is shown.
        LinearLayout btnContainer = (LinearLayout) findViewById(R.id.btnContainer);
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(new SerieDetailsClickListener(this, 1));
        }

        if (trailerButton != null && serie != null) {
            trailerButton.setVisibility(View.VISIBLE);
            trailerButton.setOnClickListener(new SerieDetailsClickListener(this, 2));
            // Ajuster le poids uniquement si le bouton est visible
            if (btnContainer != null) {
                // Three weight units are shared across the buttons once the trailer button is
                // visible.
                btnContainer.setWeightSum(3);
            }
        }



        // --- Affichage initial de l'UI (Méthodes critiques) ---
        Log.d(TAG, "[PERF Serie] Affichage initial UI START (avec données Intent)");
        // Transition name follows the pattern poster_serie_<id>; for example, series 42 gets
        // poster_serie_42.
        posterImage.setTransitionName("poster_serie_" + serieId);
        if (serie.title != null){
            nameView.setText(serie.title);
            nameView.setSelected(true);
        }

        // Times the text layout pass for the performance log only.
        long displayStartTime = System.currentTimeMillis();
        displaySerieInfo(serie);
        Log.d(TAG, "[PERF Serie] displaySerieInfo (données Intent): " + (System.currentTimeMillis() - displayStartTime) + " ms");

        String poster = serie.posterUrl;
        String backdrop = serie.backdropUrl;


        // Nettoyer les URLs avec la méthode cleanUrl
        backdrop = cleanUrl(backdrop);
        poster = cleanUrl(poster);

        Log.d(TAG, "URLs après nettoyage - Backdrop: " + backdrop + ", Poster: " + poster);

            // There are three layouts. With a usable backdrop, the backdrop is shown and the
            // poster view is hidden but still loaded. With only a poster, the poster is shown with
            // a vignette over a gradient header. With neither, both are blank and the transition
            // is released at once.
            if ((backdrop != null && !backdrop.isEmpty() && !backdrop.equals("[]"))) {
                backdrop = cleanUrl(backdrop);
                backdropImage.setVisibility(View.VISIBLE);
                posterImage.setVisibility(View.GONE);

                // Cross-fades over 300 ms and center-crops before the vignette, so the vignette is
                // drawn on the final cropped frame.
                Glide.with(this)
                        .load(backdrop)
                        .transition(DrawableTransitionOptions.withCrossFade(300))
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .transform(new MultiTransformation<>(
                                        new CenterCrop(),
                                        new VignetteTransformation())))
                        .listener(new ImageResultListener(1))
                        .into(backdropImage);
                if (poster != null && !poster.isEmpty()) {
                    // DEFAULT_IMAGE_OPTIONS is locked and requests the original image size. clone
                    // gives an unlocked copy, so placeholder and error can be added without
                    // touching the shared instance.
                    Glide.with(this)
                            .load(poster)
                            .apply(DEFAULT_IMAGE_OPTIONS.clone()
                                    .placeholder(android.R.color.transparent)
                                    .error(android.R.color.transparent))
                            .transition(DrawableTransitionOptions.withCrossFade(150))
                            .centerCrop()
                            .listener(new ImageResultListener(0))
                            .into(posterImage);
                } else {
                    Log.w(TAG, "SerieDetailsActivity: posterUrl est null ou vide (après backdrop).");
                    posterImage.setImageResource(android.R.color.transparent);
                }
            } else if (poster != null && !poster.isEmpty()) {
                // Same name pattern as the one set earlier, kept in a local because it is
                // reassigned below.
                String posterTransitionName = "poster_serie_" + serieId; // Définir le nom ici
                poster = cleanUrl(poster); // S'assurer qu'elle est nettoyée

                posterImage.setVisibility(View.VISIBLE);
                backdropImage.setVisibility(View.GONE);

                posterImage.setTransitionName(posterTransitionName);
                // In the poster-only layout, a gradient background fills the header where the
                // backdrop would be.
                findViewById(R.id.headerContainer).setBackgroundResource(R.drawable.poster_background_gradient);

                Glide.with(this)
                        .load(poster)
                        .transition(DrawableTransitionOptions.withCrossFade(300))
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .placeholder(android.R.color.transparent) // Placeholder initial
                                .error(android.R.color.transparent) // Image d'erreur
                                // Appliquer la vignette
                                .transform(new MultiTransformation<>(
                                        new CenterCrop(), // Créer une nouvelle instance
                                        new VignetteTransformation())))
                        .listener(new PosterLoadListener(this, 1))
                        .into(posterImage); // Charger dans le poster
            } else {
                // No image will load, so nothing else is waiting to release the postponed
                // transition; it is started here.
                backdropImage.setVisibility(View.GONE);
                posterImage.setImageResource(android.R.color.transparent);
                posterImage.setVisibility(View.VISIBLE);
                startEnterTransitionOnce();
            }

        // Supprimer l'overlay si ce n'est pas déjà fait
        if (!loadingOverlayRemoved && loadingOverlay != null) {
            ViewGroup loadingParent = (ViewGroup) loadingOverlay.getParent();
            if (loadingParent != null) {
                loadingParent.removeView(loadingOverlay);
            }
            loadingOverlayRemoved = true;
            loadingOverlay = null;
        }
        Log.d(TAG, "[PERF Serie] Affichage initial UI terminé.");


        // --- Lancement du chargement ASYNCHRONE des données restantes ---
        Log.d(TAG, "[PERF Serie] Lancement loadEpisodesAndProgressAsync avec UserID=" + userId + " PlaylistID=" + playlistId);
            // The results come back through the main executor, so they cannot arrive before
            // onCreate returns. The setupStartResumeButton call just below still sees the empty
            // initial episode map and puts the button in its disabled loading state.
            loadEpisodesAndProgressAsync();


        // --- Config Bouton Reprendre ---
        setupStartResumeButton();

        // --- Récupération des IDs une seconde fois ---
        userId = intent.getLongExtra("userId", -1);
        // The IDs are resolved again from the same intent extras, with the session store as
        // fallback.
        playlistId = intent.getLongExtra("playlistId", -1);
        // Même repli sur SessionManager que plus haut
        if (userId == -1) userId = sessionManager.getUserId();
        if (playlistId == -1) playlistId = sessionManager.getPlaylistId();
        Log.d(TAG, "onCreate - IDs récupérés: User=" + userId + ", Playlist=" + playlistId);

        // Vérifier à nouveau la validité après re-récupération
        if (userId == -1 || playlistId == -1) {
            Toast.makeText(this, getString(R.string.toast_erreur_de_session), Toast.LENGTH_SHORT).show();
            finish();
            return; // Important: sortir si invalide
        }


        // --- État Favori ---
        if (serie != null) {
            // Looks up favourite status by seriesId and passes the answer to a ResultConsumer
            // bound to this activity.
            MovieFavoriteSync.getInstance(this).checkFavorite(serie.seriesId, new ResultConsumer(this, 0));
        }
    }

    /**
     * Fills the text part of the header from one series. Each optional field hides its view when
     * it is missing, blank or unparsable, so no empty labels show.
     */
    private void displaySerieInfo(SerieEntity serie) {
        Log.d(TAG, "displaySerieInfo - Affichage infos textuelles pour: " + (serie != null ? serie.title : "null"));
        nameView.setText(serie.title);
        nameView.setSelected(true);

        if (serie.description != null && !serie.description.isEmpty()) {
            summaryView.setText(serie.description);
        } else {
            summaryView.setText(getString(R.string.btn_resume_indisponible));
        }

        // Note (sur 10, affichée sur 5 étoiles)
        if (serie.rating != null && !serie.rating.isEmpty()) {
            try {
                // The rating is stored out of 10 and shown on five stars; for example, "7.6" gives
                // 3.8 stars, and the label shows 7.6 through the format string. A value of 0 or
                // below, or non-numeric text, hides both views.
                float rating = Float.parseFloat(serie.rating);
                if (rating <= 0.0F) {
                    ratingBar.setVisibility(View.GONE);
                    ratingValueView.setVisibility(View.GONE);
                } else {
                    ratingBar.setRating(rating / 2.0F);
                    ratingValueView.setText(String.format(Locale.getDefault(), getString(R.string.text_note_format), rating));
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingValueView.setVisibility(View.VISIBLE);
                }
            } catch (NumberFormatException e) {
                ratingBar.setVisibility(View.GONE);
                ratingValueView.setVisibility(View.GONE);
            }
        } else {
            ratingBar.setVisibility(View.GONE);
            ratingValueView.setVisibility(View.GONE);
        }

        // Date de sortie
        if (serie.releaseDate != null && !serie.releaseDate.isEmpty() && !serie.releaseDate.equalsIgnoreCase("null")) {
            String dateText = serie.releaseDate;
            if (dateText != null && !dateText.isEmpty()) {
                Log.v(TAG, "formatAndDisplayDate - Tentative formatage pour: '" + dateText + "'");
                try {
                    // An ISO date such as "2019-04-07" becomes "07/04/2019" in the default locale.
                    // parse reads from the start of the text, so "2019-04-07 10:00" also succeeds.
                    Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateText);
                    dateText = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
                } catch (ParseException e) {
                    // If the date is not ISO, it is reparsed as day/month/year to normalise it.
                    // SimpleDateFormat is lenient by default, so "7/4/2019" comes out as
                    // "07/04/2019". If both parses fail, the raw text is shown.
                    try {
                        DateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        dateText = format.format(format.parse(dateText));
                    } catch (ParseException ignored) {
                        // Garder le texte tel quel
                    }
                }
                releaseDateView.setText(dateText);
                Log.v(TAG, "formatAndDisplayDate - Résultat: '" + dateText + "'");
                releaseDateView.setVisibility(View.VISIBLE);
            } else {
                releaseDateView.setVisibility(View.GONE);
            }
        } else {
            releaseDateView.setVisibility(View.GONE);
        }

        String genre = serie.genre;
        if (genre != null && !genre.isEmpty()) {
            // The genre string is placed into a localised format resource.
            genreView.setText(String.format(getString(R.string.text_genres_format), genre));
            genreView.setVisibility(View.VISIBLE);
        } else {
            genreView.setVisibility(View.GONE);
        }

        String cast = serie.cast;
        if (cast != null && !cast.isEmpty()) {
            // With more than three comma-separated names, only the first three are shown, trimmed;
            // for example, "A, B, C, D" shows as "A, B, C". With three or fewer, the raw string is
            // kept as it is.
            String[] actors = cast.split(",");
            String shownCast = actors.length > 3 ? actors[0].trim() + ", " + actors[1].trim() + ", " + actors[2].trim() : cast;
            castView.setText(String.format(getString(R.string.text_casting_format), shownCast));
            castView.setVisibility(View.VISIBLE);
        } else {
            castView.setVisibility(View.GONE);
        }

        String director = serie.director;
        if (director != null && !director.isEmpty()) {
            // The icon sits at the start of the text with 16 pixels of padding.
            directorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_director, 0, 0, 0);
            directorView.setCompoundDrawablePadding(16);
            directorView.setText(joinFirstNames(2, director));
            directorView.setVisibility(View.VISIBLE);
        } else {
            directorView.setVisibility(View.GONE);
        }

        // The genre, cast and director views are set again here, so these blocks decide their
        // final text and visibility. They also reject "null" and "[]"; for example, a cast of "A,
        // B, C, D" ends up as "A, B, C" without the casting format.
        String genreList = serie.genre;
        if (genreList != null && !genreList.isEmpty() && !genreList.equalsIgnoreCase("null") && !genreList.equals("[]")) {
            genreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_genre, 0, 0, 0);
            genreView.setCompoundDrawablePadding(16);
            // At most three genres are shown, joined with ", ".
            genreView.setText(joinFirstNames(3, genreList));
            genreView.setVisibility(View.VISIBLE);
        } else {
            genreView.setVisibility(View.GONE);
        }

        String castList = serie.cast;
        if (castList != null && !castList.isEmpty() && !castList.equalsIgnoreCase("null") && !castList.equals("[]")) {
            castView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_people, 0, 0, 0);
            castView.setCompoundDrawablePadding(16);
            castView.setText(joinFirstNames(3, castList));
            castView.setVisibility(View.VISIBLE);
        } else {
            castView.setVisibility(View.GONE);
        }

        String directorList = serie.director;
        if (directorList != null && !directorList.isEmpty() && !directorList.equalsIgnoreCase("null") && !directorList.equals("[]")) {
            directorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_director, 0, 0, 0);
            directorView.setCompoundDrawablePadding(16);
            // At most two directors are shown; for example, "X, Y, Z" gives "X, Y".
            directorView.setText(joinFirstNames(2, directorList));
            directorView.setVisibility(View.VISIBLE);
        } else {
            directorView.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the summary scroll and rebuilds the start/resume button each time the screen comes
     * back, for example after returning from the player.
     */
    @Override
    public final void onResume() {
        super.onResume();
        updateSummaryScroll();
        Log.d(TAG, "onResume - Appel à setupStartResumeButton");
        setupStartResumeButton();

        // Force un rechargement si nécessaire
        if (episodesBySeason == null) {
            loadEpisodesAndProgressAsync();
            BroadcastHelper.getInstance(this);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (serie != null) {
            MovieFavoriteSync syncManager = MovieFavoriteSync.getInstance(this);
            // LiveData ties this observer to the activity lifecycle, so it only gets updates while
            // the activity is started.
            syncManager.favoriteState.observe(this, new PremiumObserver(this, 6));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Suspend le défilement automatique lorsque l'activité est en pause
        if (summaryView != null) {
            // Stops the summary auto-scroll so it does not keep running while the screen is not in
            // front.
            summaryView.stopScrolling();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate for "episode_progress_updated".
        BroadcastHelper.getInstance(this).unregisterReceiver(progressReceiver);
        if (focusChangeListener != null) {
            ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            // Removing a listener from a tree observer that is no longer alive throws, so the
            // check comes first.
            if (observer.isAlive()) {
                observer.removeOnGlobalFocusChangeListener(focusChangeListener);
            }
            focusChangeListener = null;
        }

        // Vider le gestionnaire pour éviter les fuites de mémoire
        delayHandler.removeCallbacksAndMessages(null);
        // Lets queued tasks finish but accepts no new ones.
        loadExecutor.shutdown();
    }

    /**
     * A held Back key, with a repeat count of 1 or more, opens an exit dialog instead of leaving.
     * A single short press has repeat count 0 and goes to the default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Appui long sur Retour : proposer de quitter
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 1) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
            TextView titleView = (TextView) dialogView.findViewById(R.id.tvExitTitle);
            TextView messageView = (TextView) dialogView.findViewById(R.id.tvExitMessage);
            Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
            // Each button is optional in the layout, so its listener is attached only when it is
            // found.
            Button confirmButton = (Button) dialogView.findViewById(R.id.btnConfirm);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new AuthCancelClickListener(dialog, 6));
            }
            if (confirmButton != null) {
                confirmButton.setOnClickListener(new ActionClickListener3(this, dialog, 7));
            }
            // Focus goes to confirm after the dialog is shown so the remote lands on it straight
            // away.
            dialog.show();
            if (confirmButton != null) {
                confirmButton.requestFocus();
            }
            // Returning true consumes the long press so the default Back handling does not also
            // close the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the episode supplier and then the progress supplier on the single load thread. When
     * both are done, their futures go to the completion action on the main thread, and a failure
     * in either supplier or in that action reaches the exceptionally handler.
     */
    public final void loadEpisodesAndProgressAsync() {
        // Lancer les deux tâches sur l'exécuteur et attendre leur complétion
        CompletableFuture<HashMap<Integer, List<EpisodeEntity>>> episodesFuture =
                CompletableFuture.supplyAsync(new DataSupplier(this, 0), loadExecutor);

        CompletableFuture<HashMap<Integer, EpisodeProgressEntity>> progressFuture =
                CompletableFuture.supplyAsync(new DataSupplier(this, 1), loadExecutor);

        // Combiner les résultats une fois que les deux tâches sont terminées
        CompletableFuture.allOf(episodesFuture, progressFuture)
                .thenAcceptAsync(new LoadCompletionAction(this, episodesFuture, progressFuture, 7), ContextCompat.getMainExecutor(this))
                .exceptionally(new DispatchFunction(this, 6));
    }


    /**
     * A blocking load that must run off the main thread. It returns season number to episodes, or
     * an empty map when the series ID is 0 or less, when the user or playlist ID is -1, when
     * server details are missing, or when loading fails. Because parseEpisodes writes straight
     * into result, a failure after parsing still returns the seasons parsed so far.
     */
    public final HashMap<Integer, List<EpisodeEntity>> loadEpisodesFromCacheOrApiSync(int serieId) {
        HashMap<Integer, List<EpisodeEntity>> result = new HashMap<>();

        // Vérifications des paramètres
        if (serieId <= 0) {
            Log.e(TAG, "loadEpisodesFromCacheOrApiSync - ID série invalide: " + serieId);
            return result;
        }

        if (userId == -1 || playlistId == -1) {
            Log.e(TAG, "loadEpisodesFromCacheOrApiSync - IDs utilisateur/playlist invalides: " + userId + "/" + playlistId);
            return result;
        }

        try {
            Log.d(TAG, "loadEpisodesFromCacheOrApiSync - Démarrage chargement pour SerieID=" + serieId +
                    ", User=" + userId + ", Playlist=" + playlistId);

            // 1. Tentative de chargement depuis le cache
            EpgStore cacheManager = EpgStore.getInstance(this);
            Integer cacheKey = serieId;
            // The cache is keyed by the integer series ID and holds the full series-info JSON.
            JSONObject seriesInfo = (JSONObject) ((TypedLruCache) cacheManager.first).get(cacheKey);

            if (seriesInfo != null) {
                JSONObject episodesData = seriesInfo.optJSONObject("episodes");

                if (episodesData != null) {
                    // Parser les épisodes
                    ArrayList<EpisodeEntity> episodes = parseEpisodes(serieId, episodesData, result);

                    Log.d(TAG, "loadEpisodesFromCacheOrApiSync - Épisodes chargés depuis le cache: " + episodes.size());

                    // A cache hit with no parsable episodes falls through to the server request
                    // below.
                    if (!episodes.isEmpty()) {
                        // Mettre à jour ces données avec les IDs corrects
                        for (EpisodeEntity ep : episodes) {
                            // The episodes are stamped with the current session's IDs before being
                            // saved, so the stored rows belong to this user and playlist.
                            ep.userId = userId;
                            ep.playlistId = playlistId;
                        }

                        // Sauvegarde en base de façon synchrone
                        database.getEpisodeDao().insertAll(episodes);

                        // Charger les progressions correspondantes
                        List<EpisodeProgressEntity> progressList =
                                database.getEpisodeProgressDao().getEpisodeProgressList(userId, playlistId, String.valueOf(serieId));

                        // Mise à jour de la map globale de progression
                        for (EpisodeProgressEntity progress : progressList) {
                            // Only the cache path loads stored progress here. Entries with an
                            // episode ID already in the map are replaced.
                            episodeProgressMap.put(progress.getEpisodeId(), progress);
                        }

                        Log.d(TAG, "loadEpisodesFromCacheOrApiSync - " + progressList.size() +
                                " progressions chargées pour " + episodes.size() + " épisodes");

                        return result;
                    }
                }
            }

            // 2. Si le cache ne contient pas les données, chargement depuis l'API (de façon synchrone)
            String cachedServerUrl = getIntent().getStringExtra("serverUrl");
            String serverUsername = getIntent().getStringExtra("username");
            String serverPassword = getIntent().getStringExtra("password");

            if (cachedServerUrl == null || serverUsername == null || serverPassword == null) {
                Log.e(TAG, "loadEpisodesFromCacheOrApiSync - Infos serveur id manquantes, impossible de charger depuis l'API");
                return result;
            }

            // Appel API synchrone (bloquant)
            try {
                XtreamClient api = new XtreamClient(cachedServerUrl, serverUsername, serverPassword);

                // Attendre le résultat (bloquant)
                JSONObject apiResponse = (JSONObject) api.getSeriesInfo(serieId).get();

                if (apiResponse != null) {
                    // Mettre en cache pour les prochains accès
                    EpgStore.getInstance(this).putSeriesInfo(serieId, apiResponse);

                    // Extraire et parser les épisodes
                    JSONObject episodesData = apiResponse.optJSONObject("episodes");
                    if (episodesData != null) {
                        ArrayList<EpisodeEntity> episodes = parseEpisodes(serieId, episodesData, result);

                        Log.d(TAG, "loadEpisodesFromCacheOrApiSync - Épisodes chargés depuis l'API: " + episodes.size());

                        if (!episodes.isEmpty()) {
                            // Mettre à jour ces données avec les IDs corrects
                            for (EpisodeEntity ep : episodes) {
                                ep.userId = userId;
                                ep.playlistId = playlistId;
                            }

                            // Sauvegarde synchrone
                            database.getEpisodeDao().insertAll(episodes);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "loadEpisodesFromCacheOrApiSync - Erreur lors du chargement depuis l'API", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadEpisodesFromCacheOrApiSync - Erreur lors du chargement depuis le cache", e);
        }

        return result;
    }

    /**
     * Builds the player intent for one episode, with resume state taken from episodeProgressMap,
     * and starts it with request code 1001, which onActivityResult matches.
     */
    public final void onEpisodeClick(EpisodeEntity episode) {
        // Vérifier que userId et playlistId sont valides avant de lancer le player
        Log.d(TAG, "onEpisodeClick - IDs au moment du clic: User=" + userId + ", Playlist=" + playlistId);
        if (userId == -1 || playlistId == -1) {
            Log.e(TAG, "onEpisodeClick: User/Playlist ID invalide.");
            Toast.makeText(this, getString(R.string.toast_erreur_de_session), Toast.LENGTH_SHORT).show();
            return;
        }

        if (summaryView != null) {
            // The summary stops auto-scrolling before the player opens.
            summaryView.stopScrolling();
        }

        String episodeId = episode.id;
        String cachedServerUrl = getIntent().getStringExtra("serverUrl");
        String serverUsername = getIntent().getStringExtra("username");
        String serverPassword = getIntent().getStringExtra("password");

        // An episode with no container extension is requested as "mp4".
        String extension = episode.getContainerExtension().isEmpty() ? "mp4" : episode.getContainerExtension();


        Intent videoIntent = new Intent(this, VideoPlayerActivity.class);
        videoIntent.putExtra("episodeId", episodeId);
        videoIntent.putExtra("serieId", serieId);
        videoIntent.putExtra("episodeTitle", episode.getTitle());
        videoIntent.putExtra("container_extension", extension);
        // This produces titles such as "Name - S2E5" from the title, the season and the episode
        // number.
        videoIntent.putExtra("filmName", serie.title + " - S" + episode.season + "E" + episode.episodeNum);

        // Ajout de la position de départ et état de reprise
        long startPosition = 0;
        boolean shouldResume = false;
        EpisodeProgressEntity progressEntity = episodeProgressMap.get(episodeId);

        // Playback resumes only from a positive position on an episode not marked watched. For
        // example, a progress of 125000 on an unwatched episode gives start_position 125000 and
        // should_resume true; a watched episode starts from 0.
        if (progressEntity != null && progressEntity.getProgress() > 0 && !progressEntity.isWatched()) {
            startPosition = progressEntity.getProgress();
            shouldResume = true;
        }

        videoIntent.putExtra("start_position", startPosition);
        videoIntent.putExtra("should_resume", shouldResume);
        videoIntent.putExtra("direct_episode_click", true); // Indique que c'est un clic direct

        videoIntent.putExtra("userId", userId);
        videoIntent.putExtra("playlistId", playlistId);

        // The server extras are forwarded only when present, so the player gets the same
        // connection details this screen was given.
        if (cachedServerUrl != null) videoIntent.putExtra("serverUrl", cachedServerUrl);
        if (serverUsername != null) videoIntent.putExtra("username", serverUsername);
        if (serverPassword != null) videoIntent.putExtra("password", serverPassword);

        startActivityForResult(videoIntent, 1001);
    }

    /**
     * Finds the next episode to offer on the start/resume button. The maps are copied on the main
     * thread and the search runs on the load thread, behind any load still queued there.
     */
    public final void setupStartResumeButton() {
        // Récupérer une référence au bouton existant, ne pas le créer.
        Button startResumeButton = findViewById(R.id.btnStartResume);

        // Utiliser une référence locale pour les threads suivants
        final Button localStartResumeButton = startResumeButton;

        if (localStartResumeButton == null) {
            android.util.Log.e(TAG, "setupStartResumeButton - Erreur critique: Bouton R.id.btnStartResume non trouvé!");
            return;
        }

        // Log les IDs utilisateur/playlist actuels pour le débogage
        Log.d(TAG, "setupStartResumeButton - Démarrage méthode. User=" + userId + ", Playlist=" + playlistId);

        // All of the series, both IDs and a non-empty episode map are needed. Otherwise the button
        // is left in a disabled loading state until a later call.
        if (serie != null && userId != -1 && playlistId != -1 && episodesBySeason != null && !episodesBySeason.isEmpty()) {

            // Copie défensive pour éviter ConcurrentModificationExceptions si les listes internes changent pendant l'exécution du Runnable
            final HashMap<Integer, List<EpisodeEntity>> episodesCopy = new HashMap<>();
            for (Map.Entry<Integer, List<EpisodeEntity>> entry : episodesBySeason.entrySet()) {
                // Créer une nouvelle ArrayList pour chaque liste d'épisodes
                List<EpisodeEntity> originalList = entry.getValue();
                // Each season list is copied so that changes to the originals do not reach the
                // background search. A null list becomes an empty one.
                episodesCopy.put(entry.getKey(), originalList != null ? new ArrayList<>(originalList) : new ArrayList<>());
            }
            // Copie défensive de la map de progression aussi
            final HashMap<java.lang.String, EpisodeProgressEntity> progressCopy = new HashMap<>(episodeProgressMap);

            Log.d(TAG, "setupStartResumeButton - Lancement recherche pour SerieID=" + serie.seriesId);

            Runnable findAndSetupButton = new androidx.media3.exoplayer.audio.i_2(17, this, progressCopy, episodesCopy, localStartResumeButton);

            // Exécuter le Runnable hors du thread UI
            loadExecutor.execute(findAndSetupButton);

        } else {
            // Gérer le cas où les données nécessaires ne sont pas prêtes
            android.util.Log.w(TAG, "setupStartResumeButton: Abandon car préconditions non remplies. "
                    + "SerieInfo? " + (serie != null)
                    + ", UserOK? " + (userId != -1)
                    + ", PlaylistOK? " + (playlistId != -1)
                    + ", EpisodesMap? " + (episodesBySeason != null && !episodesBySeason.isEmpty()));

            // Mettre à jour l'état initial du bouton si on n'a pas pu commencer
            localStartResumeButton.setText(getString(R.string.btn_chargement));
            // The click listener is cleared so a stale action cannot run while no episode has been
            // chosen.
            localStartResumeButton.setEnabled(false);
            localStartResumeButton.setOnClickListener(null);
        }
    }

    /**
     * Returns the first episode not yet watched, by ascending season and then by the sort below,
     * or null when the map is empty or every episode counts as watched. An episode counts as
     * watched when its progress entry says so, or when progress has reached a duration above zero;
     * with no entry, the episode's own flag decides. For example, duration 2400 with progress 2400
     * counts as watched, and duration 0 with progress 500 does not.
     */
    public static EpisodeEntity findNextUnwatchedEpisode(HashMap<Integer, List<EpisodeEntity>> seasonsMap,
                                                         HashMap<java.lang.String, EpisodeProgressEntity> progressMap) {
        if (seasonsMap.isEmpty()) return null;

        // Trier les saisons par numéro croissant
        List<Integer> sortedSeasons = new ArrayList<>(seasonsMap.keySet());
        // HashMap keys have no order, so the seasons are sorted explicitly; for example, keys {3,
        // 1, 2} are visited as 1, 2, 3.
        Collections.sort(sortedSeasons);

        // Parcourir les saisons dans l'ordre croissant
        for (int seasonNum : sortedSeasons) {
            List<EpisodeEntity> episodes = seasonsMap.get(seasonNum);
            // Empty or null seasons are skipped, so a later season can still supply the result.
            if (episodes == null || episodes.isEmpty()) continue;

            // Trier explicitement les épisodes par numéro d'épisode croissant
            List<EpisodeEntity> sortedEpisodes = new ArrayList<>(episodes);
            Collections.sort(sortedEpisodes, new androidx.media3.datasource.cache.a_2(18));

            // Parcourir les épisodes de cette saison dans l'ordre croissant
            for (EpisodeEntity episode : sortedEpisodes) {
                EpisodeProgressEntity progress = progressMap.get(episode.id); // Utiliser progressMap passée

                boolean isWatched = false;
                if (progress != null) {
                    if (progress.isWatched()) {
                        isWatched = true;
                    } else {
                        long duration = progress.getDuration();
                        long currentProgress = progress.getProgress();
                        // Considéré comme vu si la progression atteint la fin
                        if (duration > 0 && currentProgress >= duration) {
                            isWatched = true;
                        }
                    }
                } else {
                    // Si pas de progression, utiliser l'état vu de l'épisode
                    isWatched = episode.isWatched;
                }

                // Si l'épisode n'est pas marqué comme vu dans cette map
                if (!isWatched) {
                    Log.d(TAG, "findNextUnwatchedEpisodeInMemory: trouvé -> S" + episode.season + "E" + episode.episodeNum);
                    return episode; // Retourner le premier trouvé dans l'ordre croissant
                }
            }
        }

        return null; // Tous les épisodes de la map sont marqués comme vus
    }

    /**
     * Turns the episodes JSON, an object of season key to episode array, into EpisodeEntity
     * objects. Each one is added both to the returned flat list and to resultMap under its season.
     * A non-numeric season key or a bad entry ends that season's loop, and the episodes already
     * added from that season stay in both collections.
     */
    public final ArrayList<EpisodeEntity> parseEpisodes(int seriesId, JSONObject episodesData,
                                                        HashMap<Integer, List<EpisodeEntity>> resultMap) {
        ArrayList<EpisodeEntity> allEpisodes = new ArrayList<>();

        Iterator<String> seasonKeys = episodesData.keys();
        while (seasonKeys.hasNext()) {
            String seasonKey = seasonKeys.next();
            try {
                // A key such as "2" becomes season 2. A key that is not a number throws and skips
                // the whole season.
                int seasonNumber = Integer.parseInt(seasonKey);
                JSONArray seasonEpisodes = episodesData.getJSONArray(seasonKey);

                for (int i = 0; i < seasonEpisodes.length(); i++) {
                    JSONObject episodeData = seasonEpisodes.getJSONObject(i);

                    EpisodeEntity episode = new EpisodeEntity();
                    // A missing id throws, which ends the loop for the rest of this season.
                    episode.id = episodeData.getString("id");
                    episode.userId = userId;
                    episode.playlistId = playlistId;
                    episode.serieId = String.valueOf(seriesId);
                    episode.season = seasonNumber;
                    // A missing episode_num falls back to the position in the array plus one, so
                    // the third entry becomes 3, and its default title becomes "Episode 3".
                    episode.episodeNum = episodeData.optInt("episode_num", i + 1);
                    episode.title = episodeData.optString("title", "Episode " + episode.episodeNum);
                    episode.containerExtension = episodeData.optString("container_extension", "");
                    episode.added = episodeData.optString("added", "");



                    JSONObject episodeInfo = episodeData.optJSONObject("info");
                    if (episodeInfo != null) {
                        episode.durationSecs = episodeInfo.optInt("duration_secs", 0);
                        episode.duration = episodeInfo.optString("duration", "");

                        // The thumbnail is set only from a non-empty movie_image, so an episode
                        // without one keeps its default value.
                        String imageUrl = episodeInfo.optString("movie_image", "");
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            episode.thumbnailUrl = imageUrl;
                        }
                    }

                    allEpisodes.add(episode);

                    // Appends to the season's list, creating it on first use. Repeated IDs are not
                    // merged.
                    resultMap.computeIfAbsent(seasonNumber, k -> new ArrayList<>()).add(episode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Erreur parsing saison/épisodes pour clé: " + seasonKey, e);
            }
        }

        return allEpisodes;
    }

    /**
     * Releases the postponed enter transition at most once, whichever caller gets there first, and
     * cancels the task still pending on delayHandler.
     */
    public final void startEnterTransitionOnce() {
        if (!transitionStarted) {
            transitionStarted = true;
            startPostponedEnterTransition();
            // Supprimer tous les callbacks potentiels sur le Handler
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    public static String cleanUrl(String url) {
        if (url == null) return null;
        // Si l'URL est entourée de crochets, il s'agit d'un tableau
        if (url.startsWith("[") && url.endsWith("]")) {
            try {
                // Suppression des crochets et des guillemets
                String cleaned = url.replace("[", "").replace("]", "").replace("\"", "");
                url = cleaned;
            } catch (Exception e) {
                // Ignorer les erreurs de parsing
            }
        }
        // Turns JSON-escaped slashes back into plain ones.
        url = url.replace("\\/", "/");

        if (url.startsWith("\"") && url.endsWith("\"")) {
            // Strips one pair of surrounding quotes that were left when the value was not
            // bracketed.
            url = url.substring(1, url.length() - 1);
        }

        return (!url.isEmpty() && url.startsWith("http")) ? url : null;
    }

    /**
     * Restarts the summary auto-scroll from the top when the text is longer than its collapsed
     * height and auto-scroll is enabled. When the summary is locked, auto-scroll is switched off,
     * and nothing here turns it back on.
     */
    public final void updateSummaryScroll() {
        if (summaryView == null) return;

        if (!summaryLocked) {
            if (summaryView.getLineCount() > summaryView.maxCollapsedLines) {
                if (summaryView.autoScrollEnabled) {
                    summaryView.stopScrolling();
                    // Scrolling back to the top before scheduling makes every restart begin from
                    // the first line.
                    summaryView.scrollTo(0,0);
                    summaryView.autoScrollPending = true;
                    summaryView.scheduleAutoScroll();
                }
            }
        } else {
            summaryView.autoScrollEnabled = false;
            summaryView.stopScrolling();
        }
    }

    public final void updateFavoriteButton(boolean isFavorite) {
        if (favoriteButton != null) {
            // The label is always the same; only the filled or empty star shows the state.
            favoriteButton.setText(getString(R.string.btn_favoris));
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(isFavorite ? R.drawable.ic_star_filled : R.drawable.ic_star_empty, 0, 0, 0);
        }
    }

    /**
     * Joins at most count trimmed names from a comma-separated string. For example, (2, "Ann, Bob,
     * Cy") gives "Ann, Bob", a count of 0 gives "", and "A,,B" with count 3 gives "A, , B".
     */
    public static String joinFirstNames(int count, String commaSeparated) {
        if (commaSeparated == null || commaSeparated.isEmpty()) return "";
        String[] names = commaSeparated.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(names.length, count); i++) {
            if (i > 0) sb.append(", ");
            sb.append(names[i].trim());
        }
        return sb.toString();
    }

    /**
     * Every return from the player, request code 1001, refreshes the summary scroll. Progress is
     * applied only on RESULT_OK with data: the in-memory progress map is updated, the adapter gets
     * the new map, the episode's season is selected and expanded, and the resume button is
     * recomputed.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            updateSummaryScroll();
        }
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            // Récupérer les informations du résultat
            String episodeId = data.getStringExtra("episodeId");
            long progress = data.getLongExtra("progress", 0);
            long duration = data.getLongExtra("duration", 0);
            boolean isWatched = data.getBooleanExtra("isWatched", false);
            int lastWatchedSeason = data.getIntExtra("lastWatchedSeason", -1);
            int lastWatchedEpisodeNum = data.getIntExtra("lastWatchedEpisodeNum", -1);

            Log.d(TAG, "onActivityResult - Reçu de VideoPlayer: EpID=" + episodeId + ", Prog=" + progress + ", Dur=" + duration + ", Vu=" + isWatched);
            Log.d(TAG, "onActivityResult - Rappel des IDs de session actifs: User=" + userId + ", Playlist=" + playlistId);

            Log.d(TAG, String.format("Retour du lecteur vidéo : episodeId=%s, progress=%d, duration=%d, isWatched=%b, lastSeason=%d, lastEp=%d", episodeId, progress, duration, isWatched, lastWatchedSeason, lastWatchedEpisodeNum));

            if (episodeId != null) {
                updateEpisodeProgressMap(episodeId, progress, duration, isWatched);

                if (seasonAdapter != null) {
                    seasonAdapter.updateProgressMap(episodeProgressMap);

                    // A linear search over all seasons; -1 means the returned episode is not in
                    // the current map, and then no season changes.
                    int seasonContainingEpisode = -1;
                    if (episodesBySeason != null) {
                        for (Map.Entry<Integer, List<EpisodeEntity>> entry : episodesBySeason.entrySet()) {
                            for (EpisodeEntity episode : entry.getValue()) {
                                if (episode.id.equals(episodeId)) {
                                    seasonContainingEpisode = entry.getKey();
                                    break; // Saison trouvée
                                }
                            }
                            if (seasonContainingEpisode != -1) break; // Sortir de la boucle for externe aussi
                        }
                    }

                    Log.d(TAG, "onActivityResult - Saison trouvée pour l'épisode: " + seasonContainingEpisode);

                    if (seasonContainingEpisode != -1) {
                        // Mettre à jour la sélection et l'expansion dans SeasonAdapter
                        seasonAdapter.selectSeason(seasonContainingEpisode);
                        seasonAdapter.expandSeason(seasonContainingEpisode); // Étend cette saison

                        // Faire défiler vers l'épisode après un court délai, le temps que l'interface se mette à jour
                        mainHandler.postDelayed(new ViewActionTask(this, episodeId, 13), 150); // Délai de 150ms
                    }
                }

                // setupStartResumeButton dépend de episodeProgressMap
                Log.d(TAG, "onActivityResult - Appel à setupStartResumeButton après mise à jour");
                // The button search reads episodeProgressMap, so it runs again after the update to
                // reflect the new progress.
                setupStartResumeButton();
            }
        }

    }

    /**
     * Updates the in-memory progress for one episode, adding an entry for the current user and
     * playlist if there was none. Existing entries also get their last-watched date set to now.
     * Nothing is written to the database here.
     */
    private void updateEpisodeProgressMap(String episodeId, long progress,
                                          long duration, boolean isWatched) {
        if (episodeProgressMap == null) return;

        EpisodeProgressEntity entity = episodeProgressMap.get(episodeId);

        if (entity == null) {
            entity = new EpisodeProgressEntity(
                    userId,
                    playlistId,
                    episodeId,
                    progress,
                    duration,
                    isWatched
            );
            Log.d(TAG, "updateEpisodeProgressMap: Nouvelle entrée créée pour episodeId=" + episodeId);
        } else {
            entity.setProgress(progress);
            entity.setDuration(duration);
            entity.setWatched(isWatched);
            entity.setLastWatchedDate(new Date());
            Log.d(TAG, "updateEpisodeProgressMap: Entrée existante mise à jour pour episodeId=" + episodeId);
        }

        episodeProgressMap.put(episodeId, entity);
    }

    /**
     * Builds the season adapter from episodesBySeason. With no episodes, it only makes sure both
     * maps exist and returns without creating an adapter.
     */
    public final void setupSeasonAdapter() {
        if (episodesBySeason == null || episodesBySeason.isEmpty()) {
            Log.w(TAG, "setupSeasonAdapter - episodesMap est null ou vide. Impossible de configurer l'adapter.");
            // Assurer que les episodesBySeason et episodeProgressMap sont des HashMap vides si ce n'est pas déjà le cas
            if (episodesBySeason == null) {
                episodesBySeason = new HashMap<>();
            }
            if (episodeProgressMap == null) {
                episodeProgressMap = new HashMap<>();
            }
            return;
        }

        Log.d(TAG, "setupSeasonAdapter - Configuration avec " + episodesBySeason.size() + " saisons et " + episodeProgressMap.size() + " progressions.");

        // Déboguer un échantillon des données de progression
        if (episodeProgressMap.isEmpty()) {
            Log.w(TAG, "setupSeasonAdapter - Attention: episodeProgressMap est vide lors de la configuration de l'adapter!");
        } else {
            // Juste pour vérification rapide du contenu
            Map.Entry<String, EpisodeProgressEntity> firstEntry = episodeProgressMap.entrySet().iterator().next();
            Log.d(TAG, "setupSeasonAdapter - Exemple de progression: EpID=" + firstEntry.getKey() +
                    " Prog=" + firstEntry.getValue().getProgress() +
                    " Vu=" + firstEntry.getValue().isWatched());
        }

        // Convertir HashMap<Integer, List<EpisodeEntity>> en Map<Integer, List<SerieEntity>>
        Map<Integer, java.util.List<SerieEntity>> adaptedMap = new HashMap<>();
        for (Map.Entry<Integer, List<EpisodeEntity>> entry : episodesBySeason.entrySet()) {
            ArrayList<SerieEntity> adaptedList = new ArrayList<>();
            for (EpisodeEntity episode : entry.getValue()) {
                // Convertir EpisodeEntity en SerieEntity
                SerieEntity adapted = new SerieEntity();
                adapted.seriesId = Integer.parseInt(episode.id);
                try { adapted.seasonCount = Integer.parseInt(episode.getSerieId()); } catch (NumberFormatException ignored) {}
                adapted.title = episode.getTitle();
                adapted.watchedEpisodes = episode.season;
                adapted.totalEpisodes = episode.episodeNum;
                adapted.language = episode.getContainerExtension();
                adapted.runtime = episode.durationSecs;
                adaptedList.add(adapted);
            }
            adaptedMap.put(entry.getKey(), adaptedList);
        }

        // Création de l'adapter avec la map d'épisodes d'origine
        String cover = (serie != null) ? serie.posterUrl : "";

        // Passer une COPIE de episodeProgressMap pour éviter les modifications concurrentes ou les erreurs de mutation.
        HashMap<java.lang.String, EpisodeProgressEntity> initialProgressMapCopy = new HashMap<>(episodeProgressMap);
        Log.d(TAG, "setupSeasonAdapter - Création SeasonAdapter avec une COPIE de ProgressMap (taille: " + initialProgressMapCopy.size() + ")");

        seasonAdapter = new SeasonAdapter(this, episodesBySeason, cover, initialProgressMapCopy);
        // The activity itself is passed as the adapter's episode click listener.
        seasonAdapter.setOnEpisodeClickListener(this);

        // Définir le RecyclerView de l'adapter avant de l'utiliser
        seasonAdapter.recyclerView = seasonsRecycler;
        seasonsRecycler.setAdapter(seasonAdapter);
    }
}
