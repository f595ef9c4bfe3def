/*
 * Runs a global search screen where a query, typed or spoken, is combined with a filter and a
 * search mode and sent as a PlayFilmTask to a five-thread pool, and each run gets a fresh id from
 * a counter so a caller holding an older id can tell it has been replaced. onCreate inflates the
 * layout, finds the views, restores the saved filter, wires listeners and adapters, loads the
 * active playlist with RxJava and observes several LiveData sources. Voice input goes through
 * requestVoiceSearch, which shows the input, checks that recognition is available and that
 * RECORD_AUDIO is granted, and only then starts the recognizer. If permission is missing,
 * onRequestPermissionsResult resumes the start with the same request code 1002. onDestroy releases
 * the recognizer, the subscriptions, the executor, pending handler callbacks and the layout
 * listener.
 */
package com.albevo.wave_iptv;

import adapter.SearchKeywordsHolder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import com.myapp.wave.R;

import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import app.callback2.DispatchHolder;
import app.callback2.MultiTargetCallback;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;


import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.data.SessionManager2;

import io.reactivex.rxjava3.exceptions.Exceptions;

import ui.ContentParseTask;
import ui.DialogActionListener;
import ui.FilterClickListener;
import ui.FilterSelector;
import app.ui.FocusAnimationListener;
import app.ui.GlobalSearchAdapter;
import app.ui.GlobalSearchObserver;
import app.ui.GroupKeyListener;
import app.ui.MovieFavoriteSync;
import app.ui.PlayFilmTask;
import ui.PlaylistCallable;
import ui.SearchClickListener;
import ui.SearchController;
import ui.SearchGridLayoutManager;
import ui.SearchKeyListener;
import app.ui.SearchSpanSizeLookup;
import ui.SearchUiRunnable;
import ui.SearchItemDecoration;
import ui.SearchResultOpener;
import ui.SearchScrollListener;
import ui.VoiceSearchListener;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import app.ui.UiActionRunnable;
import app.ui.ViewClickHandler;

import app.iptv.util.ObjectHolder;
import app.iptv.util.SearchOptimizer;

/**
 * The search state fields query, lastQuery, inProgress, hasMore and activeSearchId are rewritten
 * together by startSearch. searchFilter and searchMode are read by startSearch at call time, so a
 * filter or mode change only affects the next search started.
 */
public class GlobalSearchActivity extends BaseActivity {

    public static final int UNSET_MODE = 0;
    /**
     * Registered on the decor view's tree observer in onCreate and removed in onDestroy; it is
     * kept in a final field because removal needs the very instance that was added.
     */
    public final ContentParseTask layoutListener = new ContentParseTask(this, 1);
    /**
     * Obtained from ObjectHolder.getInstance in onCreate; its secondary field is cast to LiveData
     * and observed there.
     */
    public ObjectHolder viewModel;
    public SearchView searchView;
    public RecyclerView resultsList;
    public RecyclerView keywordsList;
    public LinearLayout loadingContainer;
    public LinearLayout emptyStateContainer;
    public TextView emptyMessageView;
    /**
     * onCreate maps the stored filter values "movies", "series", "channels", "programs" and "all"
     * to these five buttons in that order, with "channels" going to the EPG button.
     */
    public Button filterAllButton, filterMoviesButton, filterSeriesButton, filterEpgButton, filterProgramsButton;
    public Button searchModeButton;
    /**
     * The button that Back moves focus to when focus is inside the results grid. It is set from
     * the saved filter in onCreate and falls back to filterAllButton when the mapped button is
     * null.
     */
    public Button selectedFilterButton;
    public Button selectedModeButton;
    public GlobalSearchAdapter resultsAdapter;
    /**
     * Holds the subscription that loads the active playlist; clearing it in onDestroy disposes it
     * so the result is not delivered to a destroyed activity.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts as "all" but onCreate replaces it with the saved "default_search_filter" preference,
     * whose own default is also "all".
     */
    public String searchFilter = "all";
    public String query = "";
    /**
     * onCreate overwrites this with "title". updateSearchModeLabel and getSearchModeIndex treat
     * every value other than "description" and "all" as title mode.
     */
    public String searchMode = "all";
    public UiActionRunnable hideRunnable;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity;
     * onDestroy removes every callback and message posted to it.
     */
    public final Handler handler = new Handler();
    public Animation slideInAnimation, slideOutAnimation;
    /**
     * Observed twice in onCreate: once always, and once more when an active playlist exists.
     */
    public final MutableLiveData statusLiveData = new MutableLiveData();
    public AppDatabase database;
    public boolean hasMore = false;
    public SearchKeywordsHolder keywordAdapter;
    public boolean keyboardVisible = false;
    /**
     * Set to true by startSearch and printed in the log line written when a query is refused.
     */
    public boolean inProgress = false;
    public String lastQuery = "";
    public SpeechRecognizer speechRecognizer;
    public ImageButton voiceSearchButton;
    /**
     * Runs each PlayFilmTask so that at most five searches execute at once; it is shut down in
     * onDestroy.
     */
    public final ExecutorService searchExecutor = Executors.newFixedThreadPool(5);
    public SearchOptimizer searchManager;
    public OnBackPressedCallback backPressedCallback;
    /**
     * Source of search ids: each startSearch takes the next value, so the first search is 1, the
     * next 2, and so on.
     */
    public final AtomicLong searchCounter = new AtomicLong(0);
    /**
     * Volatile so that a thread other than the one calling startSearch reads the newest id when it
     * calls isCurrentSearch.
     */
    public volatile long activeSearchId = 0;

