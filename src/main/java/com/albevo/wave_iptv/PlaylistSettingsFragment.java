package com.albevo.wave_iptv;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelProvider;

import com.myapp.wave.R;

import model.ContentType;
import model.UpdateState;
import model.UpdateStatus;

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory;
import viewmodel.UpdateStateCollector;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;

import app.ui.ParseTargets;
import app.ui.DeferredFragmentUpdate;
import app.ui.ViewActionTask;
import ui.FragmentHolder;
import app.ui.ActionClickListener2;
import app.ui.PlaylistSettingsObserver;
import app.ui.SettingsSwitchListener;
import ui.ViewClickListener;
import app.ui.DialogClickListener;
import ui.ContentObserver;
import ui.MultiUpdateOkListener;
import ui.PlaylistState;

import app.iptv.util.IptvUtils;


import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;

import app.data.SessionManager2;

import androidx.room.Room;

import androidx.room.RoomDatabase;

import androidx.work.WorkManager;
import datetime.DateFormatter;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public class PlaylistSettingsFragment extends Fragment {
    /**
     * The default auto-update time is 04:00. It is used whenever no hour or minute is stored.
     */
    private static final int AUTO_UPDATE_HOUR = 4;
    private static final int AUTO_UPDATE_MINUTE = 0;
    private static final String TAG = "PlaylistSettings";
    /**
     * Keyed by playlist id. Entries are kept across calls to loadMultiPlaylistSettings and
     * refreshed from preferences each time.
     */
    public final HashMap<Long, PlaylistState> playlistSettingsMap = new HashMap<>();
    
    public AppDatabase database;
    public boolean updateInProgress = false;
    public boolean autoUpdateScheduled = false;
    public boolean programmaticChange = false;
    public boolean loadingState = false;
    public long lastToastTime = 0;
    public String lastMessage = "";
    // Root view
    public View rootView;
    // UI Elements
    public ViewGroup connectionHeader, updateHeader, optionsHeader;
    public ViewGroup connectionContent, updateContent, optionsContent;
    public ImageView connectionArrow, updateArrow, optionsArrow;
    
    // Form elements
    public Button updateButton, stopButton;
    public CheckBox filmsCheckBox, seriesCheckBox, channelsCheckBox, epgCheckBox;
    public Switch startupSwitch, keepFavoritesSwitch;
    public ProgressBar progressBar;
    public TextView statusText;
    // Per-category progress UI
    public ViewGroup contentProgress;
    public android.view.View filmsProgressRow, seriesProgressRow, channelsProgressRow;
    public TextView filmsProgressValue, seriesProgressValue, channelsProgressValue;
    public ImageView filmsDoneIcon, seriesDoneIcon, channelsDoneIcon;
	
    // Auto-update preferences UI
    public Switch activeOnlySwitch, multiSwitch;
    public TextView autoUpdateTimeText;
    public View autoUpdateTimeRow;
    
    // Gestion des playlists et des utilisateurs
    public Button managePlaylistsButton, manageUsersButton;
	
	// Executor pour tâches en arrière-plan
    public ExecutorService executor;
    // ViewModel pour la gestion des mises à jour
    public UpdateViewModel viewModel;
    /**
     * Vérifie si une catégorie est active en utilisant enabledCategories
     */
    public static boolean isCategoryActive(final UpdateState state, final ContentType category) {
        // A null state, a null map or a missing entry all count as inactive. Only an explicit TRUE
        // activates a category.
        return state != null && state.enabledCategories != null && 
               Boolean.TRUE.equals(state.enabledCategories.get(category));
    }
    
    /**
     * Met à jour une ligne de progression de catégorie
     */
    public final void updateProgressRow(final UpdateState state, final ContentType category,
                               final android.view.View progressRow, final TextView progressValue,
                               final ImageView doneIcon) {
    final boolean active = isCategoryActive(state, category);
    if (progressRow != null) {
        progressRow.setVisibility(active ? android.view.View.VISIBLE : android.view.View.GONE);
    }
    if (!active) {
        if (progressValue != null) progressValue.setText("");
        if (doneIcon != null) doneIcon.setVisibility(android.view.View.GONE);
        return;
    }

    final Context ctx = getContext();
    if (progressValue == null || ctx == null) return;

    // count: UpdateState.categoryProgress -> -1 = not started
    final Integer boxedCount = state.categoryProgress != null 
        ? state.categoryProgress.get(category) : null;
    // A missing or null count becomes -1, which means not started; in that case the status text or
    // the idle label is shown instead of a number.
    final int count = boxedCount != null ? boxedCount : -1;
    final String status = state.categoryStatus != null 
        ? state.categoryStatus.get(category) : null;
    // categoryDone is read without a null check, so it must be present for any active category.
    final boolean done = Boolean.TRUE.equals(state.categoryDone.get(category));

    // Format numeric with thousands separators when available
    final String numeric;
    if (count >= 0) {
        if (isAdded()) {
            // Grouping follows the first configured locale. Example: 12345 becomes "12,345" under
            // en-US. When the fragment is detached, the plain digits "12345" are used instead.
            final NumberFormat nf = NumberFormat.getIntegerInstance(getResources().getConfiguration().getLocales().get(0));
            nf.setGroupingUsed(true);
            numeric = nf.format(Math.max(0, count));
        } else {
            numeric = String.valueOf(Math.max(0, count));
        }
    } else {
        // Show status text when no numeric progress yet
        numeric = TextUtils.isEmpty(status)
            ? getString(R.string.update_content_row_idle)
            : status;
    }

    // Theme-aware colors
    final int normalColor  = ContextCompat.getColor(ctx, R.color.Settings_text_secondary);
    final int errorColor   = ContextCompat.getColor(ctx, R.color.error_color);

    // Color by status containing the localized error word (case-insensitive)
    int colorToUse = normalColor;
    // A row turns red when its status, lowercased with the default locale, contains the localized
    // lowercase error word.
    if (!TextUtils.isEmpty(status) && (status.toLowerCase(Locale.getDefault())
            .contains(getString(R.string.text_erreur_lowercase)))) {
        colorToUse = errorColor;
    }
    progressValue.setTextColor(colorToUse);

    progressValue.setText(numeric);
    if (doneIcon != null) {
        // INVISIBLE keeps the icon's space on an active row, so values stay aligned whether or not
        // the category is done. Inactive rows are GONE as a whole.
        doneIcon.setVisibility(done ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }
}

    
    /**
     * Applique l'état de mise à jour reçu du ViewModel
     */
    public UpdateState lastUiState = null;
	
    public final void applyUiState(final UpdateState state) {
    // Appliquer un gating simple basé sur l'état observé pour éviter les mises à jour visuelles inutiles
    if (lastUiState != null && state.equals(lastUiState)) {
        return;
    }
    lastUiState = state;
        
        Log.d(TAG, "=== applyUIState APPELÉ ===");
        Log.d(TAG, "État reçu: isRunning=" + state.isRunning + ", status=" + state.status + ", progress=" + state.progress);
        Log.d(TAG, "État actuel: isUpdateInProgress=" + updateInProgress);
        
        // The UI is switched only when the running flag and updateInProgress disagree. The disable
        // and enable methods change updateInProgress only while the fragment is attached, so a
        // missed switch is retried on the next differing state.
        if (state.isRunning && !updateInProgress) {
            Log.d(TAG, "Désactivation de l'UI (mise à jour en cours)");
            disableUpdateUI();
        } else if (!state.isRunning && updateInProgress) {
            Log.d(TAG, "Réactivation de l'UI (mise à jour terminée)");
            enableUpdateUI();
        } else {
            Log.d(TAG, "Pas de changement d'état nécessaire");
        }
        
        // Mettre à jour la progression
        if (updateInProgress && progressBar != null) {
            progressBar.setProgress(state.progress);
            Log.v(TAG, "Progression mise à jour: " + state.progress + "%");
        }
        
        // Mettre à jour le statut
        if (updateInProgress && statusText != null && !state.status.isEmpty()) {
            statusText.setText(state.status);
            Log.v(TAG, "Statut mis à jour: " + state.status);
        }
        
        // Gérer les erreurs
        if (state.error != null) {
            String errorMessage = state.error.getMessage();
            if (errorMessage != null) {
                Log.e(TAG, "Erreur de mise à jour: " + errorMessage);
                // Vérifier si l'erreur est réessayable
                    boolean isRetryable = state.error.isRetryable();
                // Afficher le dialogue d'erreur
                if (isAdded()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                            .setTitle(getString(R.string.dialog_erreur))
                            .setMessage(errorMessage);
                    
                    if (isRetryable) {
                        builder.setPositiveButton(getString(R.string.btn_reessayer), new DialogClickListener(this, 0))
                                .setNegativeButton(getString(R.string.btn_annuler), null);
                    } else {
                        builder.setPositiveButton(getString(R.string.btn_ok), null);
                    }
                    
                    AlertDialog dialog = builder.create();
                    DateFormatter.styleDialog(dialog, null);
                    dialog.show();
                }
            }
        }
        
        // Mettre à jour le panneau de progression par catégorie si visible
        if (contentProgress != null && getContext() != null) {
    final boolean hasAny =
            isCategoryActive(state, ContentType.FILMS)
         || isCategoryActive(state, ContentType.SERIES)
         || isCategoryActive(state, ContentType.CHANNELS);

    // show panel only when a category is active and an update is running or has completed
    final boolean shouldShowPanel = (state.isRunning || updateInProgress || state.phase == UpdateStatus.COMPLETED) && hasAny;
    contentProgress.setVisibility(shouldShowPanel ? android.view.View.VISIBLE : android.view.View.GONE);

    if (shouldShowPanel) {
        getString(R.string.parallel_vod_processing);
        updateProgressRow(state, ContentType.FILMS,    filmsProgressRow,    filmsProgressValue,    filmsDoneIcon);
        getString(R.string.parallel_series_processing);
        updateProgressRow(state, ContentType.SERIES,   seriesProgressRow,   seriesProgressValue,   seriesDoneIcon);
        getString(R.string.parallel_live_processing);
        updateProgressRow(state, ContentType.CHANNELS, channelsProgressRow, channelsProgressValue, channelsDoneIcon);
    }
        }
    }

    // Applique l'état courant du ViewModel
    public final void checkUpdateState() {
        UpdateViewModel model = viewModel;
        if (model != null) {
            try {
                UpdateState state = model.updateState.getValue();
                if (state != null) {
                    applyUiState(state);
                }
            } catch (Exception e) {
                // A failed state read is only logged. The UI keeps its last applied state.
                Log.w(TAG, "Erreur lors de la vérification de l'état de mise à jour: " + e.getMessage());
            }
        }
    }

    /**
     * Affiche le dialogue d'information après toute opération
     * @param message Le message à afficher
     * @param isSuccess true si c'est un succès, false si c'est une erreur
     * @param useDialog true pour forcer un AlertDialog, false pour permettre un Toast
     */
    public final void showUpdateResult(String message, boolean isSuccess, boolean useDialog) {
        // S'assurer que le fragment est attaché
        if (!isAdded()) return;
        // Message par défaut si aucun n'est fourni
        String msg = 
            message != null && !android.text.TextUtils.isEmpty(message) ? 
            message : 
            getString(
                isSuccess ? R.string.update_completed_success : R.string.toast_echec_de_la_mise_a_jour
            );
        // Duplicate suppression uses elapsedRealtime, which keeps counting through sleep and
        // ignores wall-clock changes. The same success or failure text within 4000 ms is dropped.
        // Example: failure "X" at t=10000 and again at t=13000 shows once; a third at t=14500
        // shows again.
        final long now = android.os.SystemClock.elapsedRealtime();
        // The key combines outcome and text, so "S|Done" and "F|Done" never suppress each other.
        final String key = (isSuccess ? "S" : "F") + "|" + (msg != null ? msg : "");
        if (key.equals(lastMessage) && (now - lastToastTime) < 4000) {
            return; // ignorer les doublons dans une courte fenêtre
        }
        lastMessage = key;
        lastToastTime = now;

        if (useDialog) {
            if (isSuccess) {
                showSuccessDialog(msg);
            } else {
                showErrorDialog(msg);
            }
        } else {
            if (getContext() != null) {
                // Failures stay on screen longer (LENGTH_LONG) than successes (LENGTH_SHORT).
                Toast.makeText(getContext(), msg, isSuccess ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        }
    }
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialiser le ViewModel dans onCreate()
        AndroidViewModelFactory factory = new AndroidViewModelFactory(requireActivity().getApplication());
        viewModel = (UpdateViewModel) new ViewModelProvider(requireActivity(), factory).get(UpdateViewModel.class);
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_playlist_settings, container, false);
		
		// Initialiser la DB (requêtes autorisées sur le thread principal)
        RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(requireContext(), AppDatabase.class, "iptv_database");
        // Main-thread queries are allowed because getPlaylists runs its DAO query on the calling
        // thread, and it is reached from restorePreferences during view setup.
        builder.allowMainThreadQueries();
        if (database == null) database = builder.build();
		
        executor = Executors.newSingleThreadExecutor();
        new Handler(Looper.getMainLooper());
        // Order matters. The views must be bound first, because setupListeners,
        // setupCollapsibleSections and restorePreferences dereference updateButton, the section
        // views and the checkboxes without null checks. The listeners come after the restore, so
        // restoring one category checkbox does not save the others before they are restored.
        bindViews(rootView);
        setupCollapsibleSections();
        restorePreferences();
        setupListeners();
        
        // S'assurer que le ViewModel est initialisé
        if (viewModel == null) {
            Log.e(TAG, "UpdateViewModel n'est pas initialisé - utilisation de la Factory");
            AndroidViewModelFactory factory = new AndroidViewModelFactory(requireActivity().getApplication());
            viewModel = (UpdateViewModel) new ViewModelProvider(requireActivity(), factory).get(UpdateViewModel.class);
        }
        Log.d(TAG, "UpdateViewModel: " + viewModel);
        
        return rootView;
    }
    
    @Override
    public final void onDestroy() {
        // Vérifier si une mise à jour est en cours
        boolean isRunning = viewModel != null 
                && viewModel.updateState != null
                && viewModel.updateState.getValue() != null
                && viewModel.updateState.getValue().isRunning;
        
        // Si une mise à jour est en cours, ne pas fermer la base de données
        // pour permettre au service de continuer à l'utiliser
        if (isRunning) {
            Log.d("FadeMove", "Mise à jour en cours - conservation des ressources de base de données");
            
            // Marquer la base de données comme n'étant plus utilisée par l'interface utilisateur
            try {
                android.content.SharedPreferences prefs = 
                        requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("db_in_use_by_ui", false).apply();
            } catch (Exception e) {
                // Ignorer les erreurs de préférences
            }
        }
        
        // Nettoyer les ressources
        if (executor != null && !isRunning) {
            try { executor.shutdown(); }
            catch (Exception e) { /* ignore */ }
        }
        
        // Se désabonner des BroadcastReceivers
        try {
            if (getContext() != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered. That is expected here, because onPause may already have
                    // removed it.
                    getContext().unregisterReceiver(receiver);
                } catch (IllegalArgumentException ignored) { }
            }
        } catch (Exception ignored) { }
        
        // Fermer la base Room si aucune mise à jour n'est en cours
        if (database != null && !isRunning) {
            try {
                // The field is nulled after closing, so getPlaylists reopens the database if it is
                // called later.
                database.close();
                database = null;
            } catch (Exception ignored) {}
        }
        
        super.onDestroy();
    }
    @Override
    public final void onPause() {
        super.onPause();
        try {
            // Same tolerance as in onDestroy. The receiver may not be registered when the fragment
            // pauses.
            requireContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Le receiver n'était pas enregistré
        }
    }
    @Override
    public final void onResume() {
        super.onResume();
        Log.d("PlaylistSettings", "onResume appelé");
        
        // Forcer la synchronisation de l'état lors de la reprise du fragment
        try {
            // Each value falls back separately when there is no state: not running, empty status,
            // 0 progress. The UI sync is skipped only when a present state has a null status.
            boolean isRunning = viewModel != null 
                    && viewModel.updateState != null
                    && viewModel.updateState.getValue() != null
                    && viewModel.updateState.getValue().isRunning;
            String status = viewModel != null && viewModel.updateState != null
                    && viewModel.updateState.getValue() != null
                    ? viewModel.updateState.getValue().status : "";
            int progress = viewModel != null && viewModel.updateState != null
                    && viewModel.updateState.getValue() != null
                    ? viewModel.updateState.getValue().progress : 0;
            
            if (status != null) {
                // Mettre à jour l'interface utilisateur
                if (getActivity() != null) {
                    // Posted to the UI thread so the view changes run on the main looper whatever
                    // thread reaches here.
                    getActivity().runOnUiThread(new DeferredFragmentUpdate(this, isRunning, status, progress));
                }
                
                Log.d("PlaylistSettingsFragment", 
                        "Synchronisation forcée d'état terminée, état final via UpdateState: " + 
                        isRunning + (isRunning ? ", " + status + ", " + progress + "%" : ""));
            }
        } catch (Exception e) {
            // Ignorer en cas d'erreur
        }

        // Reprendre la collecte de l'état dans le scope du ViewModel
        BuildersKt.launch(ViewModelKt.getViewModelScope(viewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateStateCollector(viewModel, null));
    }
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Initialize required components
        executor = Executors.newSingleThreadExecutor();   
        new Handler(Looper.getMainLooper());
        bindViews(view);
        setupCollapsibleSections();
        // Restaurer les préférences utilisateur et l'état des interrupteurs avant de définir les auditeurs
        if (getContext() != null) {
            SharedPreferences prefs = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
            if (filmsCheckBox != null) filmsCheckBox.setChecked(prefs.getBoolean("update_films", true));
            if (seriesCheckBox != null) {
                // Return to default value of true if no preference saved
				boolean isSeriesEnabled = prefs.getBoolean("update_series", true); 
                seriesCheckBox.setChecked(isSeriesEnabled);
                Log.d("FadeMove", "Chargement préférence séries: " + isSeriesEnabled);
            }
            if (channelsCheckBox != null) channelsCheckBox.setChecked(prefs.getBoolean("update_channels", true));
            if (epgCheckBox != null) epgCheckBox.setChecked(prefs.getBoolean("update_epg", true));

            boolean savedActiveOnly = prefs.getBoolean("auto_update_active_only", true);
            boolean savedMulti = prefs.getBoolean("auto_update_multi", false);
            // Ensure mutual exclusivity to avoid conflicting setups
            if (savedMulti) savedActiveOnly = false;
            boolean savedStartup = prefs.getBoolean("update_on_startup", false);
            // The flag is raised around these setChecked calls so the already attached switch
            // listeners can tell them apart from user toggles.
            programmaticChange = true;
            if (activeOnlySwitch != null) activeOnlySwitch.setChecked(savedActiveOnly);
            if (multiSwitch != null) multiSwitch.setChecked(savedMulti);
            if (startupSwitch != null) startupSwitch.setChecked(savedStartup);
            programmaticChange = false;
            // saveAutoUpdatePrefs does not enforce exclusivity itself, so it must receive the
            // already normalized pair.
            saveAutoUpdatePrefs(savedActiveOnly, savedMulti);
            setAutoUpdateRowVisible(savedActiveOnly);

			  loadMultiPlaylistSettings();
			  ensureKeepFavoritesOn();

            // Initialiser l'affichage de l'heure sans déclencher l'activation
            if (autoUpdateTimeText != null) {
                int hour = prefs.getInt("auto_update_hour", AUTO_UPDATE_HOUR);
                int minute = prefs.getInt("auto_update_minute", AUTO_UPDATE_MINUTE);
                updateTimeLabel(hour, minute);
            }
        }
        setupListeners();
    
        // Fin de la création de la vue
        viewCreatingFlag = false;

        // S'abonner aux changements d'état du ViewModel
        viewModel.uiState.observe(
                getViewLifecycleOwner(),
                new PlaylistSettingsObserver(this, 0));

        if (viewModel != null) {
            viewModel.updateEvents.observe(
                    getViewLifecycleOwner(),
                    new PlaylistSettingsObserver(this, 1));
        }
    }
    
    public final void bindViews(View view) {
        // Header containers
        connectionHeader = view.findViewById(R.id.headerConnection);
        updateHeader = view.findViewById(R.id.headerUpdate);
        optionsHeader = view.findViewById(R.id.headerOptions);
        
        // Content containers
        connectionContent = view.findViewById(R.id.contentConnection);
        updateContent = view.findViewById(R.id.contentUpdate);
        optionsContent = view.findViewById(R.id.contentOptions);
        
        // Arrow icons
        connectionArrow = view.findViewById(R.id.arrowConnection);
        updateArrow = view.findViewById(R.id.arrowUpdate);
        optionsArrow = view.findViewById(R.id.arrowOptions);
        
        // Form elements
        @SuppressWarnings("unused")
        EditText etServerUrl = view.findViewById(R.id.etServerUrl);
        updateButton = view.findViewById(R.id.btnUpdateContent);
        stopButton = view.findViewById(R.id.btnStopUpdate);
        // Hidden at bind time. disableUpdateUI is the only place shown here that makes it visible
        // again.
        if (stopButton != null) {
            // Hide stop button in UI
            stopButton.setVisibility(android.view.View.GONE);
        }
        filmsCheckBox = view.findViewById(R.id.cbAutoUpdateFilms);
        seriesCheckBox = view.findViewById(R.id.cbAutoUpdateSeries);
        channelsCheckBox = view.findViewById(R.id.cbAutoUpdateChannels);
        epgCheckBox = view.findViewById(R.id.cbAutoUpdateEPG);
        startupSwitch = view.findViewById(R.id.switchUpdateOnStartup);
        keepFavoritesSwitch = view.findViewById(R.id.switchKeepFavorites);
        // Always force keep favorites ON (locked)
        ensureKeepFavoritesOn();
        progressBar = view.findViewById(R.id.progressUpdate);
        statusText = view.findViewById(R.id.tvUpdateStatus);
        autoUpdateTimeRow = view.findViewById(R.id.layoutAutoUpdateTime);
        // Per-category progress bindings
        contentProgress = view.findViewById(R.id.layoutContentProgress);
        filmsProgressRow = view.findViewById(R.id.rowProgressFilms);
        filmsProgressValue = view.findViewById(R.id.tvFilmsProgressValue);
        filmsDoneIcon = view.findViewById(R.id.ivFilmsDone);
        seriesProgressRow = view.findViewById(R.id.rowProgressSeries);
        seriesProgressValue = view.findViewById(R.id.tvSeriesProgressValue);
        seriesDoneIcon = view.findViewById(R.id.ivSeriesDone);
        channelsProgressRow = view.findViewById(R.id.rowProgressChannels);
        channelsProgressValue = view.findViewById(R.id.tvChannelsProgressValue);
        channelsDoneIcon = view.findViewById(R.id.ivChannelsDone);
		
        activeOnlySwitch = view.findViewById(R.id.switchAutoUpdateActiveOnly);
        multiSwitch = view.findViewById(R.id.switchAutoUpdateMulti);
        autoUpdateTimeText = view.findViewById(R.id.tvAutoUpdateTime);
        
        // Boutons de gestion des playlists et des utilisateurs
        managePlaylistsButton = view.findViewById(R.id.btnManagePlaylists);
        manageUsersButton = view.findViewById(R.id.btnManageUsers);
        
        // Configuration de l'application
		@SuppressWarnings("unused")
        SharedPreferences prefs =
            requireContext().getSharedPreferences("IdPrefs", Context.MODE_PRIVATE);
    }
    public final void setupCollapsibleSections() {
        // Connection section
        setupCollapsibleSection(connectionHeader, connectionContent, connectionArrow, manageUsersButton);
        
        // Update section
        setupCollapsibleSection(updateHeader, updateContent, updateArrow, filmsCheckBox);
        
        // Options section
        setupCollapsibleSection(optionsHeader, optionsContent, optionsArrow, activeOnlySwitch);
    }
    
    /**
     * header, content and arrow must be non-null. Each section starts collapsed with the arrow at
     * rotation 0.
     */
    public final void setupCollapsibleSection(ViewGroup header, ViewGroup content, ImageView arrow, android.view.View focusAnchor) {
        // Default: collapsed
        content.setVisibility(android.view.View.GONE);
        arrow.setRotation(0);

        header.setOnClickListener(new ActionClickListener2(3, this, content, arrow, focusAnchor));

        header.setOnKeyListener(new ParseTargets(header, 15));
    }
    public final void setupListeners() {
        // Update button
        updateButton.setOnClickListener(new ViewClickListener(this, 2));
        
        if (managePlaylistsButton != null) {
            // Bouton pour gérer les playlists
            managePlaylistsButton.setOnClickListener(new ViewClickListener(this, 3));
        }
        
        if (manageUsersButton != null) {
            // Bouton pour gérer les utilisateurs
            manageUsersButton.setOnClickListener(new ViewClickListener(this, 4));
        }
        
        // Stop update button
        if (stopButton != null) {
            stopButton.setOnClickListener(new ViewClickListener(this, 5));
        }

        // Contrôles de l'heure de mise à jour automatique
        if (rootView.findViewById(R.id.layoutAutoUpdateTime) != null && autoUpdateTimeText != null) {
            if (autoUpdateTimeRow != null) {
                android.view.View.OnClickListener openPicker = new ViewClickListener(this, 0);
                autoUpdateTimeRow.setOnClickListener(openPicker);
                if (autoUpdateTimeText != null) {
                    autoUpdateTimeText.setOnClickListener(new ViewClickListener(this, 1));
                }
            }
        }
        if (activeOnlySwitch != null) {
            activeOnlySwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, 3));
        }
        if (multiSwitch != null) {
            multiSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, 0));
        }
        if (startupSwitch != null) {
            startupSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, 1));
        }
        // One listener instance serves all four category checkboxes.
        CompoundButton.OnCheckedChangeListener categoryListener = new SettingsSwitchListener(this, 2);
        if (filmsCheckBox != null) filmsCheckBox.setOnCheckedChangeListener(categoryListener);
        if (seriesCheckBox != null) seriesCheckBox.setOnCheckedChangeListener(categoryListener);
        if (channelsCheckBox != null) channelsCheckBox.setOnCheckedChangeListener(categoryListener);
        if (epgCheckBox != null) epgCheckBox.setOnCheckedChangeListener(categoryListener);
    }
    
    public final void scheduleAutoUpdate(boolean showSuccessMessage) {
        // S'assurer que le fragment est attaché avant d'accéder au contexte
        Context ctx = getContext();
        if (ctx == null) return;
        
        try {
            // Lire l'heure unique de déclenchement (identique pour toutes les playlists)
            SharedPreferences prefs = ctx.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
            int hour = prefs.getInt("auto_update_hour", AUTO_UPDATE_HOUR);
            int minute = prefs.getInt("auto_update_minute", AUTO_UPDATE_MINUTE);

                   // Mettre à jour le statut d'affichage
            updateTimeLabel(hour, minute);

            UpdateService.Companion.scheduleAutoUpdate(ctx, false);
            
            // Calculer la prochaine exécution selon l'heure préférée
            Calendar scheduledTime = Calendar.getInstance();
            scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
            scheduledTime.set(Calendar.MINUTE, minute);
            scheduledTime.set(Calendar.SECOND, 0);
            scheduledTime.set(Calendar.MILLISECOND, 0);
            
            // Si l'heure spécifiée est déjà passée, planifier pour le lendemain
            if (scheduledTime.getTimeInMillis() <= System.currentTimeMillis()) {
                scheduledTime.add(Calendar.DAY_OF_YEAR, 1);
            }
            
            // Formater la date/heure prévue
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
            String dateString = sdf.format(scheduledTime.getTime());
            java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat(IptvUtils.getTimeFormatPattern(ctx), Locale.getDefault());
            long nextRunMillis = scheduledTime.getTimeInMillis();
            String timeString = tf.format(new Date(nextRunMillis));
            String message = dateString + " " + timeString;
                
            // The confirmation is posted only when asked for, attached, past view creation, and
            // when autoUpdateScheduled was already true. Every other path leaves the flag false,
            // so one confirmation consumes it.
            if (showSuccessMessage) {
                if (getActivity() != null && isAdded() && !viewCreatingFlag) {
					if (autoUpdateScheduled) {
						// The 300 ms delay runs the confirmation on the main looper after the
						// current UI work.
						new Handler(Looper.getMainLooper()).postDelayed(
								new ViewActionTask(this, message, 7)
						, 300);  // 300 ms pour s'assurer que l'interface utilisateur est prête
					} else autoUpdateScheduled = false;
                } else autoUpdateScheduled = false;
            } else autoUpdateScheduled = false;
        } catch (Exception e) {
            autoUpdateScheduled = false;
        }
    }

    // Enregistrer les préférences d'auto-mise à jour
    public final void saveAutoUpdatePrefs(boolean activeOnly, boolean multi) {
        Context ctx = getContext();
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // Persiste both flags as provided by the UI without applying exclusivity
        e.putBoolean("auto_update_active_only", activeOnly);
        e.putBoolean("auto_update_multi", multi);
        // Also store active-only under the "auto_update" key
        e.putBoolean("auto_update", activeOnly);
        e.apply();
        // Show time row only when active-only is ON
        setAutoUpdateRowVisible(activeOnly);
    }

    public final void showSuccessDialog(String message) {
        if (!isAdded()) return;
        String safeMsg = message != null ? message : getString(R.string.dialog_succes);
        AlertDialog dlg = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(getString(R.string.dialog_succes))
                .setMessage(safeMsg)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .create();
        DateFormatter.styleDialog(dlg, null);
        dlg.show();
    }

    public final void showErrorDialog(String message) {
        if (!isAdded()) return;
        String safeMsg = message != null ? message : getString(R.string.dialog_erreur);
        AlertDialog dlg = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(getString(R.string.dialog_erreur))
                .setMessage(safeMsg)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .create();
        DateFormatter.styleDialog(dlg, null);
        dlg.show();
    }

    // Show time picker dialog to configure auto-update time
    public final void showTimePickerDialog() {
        Context ctx = getContext();
        if (autoUpdateTimeText == null || ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        int hour = prefs.getInt("auto_update_hour", AUTO_UPDATE_HOUR);
        int minute = prefs.getInt("auto_update_minute", AUTO_UPDATE_MINUTE);

        final TimePicker timePicker = new TimePicker(ctx);
        // Respect system 24-hour/12-hour preference
        timePicker.setIs24HourView(IptvUtils.isTwentyFourHourTime(ctx));
        timePicker.setHour(hour);
        timePicker.setMinute(minute);

        // Wrap in a padded FrameLayout
        FrameLayout wrapper = new FrameLayout(ctx);
        wrapper.setClipToPadding(false);
        // 24 dp converted to pixels. Example: density 2.0 gives 48 px; density 2.625 gives 63 px
        // after rounding.
        int pad = Math.round(24 * ctx.getResources().getDisplayMetrics().density);
        wrapper.setPadding(pad, pad, pad, pad);
        wrapper.addView(timePicker, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));


        // Clear the backgrounds of the picker and its internal header views
        timePicker.setBackground(null);
        timePicker.setBackgroundColor(Color.TRANSPARENT);
        Context pctx = timePicker.getContext();
        if (pctx != null) {
            // These are platform-internal view ids. getIdentifier returns 0 for a name that does
            // not exist on the running platform, and such ids are skipped below.
            int[] ids = new int[] {
                pctx.getResources().getIdentifier("time_header", "id", "android"),
                pctx.getResources().getIdentifier("header", "id", "android"),
                pctx.getResources().getIdentifier("input_header", "id", "android"),
                pctx.getResources().getIdentifier("material_clock_display", "id", "android")
            };
            for (int id : ids) {
                if (id != 0) {
                    android.view.View v = timePicker.findViewById(id);
                    if (v != null) {
                        v.setBackground(null);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.ui_heure_de_mise_a_jour))
                .setView(wrapper)
                .setPositiveButton(getString(R.string.btn_ok), new MultiUpdateOkListener(this, timePicker, prefs, 1))
                .setNegativeButton(getString(R.string.btn_annuler), null)
                .create();
        DateFormatter.styleDialog(dialog, null);
        dialog.show();
    }

    // Update UI label according to selected time
    public final void updateTimeLabel(int hour, int minute) {
        if (autoUpdateTimeText == null) return;
        Context ctx = getContext();
        if (ctx == null) return;
        // Only the time of day matters. Today's date is just a carrier for formatting hour and
        // minute with the device time pattern.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat(IptvUtils.getTimeFormatPattern(ctx), Locale.getDefault());
       String time = tf.format(new Date(cal.getTimeInMillis())); 
        autoUpdateTimeText.setText(time);
    }


    // Show/hide the dedicated time row
    public final void setAutoUpdateRowVisible(boolean visible) {
        if (autoUpdateTimeRow != null) {
            autoUpdateTimeRow.setVisibility(
                visible ? android.view.View.VISIBLE : android.view.View.GONE
            );
        }
    }
    public final void enableUpdateUI() {
        // Vérifier d'abord si le fragment est toujours attaché
        if (!isAdded() || isDetached() || getContext() == null) {
            Log.w(TAG, "Fragment détaché, impossible de réactiver l'UI");
            return;
        }
        
        Log.d(TAG, "Réactivation de l'UI de mise à jour");
        updateInProgress = false;
        if (updateButton != null) {
            updateButton.setEnabled(true);
            updateButton.setText(getString(R.string.ui_mettre_a_jour_maintenant));
            Log.d(TAG, "Bouton de mise à jour réactivé");
        }
        if (progressBar != null) progressBar.setVisibility(android.view.View.GONE);
        if (statusText != null) statusText.setVisibility(android.view.View.GONE);
        // Activer les cases à cocher
        if (filmsCheckBox != null) filmsCheckBox.setEnabled(true);
        if (seriesCheckBox != null) seriesCheckBox.setEnabled(true);
        if (channelsCheckBox != null) channelsCheckBox.setEnabled(true);
        if (epgCheckBox != null) epgCheckBox.setEnabled(true);
        
        // Masquer le bouton d'arrêt de la mise à jour
        if (stopButton != null) {
            stopButton.setVisibility(android.view.View.GONE);
        }
    }
    
    public final void disableUpdateUI() {
        // Vérifier d'abord si le fragment est toujours attaché
        if (!isAdded() || isDetached() || getContext() == null) {
            Log.w(TAG, "Fragment détaché, impossible de désactiver l'UI");
            return;
        }
        
        Log.d(TAG, "Désactivation de l'UI de mise à jour");
        updateInProgress = true;
        // Clearing the duplicate key at the start of each run means the first result message of
        // the new run always gets through, even if it matches the previous run's text.
        lastMessage = "";
        lastToastTime = 0; // Réinitialiser le toast time to avoid blocking subsequent messages
        
        if (updateButton != null) {
            updateButton.setEnabled(false);
            updateButton.setText(getString(R.string.btn_mise_a_jour_en_cours));
            Log.d(TAG, "Bouton de mise à jour désactivé");
        }
        if (progressBar != null) progressBar.setVisibility(android.view.View.VISIBLE);
        if (statusText != null) statusText.setVisibility(android.view.View.VISIBLE);
        // Désactiver les cases à cocher
        if (filmsCheckBox != null) filmsCheckBox.setEnabled(false);
        if (seriesCheckBox != null) seriesCheckBox.setEnabled(false);
        if (channelsCheckBox != null) channelsCheckBox.setEnabled(false);
        if (epgCheckBox != null) epgCheckBox.setEnabled(false);
        // Montrer le contrôle d'annulation
        if (stopButton != null) {
            stopButton.setEnabled(true);
            stopButton.setVisibility(android.view.View.VISIBLE);
        }
    }
    
    /**
     * Needs bound views and a view lifecycle owner. The category checkboxes at the end are set
     * without null checks. Only the two auto-update switches are set under programmaticChange; the
     * startup switch and the checkboxes are not.
     */
    public final void restorePreferences() {
		// Observer les changements de playlist via LiveData
		SessionManager2 sesMgr2 = SessionManager2.getInstance(requireContext());
		sesMgr2.sessionExpired.observe(getViewLifecycleOwner(), new ContentObserver(this, sesMgr2, 0));
        // Charger les préférences used for restoring UI
        SharedPreferences prefs =
                requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);

		// Forcer le paramètre de favoris à On 
		ensureKeepFavoritesOn();

		// Valeurs par défaut des interrupteurs
		boolean savedActiveOnly = prefs.getBoolean("auto_update_active_only", true);
		boolean savedMulti = prefs.getBoolean("auto_update_multi", false);
		// Ensure mutual exclusivity to avoid conflicting setups
		if (savedMulti) savedActiveOnly = false; // Force exclusivity: multi takes precedence
		boolean savedStartup = prefs.getBoolean("update_on_startup", false);

		// Mettre à jour les interrupteurs en signalant un changement programmatique
		if (activeOnlySwitch != null || multiSwitch != null) {
			programmaticChange = true;
			if (activeOnlySwitch != null) activeOnlySwitch.setChecked(savedActiveOnly);
			if (multiSwitch != null) multiSwitch.setChecked(savedMulti);
			programmaticChange = false;
		}
		if (startupSwitch != null) startupSwitch.setChecked(savedStartup);

		// Conserver les préférences globales
		saveAutoUpdatePrefs(savedActiveOnly, savedMulti);
		setAutoUpdateRowVisible(savedActiveOnly);
		// Apply active-only schedule if needed
		if (savedActiveOnly) {
			// Scheduling is reapplied on every restore when active-only is on, with no
			// confirmation message.
			scheduleAutoUpdate(false);
		}
		loadMultiPlaylistSettings();

		// Charger l'heure d'auto-mise à jour enregistrée
		int savedHour = prefs.getInt("auto_update_hour", AUTO_UPDATE_HOUR);
		int savedMinute = prefs.getInt("auto_update_minute", AUTO_UPDATE_MINUTE);

		// Mettre à jour simplement l'interface utilisateur (pas de feedback visuel)
		updateTimeLabel(savedHour, savedMinute);

		// Définir les cases de contenu à partir des préférences globales
		filmsCheckBox.setChecked(prefs.getBoolean("update_films", true));
		seriesCheckBox.setChecked(prefs.getBoolean("update_series", true));
		channelsCheckBox.setChecked(prefs.getBoolean("update_channels", true));
		epgCheckBox.setChecked(prefs.getBoolean("update_epg", true));
	}
	
	// Playlists de l'utilisateur courant récupérées depuis la DB
    public final List<PlaylistEntity> getPlaylists() {
        // Returns an empty list when detached or when the query throws. The database is reopened
        // if onDestroy closed it.
        Context ctx = getContext();
        if (ctx == null) return java.util.Collections.emptyList();
        if (database == null) {
            RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(requireContext(), AppDatabase.class, "iptv_database");
            builder.allowMainThreadQueries();
            database = builder.build();
        }
        long currentUsername = SessionManager2.getInstance(ctx).getCurrentUserId();
        try {
            // Runs on the calling thread, which is why the database allows main-thread queries.
            return database.getPlaylistDao().getPlaylistsByUser(currentUsername);
        } catch (Exception e) {
            Log.w(TAG, "Impossible de charger les playlists pour l'auto-update multi", e);
            return java.util.Collections.emptyList();
        }
    }
    
    // Charger les réglages d'auto-update multi de chaque playlist (UI seulement; ne pas planifier)
    public final void loadMultiPlaylistSettings() {
        Context ctx = getContext();
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        long currentPlaylistName = SessionManager2.getInstance(ctx).getActivePlaylistId();
        for (PlaylistEntity p : getPlaylists()) {
            long id = p.getPlaylistId();
            // A cached entry is reused, and stored preferences override it. A new entry defaults
            // to 04:00 and is enabled only for the active playlist. Keys are per id; for id 7 the
            // key is "auto_update_multi_enabled_7".
            PlaylistState state = playlistSettingsMap.get(id);
            if (state == null) {
                state = new PlaylistState();
                state.hour = AUTO_UPDATE_HOUR;
                state.minute = AUTO_UPDATE_MINUTE;
                state.enabled = id == currentPlaylistName;
            }
            
            p.getName();
            state.enabled = prefs.getBoolean("auto_update_multi_enabled_" + id, state.enabled);
            
            state.hour = prefs.getInt("auto_update_multi_hour_" + id, state.hour);
            state.minute = prefs.getInt("auto_update_multi_minute_" + id, state.minute);
            playlistSettingsMap.put(id, state);
        }
    }

    // Effacer les préférences d'auto-update multi par playlist et annuler les travaux associés
    public final void clearMultiAutoUpdate() {
        Context ctx = getContext();
        if (ctx == null) return;
        // Clear in-memory flags first
        for (Map.Entry<Long, PlaylistState> e : playlistSettingsMap.entrySet()) {
            PlaylistState s = e.getValue();
            if (s != null) s.enabled = false;
        }
        // Remove the per-playlist multi-enabled flags
        SharedPreferences prefs = ctx.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Keys are read from the snapshot and removed through the editor, so nothing changes until
        // apply.
        Map<String, ?> all = prefs.getAll();
        if (all != null) {
            for (String key : all.keySet()) {
                // Only the per-playlist enabled flags are removed. The per-playlist hour and
                // minute keys stay, so re-enabling keeps the times.
                if (key != null && key.startsWith("auto_update_multi_enabled_")) {
                    edit.remove(key);
                }
            }
        }
        edit.putBoolean("auto_update_multi", false);
        edit.apply();
        // Annuler tous les travaux de mise à jour multi-auto associés
        WorkManager.getInstance(ctx).cancelAllWorkByTag("auto_update_multi");
    }

    // Ouvrir l'écran de gestion des playlists
    public final void openPlaylistManagement() {
        try {
            startActivity(new Intent(getActivity(), PlaylistManagementActivity.class));
        } catch (Exception e) {
            // The failure text embeds the exception message in the localized template.
            showErrorDialog(getString(R.string.error_impossible_douvrir_la_gestion_des_playlists, e.getMessage()));
        }
    }

    public final void refreshPlaylistGeneral() {
        try {
            // Refreshes only when hosted by SettingsActivity. Any failure is swallowed, since the
            // sibling fragment may not exist yet.
            if (getActivity() instanceof SettingsActivity) {
                SettingsActivity activity = (SettingsActivity) getActivity();
                PlaylistGeneralFragment general = activity.getGeneralFragment();
                if (general != null) {
                    general.refreshContent();
                }
            }
        } catch (Exception ignored) {
            // UI may not be ready or fragment could be re-created
        }
    }
    /**
     * Désactivation des tâches auto-mise à jour planifiées.
     * Annule les deux travaux (active-only et multi).
     */
    public final void disableAutoUpdateWork() {
        Context ctx = getContext();
        if (ctx == null) return;
        try {
            // Both modes are cancelled: the unique active-only work and every job tagged for
            // multi.
            WorkManager.getInstance(ctx).cancelUniqueWork("auto_update_work");
            WorkManager.getInstance(ctx).cancelAllWorkByTag("auto_update_multi");

            // Afficher la confirmation uniquement si aucun auto-update n'est toujours activé
            if (!isAnyAutoUpdateChecked() && getActivity() != null && isAdded()) {
                showSuccessDialog(getString(R.string.success_mise_a_jour_automatique_desactivee));
            }
        } catch (Exception ignored) {
            // NO-op en cas d'échec d'annulation
        }
    }

    // Indique si au moins un mode d'auto-update est activé
    public final boolean isAnyAutoUpdateChecked() {
        // A switch that is not bound counts as off.
        boolean active = activeOnlySwitch != null && activeOnlySwitch.isChecked();
        boolean multi  = multiSwitch != null  && multiSwitch.isChecked();
        return active || multi;
    }

    public final FragmentHolder receiver = new FragmentHolder(this, 1);    

    /**
     * Stays true until the end of onViewCreated and gates the scheduling confirmation.
     */
    public boolean viewCreatingFlag = true;
    public final void ensureKeepFavoritesOn() {
        if (keepFavoritesSwitch != null) {
            keepFavoritesSwitch.setVisibility(android.view.View.GONE);           // hide control
            keepFavoritesSwitch.setEnabled(false);
            // The switch is hidden, disabled and forced on, so the user can never turn it off.
            if (!keepFavoritesSwitch.isChecked()) keepFavoritesSwitch.setChecked(true);
        }
        if (getContext() != null) {
            SharedPreferences prefs =
                    getContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
            // The preference is written only when it reads false. A missing key already defaults
            // to true, so it is left absent.
            if (!prefs.getBoolean("keep_favorites", true)) {
                prefs.edit().putBoolean("keep_favorites", true).apply();          // only write if it was false
            }
        }
    }
    
}