    /**
     * Set from the "extra_start_voice_search" intent extra, forced to false when voice recognition
     * is unavailable, and cleared by startVoiceSearchIfRequested so the request fires only once.
     */
    public boolean startVoiceSearch = false;
    /**
     * Explicitly bound to the main looper, so anything posted here runs on the UI thread whatever
     * thread posts it.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public GlobalSearchActivity() {
        new HashSet<>();
    }

    /**
     * Depth-first search in child order: a nested ViewGroup is fully searched before the next
     * sibling is checked, and the first EditText found is returned. Returns null when the tree
     * holds none. It is used to reach the text field inside the SearchView.
     */
    public static EditText findEditText(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            } else if (child instanceof ViewGroup) {
                EditText found = findEditText((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public final void startSearch(String query) {
        // Any query under three characters is refused, and the length test alone already covers
        // the empty one. For example "ab" returns here while "abc" goes on. A null query would
        // throw here.
        if (query.isEmpty() || query.length() < 3) {
            Log.d("GlobalSearchActivity", "Nouvelle recherche annulée (query: '" + query + "', inProgress: " + inProgress + ")");
            return;
        }

        // Vérification défensive de la session utilisateur
        long currentUserId = SessionManager2.getInstance(this).getActivePlaylistId();
        // getActivePlaylistId returns -1 when no playlist is active, and then no search is
        // started.
        if (currentUserId == -1) {
            showToast(getString(R.string.text_veuillez_selectionner_une_playlist_active));
            return;
        }

        // The new id is published before any state is reset, so a search started earlier already
        // fails isCurrentSearch while its results are being cleared.
        long entryId = searchCounter.incrementAndGet();
        activeSearchId = entryId;

        this.query = query;
        lastQuery = query;
        inProgress = true;
        hasMore = false;

        // Resets paging to page 0 and empties all four adapter lists. notifyDataSetChanged is
        // needed because the lists are cleared directly and the RecyclerView would otherwise keep
        // showing the old rows.
        resultsAdapter.currentPage = 0;
        resultsAdapter.setQuery(query);
        resultsAdapter.setLoading(true);
        resultsAdapter.items.clear();
        resultsAdapter.visibleItems.clear();
        resultsAdapter.itemIds.clear();
        resultsAdapter.pageItems.clear();
        resultsAdapter.notifyDataSetChanged();
        setLoadingVisible(true);
        resultsList.setVisibility(View.GONE);
        emptyStateContainer.setVisibility(View.GONE);

        String filter = searchFilter;
        String mode = searchMode;

        // The task runs on searchExecutor rather than the common pool. The returned future is not
        // kept, so this method returns at once and nothing here can cancel the task.
        CompletableFuture.runAsync(new PlayFilmTask(this, entryId, currentUserId, query, filter, mode, 1), searchExecutor);
    }

    public final void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Focuses the SearchView's inner text field, or the SearchView itself if none is found. When
     * showSoftInput returns false, toggleSoftInput is used as a second attempt to bring up the
     * keyboard.
     */
    public final void showKeyboard() {
        EditText editText = findEditText(searchView);
        View targetView = (editText != null) ? editText : searchView;

        Log.d("GlobalSearchActivity", "showKeyboard appelé, target=" + (editText != null ? "EditText" : "SearchView"));

        targetView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            boolean result = imm.showSoftInput(targetView, 0);
            if (!result) {
                imm.toggleSoftInput(0, 0);
            }
        }
    }

    /**
     * Showing the loader also hides the results and the empty state so only one of the three is
     * visible; hiding it leaves the other two unchanged.
     */
    public final void setLoadingVisible(boolean visible) {
        loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            resultsList.setVisibility(View.GONE);
            emptyStateContainer.setVisibility(View.GONE);
        }
    }

    public final void startVoiceRecognition() {
        // Uses the first locale in the configuration, for example a tag such as "fr-FR", and falls
        // back to the default locale when the list is null or empty or its first entry is null.
        LocaleList locales = getResources().getConfiguration().getLocales();
        Locale locale = (locales == null || locales.isEmpty())
            ? Locale.getDefault() 
            : locales.get(0);
        if (locale == null) locale = Locale.getDefault();
        String languageTag = locale.toLanguageTag();

        // The recognizer is created once and reused; onDestroy destroys it and sets the field back
        // to null.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new VoiceSearchListener(this));
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageTag);
        // Together with a maximum of one result and no partial results, the recognizer is asked
        // for a single final phrase in the chosen language.
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1); // Demander un seul résultat
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.ui_rechercher_des_films_series_chaines_tv));

        try {
            // Stopping and cancelling first ends any session that is still running, so
            // startListening begins a fresh one. Any exception is logged and reported with a short
            // toast instead of being thrown.
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.startListening(intent);
        } catch (Exception e) {
            Log.e("GlobalSearchActivity", "Erreur démarrage reconnaissance vocale", e);
            Toast.makeText(this, getString(R.string.toast_voice_search_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The steps must stay in this order: the input is made visible and the keyboard is hidden
     * before recognition. The availability check comes before the permission request so that the
     * user is not asked for the microphone on a device that cannot recognize speech.
     */
    public final void requestVoiceSearch() {
        // 1. S'assurer que le champ de recherche est visible
        View inputContainer = findViewById(R.id.searchInputContainer);
        if (inputContainer != null && inputContainer.getVisibility() != View.VISIBLE) {
            showSearchInput();
        }

        // 2. Fermer le clavier et retirer le focus
        hideKeyboard2();
        if (searchView != null) {
            searchView.clearFocus();
            EditText et = findEditText(searchView);
            if (et != null) {
                et.clearFocus();
            }
        }

        // 3. Vérifier disponibilité
        boolean available = false;
        try {
            // An exception from the availability check is treated the same as "not available".
            available = SpeechRecognizer.isRecognitionAvailable(this);
        } catch (Exception e) {
            available = false;
        }

        // Si le standard Android ne voit rien, on vérifie si une activité peut gérer l'intent
        if (!available) {
            available = isVoiceRecognitionAvailable();
        }

        if (!available) {
            Toast.makeText(this, getString(R.string.toast_voice_search_not_available), Toast.LENGTH_SHORT).show();
            return;
        }


        // 4. Vérifier permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Recognition is not started here. It resumes in onRequestPermissionsResult when
            // request code 1002 returns with permission granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1002);
            return;
        }

        // 5. Démarrer la reconnaissance directement
        startVoiceRecognition();
    }

    public final void updateSearchModeLabel() {
        // "description" gives the description label, "all" gives the title and description label,
        // and any other value, including "title", gives the title label.
        String label = switch (searchMode) {
            case "description" -> getString(R.string.ui_description);
            case "all" -> getString(R.string.ui_titre_desc);
            default -> getString(R.string.ui_titre);
        };
        // Both the visible text and the accessibility description are updated; the method does
        // nothing when the button is missing.
        if (searchModeButton != null) {
            searchModeButton.setContentDescription(getString(R.string.ui_mode_de_recherche) + ": " + label);
            searchModeButton.setText(label);
        }
    }

    @Override
    public final void finish() {
        super.finish();
        // Applied after super.finish so that leaving the screen uses a fade instead of the default
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Back is handled in steps, and the first one that applies wins. First, a focused search field
     * with the keyboard showing only hides the keyboard. Second, focus inside the results moves to
     * the selected filter button. Third, focus inside the keyword row moves to the search field.
     * Otherwise the default Back behavior runs.
     */
    @Override
    public final void onBackPressed() {
        EditText editText = findEditText(searchView);
        // && binds tighter than ||, so this reads as (text field focused) or (SearchView focused).
        if (editText != null && editText.hasFocus() || searchView.hasFocus()) {
            if (keyboardVisible) {
                Log.d("GlobalSearchActivity", "onBackPressed: Clavier visible et recherche focusée -> hideKeyboard() uniquement.");
                hideKeyboard2();
                return;
            }
        }

        // findFocus catches focused descendants. When there is no selected filter button the step
        // is skipped and the keyword check runs next.
        if (resultsList.hasFocus() || resultsList.findFocus() != null) {
            if (selectedFilterButton != null) {
                Log.d("GlobalSearchActivity", "onBackPressed: Focus sur RecyclerView -> déplacement vers filtres");
                selectedFilterButton.requestFocus();
                return;
            }
        } else {
            View current = getCurrentFocus();
            if (current != null) {
                android.view.ViewParent p = current.getParent();
                // Walks up the parents of the focused view and stops at resultsList. If no filter
                // button is selected it breaks out and lets the later checks run.
                while (p != null) {
                    if (p == resultsList) {
                        if (selectedFilterButton != null) {
                            Log.d("GlobalSearchActivity", "onBackPressed: Focus sur RecyclerView -> déplacement vers filtres");
                            selectedFilterButton.requestFocus();
                            return;
                        }
                        break;
                    }
                    p = p.getParent();
                }
            }
        }

        if (keywordsList.hasFocus() || keywordsList.findFocus() != null) {
            Log.d("GlobalSearchActivity", "onBackPressed: Focus sur Keywords -> déplacement vers SearchView");
            searchView.requestFocus();
            return;
        }

        Log.d("GlobalSearchActivity", "onBackPressed: Aucune condition spécifique -> super.onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before the findViewById calls below; every view lookup in this method
        // depends on it.
        setContentView(R.layout.activity_global_search);

        viewModel = ObjectHolder.getInstance(this);
        database = AppDatabase.getInstance(this);

        // getIntent is checked for null before its extra is read; a missing extra means no voice
        // start.
        startVoiceSearch = getIntent() != null
                && getIntent().getBooleanExtra("extra_start_voice_search", false);

        searchManager = new SearchOptimizer(database);
        searchManager.listener = new DispatchHolder(this, 12);

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_keyword);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_keyword);

        searchView = findViewById(R.id.globalSearchView);
        resultsList = findViewById(R.id.rvSearchResults);
        keywordsList = findViewById(R.id.rvRecentKeywords);
        loadingContainer = findViewById(R.id.loadingContainer);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);
        emptyMessageView = findViewById(R.id.tvEmptyMessage);

        filterAllButton = findViewById(R.id.filterAll);
        filterMoviesButton = findViewById(R.id.filterMovies);
        filterSeriesButton = findViewById(R.id.filterSeries);
        filterEpgButton = findViewById(R.id.filterEPG); 
        filterProgramsButton = findViewById(R.id.filterPrograms);
        searchModeButton = findViewById(R.id.searchModeButton);
        voiceSearchButton = findViewById(R.id.voiceSearchButton);

        // Initialisation champ de saisie et listener
        View inputContainer = findViewById(R.id.searchInputContainer);
        View trigger = findViewById(R.id.searchTrigger);

        // The input row starts hidden and is opened through the trigger, but only when both views
        // exist; otherwise the container keeps its inflated visibility.
        if (inputContainer != null && trigger != null) {
            inputContainer.setVisibility(View.GONE);

            trigger.setOnClickListener(new SearchClickListener(this, 0));
        }

        // Keeps the SearchView expanded instead of collapsed to its icon.
        searchView.setIconified(false);

        searchView.setQueryHint(getString(R.string.ui_rechercher_des_films_series_chaines_tv));

        // The close button id comes from AppCompat's SearchView layout. Its layout params are cast
        // to MarginLayoutParams to set the right margin.
        int closeButtonId = androidx.appcompat.R.id.search_close_btn;
        ImageView closeButton = searchView.findViewById(closeButtonId);
        if (closeButton != null) {
            closeButton.setImageResource(com.myapp.wave.R.drawable.ic_clear);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.search_icon_margin);
            closeButton.setLayoutParams(params);
        }

        EditText searchEditText = findEditText(searchView);
        // Text styling and the click and key listeners are attached to the inner field when it
        // exists; otherwise the click listener goes on the SearchView itself.
        if (searchEditText != null) {
            searchEditText.setTextColor(getResources().getColor(R.color.white));
            searchEditText.setHintTextColor(getResources().getColor(R.color.search_hint_color));
            searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            searchEditText.setImeHintLocales(new LocaleList(Locale.getDefault()));

            searchEditText.setOnClickListener(new SearchClickListener(this, 1));

            searchEditText.setOnKeyListener(new SearchKeyListener(this, 1));

        } else {
            searchView.setOnClickListener(new SearchClickListener(this, 2));
        }

        SearchView.OnQueryTextListener queryTextListener = new MultiTargetCallback(this, 12);
        searchView.setOnQueryTextListener(queryTextListener);

        searchView.setOnKeyListener(new GroupKeyListener(this, searchEditText, 5));

        // Starts with three columns; updateGridSpanCount later sets the count from the screen
        // width.
        SearchGridLayoutManager gridLayoutManager = new SearchGridLayoutManager(this, 3);
        resultsList.setLayoutManager(gridLayoutManager);
        resultsList.setHasFixedSize(true);
        gridLayoutManager.setSpanSizeLookup(new SearchSpanSizeLookup(this, gridLayoutManager));
        resultsList.addItemDecoration(new SearchItemDecoration());

        resultsAdapter = new GlobalSearchAdapter(this);
        resultsAdapter.setOnItemClickListener(new SearchResultOpener(this));
        // Each listener role gets its own SearchController instance built on this activity.
        resultsAdapter.setOnItemLongClickListener(new SearchController(this));
        
        statusLiveData.observe(this, new GlobalSearchObserver(this, 0));

        resultsAdapter.setOnLoadMoreListener(new SearchController(this));

        resultsList.setAdapter(resultsAdapter);
        // Keeps up to 20 off-screen item views ready for reuse in addition to the RecyclerView's
        // default pool.
        resultsList.setItemViewCacheSize(20);
        resultsList.setDrawingCacheEnabled(true);
        resultsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        resultsList.addOnScrollListener(new SearchScrollListener(this));

        resultsList.setOnKeyListener(new SearchKeyListener(this, 0));

        android.content.SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        searchFilter = prefs.getString("default_search_filter", "all");

        // Any unknown stored value selects the "all" button, as "all" itself does.
        Button initialFilter = switch (searchFilter) {
            case "movies" -> filterMoviesButton;
            case "series" -> filterSeriesButton;
            case "channels" -> filterEpgButton;
            case "programs" -> filterProgramsButton;
            case "all" -> filterAllButton;
            default -> filterAllButton;
        };
        selectedFilterButton = (initialFilter != null) ? initialFilter : filterAllButton;

        List<Button> filterButtons = Arrays.asList(filterAllButton, filterMoviesButton, filterSeriesButton, filterEpgButton, filterProgramsButton);

        // The same selector is shared by all five click listeners. Calling it on the initial
        // button below brings the buttons' visual state in line with the restored filter.
        FilterSelector updateFilterSelection = new FilterSelector(this, filterButtons, 2);

        filterAllButton.setOnClickListener(new FilterClickListener(this, updateFilterSelection, 0));
        filterMoviesButton.setOnClickListener(new FilterClickListener(this, updateFilterSelection, 1));
        filterSeriesButton.setOnClickListener(new FilterClickListener(this, updateFilterSelection, 2));
        filterEpgButton.setOnClickListener(new FilterClickListener(this, updateFilterSelection, 3));
        filterProgramsButton.setOnClickListener(new FilterClickListener(this, updateFilterSelection, 4));

        for (Button btn : filterButtons) {
            btn.setOnFocusChangeListener(new FocusAnimationListener(5));
            btn.setOnKeyListener(new SearchKeyListener(this, 2));
        }

        updateFilterSelection.accept(selectedFilterButton);

        // The mode group holds a single button, and selectedModeButton is assigned inside the
        // array initializer.
        Button[] btnArray = new Button[]{selectedModeButton = searchModeButton};
        // This replaces the field's initial "all", so every screen opens in title mode whatever
        // the field was initialised to.
        searchMode = "title";

        List<Button> buttons = Arrays.asList(btnArray);
        Button searchMode2 = searchModeButton;
        searchMode2.setOnClickListener(new SearchClickListener(this, 4));

        for (Button btn : buttons) {
            btn.setOnFocusChangeListener(new FocusAnimationListener(5));
            btn.setOnKeyListener(new SearchKeyListener(this, 4));
        }

        // With one button in the list, it always ends up both selected and activated.
        Button selectedBtn = searchModeButton;
        for (Button btn : buttons) {
            boolean isSelected = btn == selectedBtn;
            btn.setSelected(isSelected);
            btn.setActivated(isSelected);
        }
        selectedModeButton = selectedBtn;
        updateSearchModeLabel();

        // Focus par défaut
        View defaultFocus = findViewById(R.id.searchTrigger);
        // Initial focus goes to the search trigger, when present, rather than to the input field.
        if (defaultFocus != null) defaultFocus.requestFocus();

        // The voice button is hidden and any pending voice start from the intent is cancelled when
        // neither the recognition service check nor the intent resolution check finds recognition.
        if (voiceSearchButton != null) {
            boolean voiceAvailable = false;
            try { voiceAvailable = SpeechRecognizer.isRecognitionAvailable(this); } catch (Exception e) {}
            
            // Si le standard échoue, on vérifie si une activité peut gérer l'intent
            if (!voiceAvailable) {
                voiceAvailable = isVoiceRecognitionAvailable();
            }

            if (!voiceAvailable) {
                voiceSearchButton.setVisibility(View.GONE);
                startVoiceSearch = false;
            } else {
                voiceSearchButton.setOnClickListener(new SearchClickListener(this, 3));
                voiceSearchButton.setOnKeyListener(new SearchKeyListener(this, 3));
            }
        }

        // Horizontal row of recent keywords. The adapter's fields are set directly before it is
        // attached.
        LinearLayoutManager keywordLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        keywordsList.setLayoutManager(keywordLayoutManager);
        keywordAdapter = new SearchKeywordsHolder();
        keywordAdapter.keywords = new ArrayList<>();
        keywordAdapter.enabled = true;
        keywordAdapter.context = this;
        keywordAdapter.setOnKeywordClickListener(new SearchController(this));
        keywordAdapter.setOnClearAllClickListener(new SearchController(this));
        keywordsList.setAdapter(keywordAdapter);

        ((LiveData) viewModel.secondary).observe(this, new GlobalSearchObserver(this, 1));

        // -1 means no active playlist; the playlist load and the second status observer are
        // skipped in that case.
        long currentUserId = SessionManager2.getInstance(this).getActivePlaylistId();
        if (currentUserId != -1) {
            resultsAdapter.getClass();
        }

        // Chargement asynchrone lié à la playlist active
        if (currentUserId != -1) {
            PlaylistCallable onFavoriteItemsLoaded = new PlaylistCallable(this, currentUserId, 0);
            // The playlist is read on the IO scheduler and delivered on the main thread into
            // activePlaylist. A failure is only logged, leaving activePlaylist null.
            Single<PlaylistEntity> source = Single.fromCallable(onFavoriteItemsLoaded).subscribeOn(Schedulers.io());
            Scheduler mainScheduler = AndroidSchedulers.mainThread();
            ConsumerSingleObserver<PlaylistEntity> resultObserver = new ConsumerSingleObserver<>(playlist -> activePlaylist = playlist,
                    error -> Log.e("GlobalSearchActivity", "Playlist active non chargée", error));
            // A NullPointerException is rethrown as it is. Any other throwable is first checked
            // with throwIfFatal, which rethrows fatal errors, and otherwise wrapped as the cause
            // of a new NullPointerException.
            try {
                source.observeOn(mainScheduler).subscribe(resultObserver);
            } catch (NullPointerException e) {
                throw e;
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                NullPointerException npe = new NullPointerException("subscribeActual failed");
                npe.initCause(e);
                throw npe;
            }
            // Registered so that onDestroy can dispose the load if it has not finished.
            disposables.add(resultObserver);

            resultsAdapter.getClass();
            statusLiveData.observe(this, new GlobalSearchObserver(this, 2));
        }

        // Initialisation du trigger et démarrage (après layout)
        View triggerv = findViewById(R.id.searchTrigger);
        if (triggerv != null) {
            // Posting defers the runnable until the trigger has been laid out. Without the
            // trigger, the input is shown and any requested voice search starts at once.
            triggerv.post(new UiActionRunnable(this, triggerv, 20));
        } else {
            // Fallback si trigger non trouvé
            showSearchInput();
            startVoiceSearchIfRequested();
        }

        // Listener layout
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Observer les changements de favoris pour mise à jour de l'UI
        MovieFavoriteSync.getInstance(this).movieFavorites.observe(this, new GlobalSearchObserver(this, 3));
        // The movie favorites, favorite state and channel favorites are each observed with the
        // activity as lifecycle owner, so the observers stop when it is destroyed.
        MovieFavoriteSync.getInstance(this).favoriteState.observe(this, new GlobalSearchObserver(this, 4));
        MovieFavoriteSync.getInstance(this).channelFavorites.observe(this, new GlobalSearchObserver(this, 5));
    }
    
   
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The recognizer is destroyed and the field cleared so startVoiceRecognition would build a
        // new one.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        disposables.clear();
        // shutdown lets searches already submitted finish but accepts no new ones.
        searchExecutor.shutdown();

        // Drops cached pages and any callbacks still queued on the search manager's main handler.
        if (searchManager != null) {
            searchManager.pageCache.clear();
            searchManager.mainHandler.removeCallbacksAndMessages(null);
        }

        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        // Removes everything still queued on this handler, including what hideRunnable covered.
        handler.removeCallbacksAndMessages(null);

        android.content.SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        // The "db_in_use_by_ui" flag is set back to false only when "is_updating" is not set;
        // during an update it is left as it is.
        if (!prefs.getBoolean("is_updating", false)) {
            prefs.edit().putBoolean("db_in_use_by_ui", false).apply();
        } else {
            Log.d("GlobalSearchActivity", "Mise à jour en cours - conservation de la base de données");
        }

        database = null;

        // Retire le listener de layout
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both the voice assist key and the search key start voice search and consume the event.
        if (keyCode == KeyEvent.KEYCODE_VOICE_ASSIST || keyCode == KeyEvent.KEYCODE_SEARCH) {
             requestVoiceSearch();
             return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a held Back key, one with a repeat count of 1 or more, opens the exit dialog. A
            // single press goes to super, where the Activity's standard key handling leads to
            // onBackPressed.
            if (event.getRepeatCount() >= 1) {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
                TextView title = dialogView.findViewById(R.id.tvExitTitle);
                TextView message = dialogView.findViewById(R.id.tvExitMessage);
                Button cancelButton = dialogView.findViewById(R.id.btnCancel);
                Button confirmButton = dialogView.findViewById(R.id.btnConfirm);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setView(dialogView);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();

                if (cancelButton != null) {
                    cancelButton.setOnClickListener(new DialogActionListener(dialog, 4));
                }
                if (confirmButton != null) {
                    confirmButton.setOnClickListener(new ViewClickHandler(this, dialog, 14));
                }

                // Focus moves to the confirm button after show so the remote's select key confirms
                // right away.
                dialog.show();
                if (confirmButton != null) {
                    confirmButton.requestFocus();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. A new intent without the extra
        // leaves the current flag unchanged.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("extra_start_voice_search", false)) {
            startVoiceSearch = true;
            startVoiceSearchIfRequested();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            // An empty result array, which arrives when the request is interrupted, counts as a
            // refusal and shows the permission toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceRecognition();
            } else {
                Toast.makeText(this, getString(R.string.toast_voice_permission_required), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Recalcule le nombre de colonnes de la grille selon la largeur de l'écran.
     */
    public final void updateGridSpanCount() {
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        findViewById(R.id.globalSearchView).getRootView().getHeight();
        if (keywordsList.getVisibility() == View.VISIBLE) {
            keywordsList.getHeight();
        }
        View filterContainer = findViewById(R.id.filterContainer);
        if (filterContainer != null) {
            filterContainer.getHeight();
        }
        // Columns are the screen width divided by the card width, never fewer than two. For
        // example, 1920 px wide with 300 px cards gives 6 columns, while 500 px gives 1, raised to
        // 2. The adapter is then notified so items are laid out again for the new count.
        int spanCount = Math.max(2,
                widthPixels / getResources().getDimensionPixelSize(R.dimen.search_card_width));
        GridLayoutManager layoutManager = (GridLayoutManager) resultsList.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.setSpanCount(spanCount);
        }
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Reports whether any activity resolves a speech recognition intent under MATCH_DEFAULT_ONLY.
     * It is used as a second check when the recognition service check says no, and any exception
     * counts as unavailable.
     */
    public final boolean isVoiceRecognitionAvailable() {
        try {
            if (getPackageManager() == null) return false;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            List<ResolveInfo> activities = getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return !activities.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public final int getSearchModeIndex() {
        // Uses the same mapping as the label: description is 1, all is 2, and title or any other
        // value is 0.
        return switch (searchMode) {
            case "description" -> 1;
            case "all" -> 2;
            default -> 0;
        };
    }


    public final boolean checkUserSession() {
        SessionManager2 sessionManager = SessionManager2.getInstance(this);
        long userId = sessionManager.getUserId();
        long profileId = sessionManager.getActivePlaylistId();
        // Both the user id and the active playlist id must differ from -1. Otherwise an error
        // toast is shown and false is returned.
        if (userId == -1 || profileId == -1) {
            Toast.makeText(this, getString(R.string.text_erreur_session_utilisateur), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public final void hideKeyboard2() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        // The keyboard can only be hidden through a window token, so nothing happens when no view
        // has focus.
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Vérifie si la recherche demandée est toujours la plus récente.
     */
    public final boolean isCurrentSearch(long searchId) {
        // Only the id most recently issued by startSearch matches. For example, after searches 1
        // and 2 have started, isCurrentSearch(1) is false and isCurrentSearch(2) is true.
        return searchId == activeSearchId;
    }

    /**
     * Si l'Intent demande une entrée vocale, attend que la fenêtre soit
     * affichée avant de lancer la reconnaissance vocale.
     */
    public final void startVoiceSearchIfRequested() {
        // The flag is cleared before anything is posted, so repeated calls start voice search at
        // most once per request.
        if (!startVoiceSearch) return;
        startVoiceSearch = false;

        View rootView = getWindow().getDecorView();
        if (rootView != null) {
            // Posting to the decor view defers the start until the window's pending layout has
            // run; without a decor view the request runs at once.
            rootView.post(new SearchUiRunnable(this, 3));
        } else {
            requestVoiceSearch();
        }
    }

    /**
     * Affiche la zone de saisie avec animation
     */
    public final void showSearchInput() {
        View container = findViewById(R.id.searchInputContainer);
        if (container == null) return;

        // The fade only runs from the hidden state; a missing or already visible container is left
        // alone.
        if (container.getVisibility() == View.VISIBLE) return;

        container.setVisibility(View.VISIBLE);
        container.setAlpha(0f);
        // Fades the alpha from 0 to 1 over 150 ms, and the end action runs only once the animation
        // has finished.
        container.animate()
            .alpha(1f)
            .setDuration(150)
            .withEndAction(new SearchUiRunnable(this, 0))
            .start();
    }

    /** Cleared when the query is emptied; a submit searches again unless the same query completed. */
    public boolean searchCompleted = false;

    /** The active playlist, loaded at the start; its account opens series results. */
    public PlaylistEntity activePlaylist;

    /** The keyword row appeared or went away: the grid's columns are recomputed. */
    public final void onKeywordsVisibilityChanged() {
        updateGridSpanCount();
    }

}
