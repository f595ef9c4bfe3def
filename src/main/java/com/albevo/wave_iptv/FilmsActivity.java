/*
 * Runs the catalogue screen: a drawer of groups beside a grid that shows one group's films or
 * series. loadGroups builds the drawer off the main thread. It puts favourites (id -1) and history
 * (id -2) before the playlist's visible VOD and SERIE groups, records each group's count in
 * FilterConfig, and opens the first playlist group when none is open. openGroup asks for the
 * parental PIN when a group is locked, then hands the group to GroupLoadTask. loadMore pages
 * playlist and custom groups PAGE_SIZE items at a time, while loadSpecialGroup reads favourites or
 * history whole. latestRequestTimestamp lets the results of a superseded request be dropped.
 * Background work runs on one static pool, which posts view changes back with runOnUiThread.
 */
package com.albevo.wave_iptv;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;
import com.myapp.wave.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import app.callback2.MultiTargetCallback;
import app.customgroups.CustomGroupRepository;
import app.data.SessionManager2;
import app.iptv.util.IptvUtils;
import app.ui.FavoriteChangeObserver;
import app.ui.FilmActionTask;
import app.ui.FilmItemHolder;
import app.ui.FilmsFocusListener;
import app.ui.FilmsGroupsAdapter;
import app.ui.FilterConfig;
import app.ui.FilterDialogClickListener;
import app.ui.GroupLoadTask;
import app.ui.GroupPinRunnable;
import app.ui.MovieFavoriteSync;
import app.ui.PinCheckCallback;
import app.ui.ResetFocusCallback;
import app.ui.SafeRunnable;
import app.ui.SerieTask;

/**
 * Film and series catalogue: the group drawer (favourites, history, then the playlist's VOD and
 * series groups with their counts) and the paged grid of the chosen group. Written from the calls
 * of its helpers (GroupLoadTask, GroupPinRunnable, FilmsGroupsAdapter, FilterDialogClickListener,
 * FilmsFocusListener, FilmActionTask, SerieTask, SafeRunnable).
 */
public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, FilmItemHolder.ItemClickListener {
    private static final String TAG = "FilmsActivity";
    /**
     * A page shorter than this ends paging. Page n starts at offset n × 40, so the third page (n =
     * 2) starts at 80.
     */
    public static final int PAGE_SIZE = 40;
    /** Special groups, listed first in the drawer; their ids are below the playlist's. */
    public static final String TYPE_FAVORITES = "FAVORIS";
    public static final String TYPE_HISTORY = "HISTORIQUE";
    /**
     * Because this is static, one cached pool serves every instance of this screen and also
     * FilmDetailsActivity through runInBackground. Threads are created as tasks arrive and reused
     * once idle.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    public AppDatabase database;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long userId = -1;
    public long playlistId = -1;

    public RecyclerView groupsList;
    public RecyclerView contentGrid;
    public TextView groupTitleView;
    public TextView emptyView;
    public FilmItemHolder filmsAdapter;
    public FilmsGroupsAdapter groupsAdapter;
    /**
     * These are the items shown in the grid. refreshList hands the adapter a copy of this list,
     * and onPageLoaded appends to both.
     */
    public final ArrayList<Object> loadedItems = new ArrayList<>();

    public String currentGroupName;
    public String currentGroupType;
    /**
     * -1 means no group has been opened yet; in that case loadGroups opens the first playlist
     * group.
     */
    public long currentGroupId = -1;
    public String currentGroupCron;
    public String fromScreen;
    /**
     * Each load captures this value before going to the background. Its result is applied only if
     * the value is unchanged, so changing the value on a new selection makes older results stale.
     */
    public final AtomicLong latestRequestTimestamp = new AtomicLong();
    /**
     * Index of the last page requested. loadMore increments it before computing the offset, so the
     * first page is page 0.
     */
    public int currentPage;
    public int currentPlayListResult;
    /**
     * onPageLoaded sets this from the page size. For custom groups, loadMore may set it again from
     * the entry count.
     */
    public boolean hasMoreData;
    /**
     * Blocks further loadMore calls while a page is in flight, since the scroll listener fires
     * many times during one scroll.
     */
    public boolean isLoadingMore;
    public boolean asyncWorkStarted;
    public boolean isFavoritesGroup;
    public boolean isHistoryGroup;
    public boolean showingFavorites;
    public String selectedCategory;
    public String currentCategory;
    public String savedCategory;
    public boolean groupManagementOpened;
    public boolean reloadPending;
    /**
     * Holds "all", "films" or "series". loadSpecialGroup reads one field per special group, so
     * each group keeps its own choice.
     */
    public String lastHistoryVodSeriesFilterBehavior = "all";
    public String lastFavoritesVodSeriesFilterBehavior = "all";
    public CustomGroupRepository customGroupRepository;
    /** Ids of the drawer's custom groups, whose items are their entries. */
    public final java.util.Set<Long> customGroupIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Groups unlocked with the PIN during this visit. */
    public final java.util.HashSet<Long> unlockedGroups = new java.util.HashSet<>();
    /** Gives the focus back to the view that opened the filter dialog once it closes. */
    public kotlin.jvm.functions.Function0<?> sreFocusAfterFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_films);
        database = AppDatabase.getInstance(getApplicationContext());
        customGroupRepository = new CustomGroupRepository(database);
        // Unlike the details screen, this screen takes its ids only from the session.
        userId = SessionManager2.getInstance(this).getUserId();
        playlistId = SessionManager2.getInstance(this).getPlaylistId();
        groupsList = findViewById(R.id.films_groups_list);
        contentGrid = findViewById(R.id.films_content_grid);
        groupTitleView = findViewById(R.id.films_group_title);
        emptyView = findViewById(R.id.films_empty);
        groupsList.setLayoutManager(new LinearLayoutManager(this));
        contentGrid.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.films_grid_columns)));
        filmsAdapter = new FilmItemHolder(this, this);
        contentGrid.setAdapter(filmsAdapter);
        filmsAdapter.setOnFocusChangeListener(this);
        filmsAdapter.itemClickListener = this;
        filmsAdapter.itemFocusListener = this;
        contentGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                // Prefetches near the end of the grid. With 40 items, last visible position 35
                // reaches 40 − 5 and asks for more; the guards in loadMore absorb the repeated
                // calls.
                if (lm != null && lm.findLastVisibleItemPosition() >= filmsAdapter.getItemCount() - 5) loadMore();
            }
        });
        Button filterButton = findViewById(R.id.films_filter_button);
        filterButton.setOnClickListener(v -> showFilterDialog());
        filterButton.setOnFocusChangeListener(new FilmsFocusListener(this, 0));
        Button customGroupsButton = findViewById(R.id.films_custom_groups_button);
        customGroupsButton.setOnClickListener(v -> openCustomGroups());
        customGroupsButton.setOnFocusChangeListener(new FilmsFocusListener(this, 1));
        // The way back to the live guide, whose side menu leads to search, settings and profiles.
        findViewById(R.id.films_live_button).setOnClickListener(v ->
                startActivity(new Intent(this, MainActivity2.class).putExtra("navigateTo", "epg")));
        // The observation is bound to this activity's lifecycle. FavoriteChangeObserver receives
        // filmsAdapter and code 0.
        MovieFavoriteSync.getInstance(this).movieFavoriteUpdates.observe(this, new FavoriteChangeObserver(filmsAdapter, 0));
        // This runs last because the group it may open uses the grid and the adapters set up
        // above.
        loadGroups();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When set, the category saved before leaving is restored and the drawer is rebuilt.
        // currentGroupId is kept, so the rebuild does not reopen the first group.
        if (reloadPending) {
            reloadPending = false;
            groupManagementOpened = false;
            currentCategory = savedCategory;
            loadGroups();
        }
    }

    /** Reads the drawer's groups and their counts off the main thread. */
    public void loadGroups() {
        runInBackground(() -> {
            ArrayList<GroupEntity> groups = new ArrayList<>();
            // Negative ids keep the two special groups apart from playlist groups and let
            // openGroup skip the lock check.
            groups.add(specialGroup(-1, "Favoris", TYPE_FAVORITES));
            groups.add(specialGroup(-2, "Historique de lecture", TYPE_HISTORY));
            for (GroupEntity g : database.getGroupDao().findVisibleByPlaylist(playlistId)) {
                String type = g.getType();
                if (type == null) continue;
                // Custom ids are recorded before the type test, so a custom group of another type
                // is remembered even though it is left out of the drawer.
                if (g.isCustom()) customGroupIds.add(g.getId());
                if (g.isCustom() && ("VOD".equalsIgnoreCase(type) || "SERIE".equalsIgnoreCase(type))) {
                    // A custom group's count is its number of entries, not a count from the films
                    // or series table.
                    int entries = database.getCustomGroupEntryDao().countEntriesInGroup(g.getId());
                    if ("VOD".equalsIgnoreCase(type)) FilterConfig.setVodCount(g.getId(), entries);
                    else FilterConfig.setSerieCount(g.getId(), entries);
                } else if ("VOD".equalsIgnoreCase(type)) {
                    FilterConfig.setVodCount(g.getId(), database.getFilmDao().countFilmsByGroup(userId, playlistId, g.getId()));
                } else if ("SERIE".equalsIgnoreCase(type)) {
                    FilterConfig.setSerieCount(g.getId(), database.getSerieDao().countSeriesByGroup(userId, playlistId, g.getId()));
                } else {
                    // Any type other than VOD or SERIE is left out of the drawer.
                    continue;
                }
                groups.add(g);
            }
            runOnUiThread(() -> {
                // The adapter is replaced on each rebuild rather than updated.
                groupsAdapter = new FilmsGroupsAdapter(this, this, groups, null);
                groupsList.setAdapter(groupsAdapter);
                // Index 2 is the first playlist group after favourites and history. Nothing opens
                // when the playlist has no groups.
                if (groups.size() > 2 && currentGroupId == -1) openGroup(groups.get(2));
            });
        });
    }

    private static GroupEntity specialGroup(long id, String name, String type) {
        // Only id, originalName and type are set, so showGroup falls back to originalName whenever
        // customName is null.
        GroupEntity g = new GroupEntity();
        g.id = id;
        g.originalName = name;
        g.type = type;
        return g;
    }

    /** A drawer row was chosen: a locked group asks for the PIN first. */
    public void openGroup(GroupEntity group) {
        // Special groups, and groups already unlocked in this visit, open without a database read.
        if (group.getId() < 0 || unlockedGroups.contains(group.getId())) {
            showGroup(group);
            return;
        }
        runInBackground(() -> {
            Boolean locked = database.getGroupLockDao().isGroupLocked(group.getId(), userId, playlistId);
            runOnUiThread(() -> {
                // A null answer counts as unlocked.
                if (Boolean.TRUE.equals(locked)) askPin(group);
                else showGroup(group);
            });
        });
    }

    /**
     * The synthetic group goes through the same checks, so a positive id is still subject to the
     * lock.
     */
    public void openGroup(long groupId, String name, String type) {
        GroupEntity g = specialGroup(groupId, name, type);
        openGroup(g);
    }

    private void showGroup(GroupEntity group) {
        // The user's custom name for the group wins over the provider's name.
        String name = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
        new GroupLoadTask(this, group, name, group.getType(), 0).run();
    }

    /** The unlock dialog: the typed PIN goes to GroupPinRunnable, which reads the group again. */
    public void askPin(GroupEntity group) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The locked placeholder stays if the dialog is cancelled. showEmptyState later replaces
        // its text.
        emptyView.setText(R.string.text_group_locked_placeholder);
        emptyView.setVisibility(View.VISIBLE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_unlock_group_title)
                .setMessage(R.string.dialog_unlock_group_message)
                .setView(input)
                .setPositiveButton(R.string.dialog_unlock_group_button,
                        (d, w) -> runInBackground(new GroupPinRunnable(this, group.getId(), input.getText().toString())))
                .setNegativeButton(R.string.btn_annuler, null)
                .show();
    }

    /** Compares the PIN with the profile's parental code; the callback gets the answer on the UI thread. */
    public void checkPinAccess(String pin, long groupId, boolean unlock, PinCheckCallback callback) {
        runInBackground(() -> {
            ParentalCodeEntity code = database.getParentalCodeDao().getParentalCode(userId);
            // Having no stored code, or no PIN in it, denies access. The comparison is exact, so
            // "0123" does not match "123".
            boolean ok = code != null && code.pinCode != null && code.pinCode.equals(pin);
            runOnUiThread(() -> {
                // With unlock false, the PIN is only verified and the group stays locked.
                if (ok && unlock) unlockedGroups.add(groupId);
                callback.onResult(ok);
            });
        });
    }

    public String buildGroupKey(long id, String name, String type) {
        // For example, playlist 7, type VOD, id 12 and name Action give "7:VOD:12:Action".
        return playlistId + ":" + type + ":" + id + ":" + name;
    }

    public boolean isSpecialGroupType(String type) {
        return TYPE_FAVORITES.equals(type) || TYPE_HISTORY.equals(type);
    }

    public void resetContent() {
        loadedItems.clear();
        filmsAdapter.setItems(new ArrayList<>());
        emptyView.setVisibility(View.GONE);
    }

    public void updateGroupTitle(String name, String type) {
        groupTitleView.setText(name);
        currentCategory = name;
        selectedCategory = name;
    }

    public void setListMode(boolean list) {
        // A new layout manager is created on each call. The grid takes its column count from
        // resources, as in onCreate.
        contentGrid.setLayoutManager(list ? new LinearLayoutManager(this) : new GridLayoutManager(this, getResources().getInteger(R.integer.films_grid_columns)));
    }

    public void updateHeader() {
        showingFavorites = isFavoritesGroup;
        // The filter dialog applies only to favourites and history, so the button is hidden
        // everywhere else.
        findViewById(R.id.films_filter_button).setVisibility(isFavoritesGroup || isHistoryGroup ? View.VISIBLE : View.GONE);
    }

    public void refreshList() {
        // The adapter gets a new list rather than loadedItems itself.
        filmsAdapter.setItems(new ArrayList<>(loadedItems));
        showEmptyState(loadedItems.isEmpty());
    }

    public void showEmptyState() {
        showEmptyState(true);
    }

    public void showEmptyState(boolean empty) {
        // The text is set every time, which replaces any locked placeholder askPin left behind.
        emptyView.setText(R.string.films_empty_group);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void cancelPendingLoad() {
        asyncWorkStarted = false;
    }

    /** Favourites or history, filtered by the dialog's all/films/series choice. */
    public void loadSpecialGroup() {
        // Group kind, filter and request value are captured on the UI thread, so changes made
        // during the read do not mix into this result.
        final boolean favorites = isFavoritesGroup;
        final String filter = favorites ? lastFavoritesVodSeriesFilterBehavior : lastHistoryVodSeriesFilterBehavior;
        final long requestId = latestRequestTimestamp.get();
        runInBackground(() -> {
            ArrayList<Object> items = new ArrayList<>();
            if (favorites) {
                // "films" keeps only films and "series" keeps only series. "all" lists favourite
                // films first, then favourite series.
                if (!"series".equals(filter)) items.addAll(database.getMovieFavoriteDao().getFavoriteMovies(userId, playlistId));
                if (!"films".equals(filter)) items.addAll(database.getSerieFavoriteDao().getFavoriteSeries(userId, playlistId));
            } else {
                // At most 200 history entries are turned into items.
                for (Object o : database.getWatchHistoryDao().getWatchHistory(200, userId, playlistId)) {
                    WatchHistoryEntity h = (WatchHistoryEntity) o;
                    Object item = null;
                    try {
                        // A content id that is not a number is skipped by the catch below.
                        int id = Integer.parseInt(h.contentId);
                        // "film" or "movie", in any letter case, means a film. Every other content
                        // type is looked up as a series.
                        if ("film".equalsIgnoreCase(h.contentType) || "movie".equalsIgnoreCase(h.contentType)) {
                            if (!"series".equals(filter)) item = database.getFilmDao().findOneInRange(id, userId, playlistId);
                        } else if (!"films".equals(filter)) {
                            item = database.getSerieDao().findOneInRange(id, userId, playlistId);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    // Entries with no matching film or series row are dropped.
                    if (item != null) items.add(item);
                }
            }
            runOnUiThread(() -> {
                if (requestId != latestRequestTimestamp.get()) return;
                loadedItems.clear();
                loadedItems.addAll(items);
                refreshList();
            });
        });
    }

    /** A page read by GroupContentLoader; stale requests (another group chosen since) are dropped. */
    public void onPageLoaded(long requestId, ArrayList<?> page) {
        if (requestId != latestRequestTimestamp.get()) return;
        isLoadingMore = false;
        asyncWorkStarted = false;
        // A full page of 40 means more items may follow; a page of 17 means the group is
        // exhausted.
        hasMoreData = page.size() == PAGE_SIZE;
        currentPlayListResult += page.size();
        loadedItems.addAll(page);
        // The page is appended rather than replacing the list, so earlier pages stay in the grid.
        filmsAdapter.appendItems(page);
        showEmptyState(loadedItems.isEmpty());
    }

    /** Next page of the current group, while the last one was full. */
    public void loadMore() {
        // Special groups are loaded whole by loadSpecialGroup, so loadMore leaves them alone.
        if (!hasMoreData || isLoadingMore || isSpecialGroupType(currentGroupType)) return;
        isLoadingMore = true;
        currentPage++;
        final long requestId = latestRequestTimestamp.get();
        // On the first call after page 0, currentPage becomes 1 and the offset becomes 40.
        final int offset = currentPage * PAGE_SIZE;
        // Captured now, since the group may change before the background task runs.
        final long groupId = currentGroupId;
        final boolean series = "SERIE".equalsIgnoreCase(currentGroupType);
        runInBackground(() -> {
            final boolean custom = customGroupIds.contains(groupId);
            ArrayList<?> page = custom ? customGroupPage(groupId, series, offset) : series
                    ? database.getSerieDao().getSeriesByGroupPage(userId, playlistId, groupId, PAGE_SIZE, offset)
                    : database.getFilmDao().getFilmsByGroupPage(userId, playlistId, groupId, PAGE_SIZE, offset);
            // Custom pages can come back short because missing rows are skipped, so "more" is
            // judged from the entry count. For example, 100 entries at offset 40 give 80 < 100, so
            // more follow.
            final boolean more = custom && offset + PAGE_SIZE < database.getCustomGroupEntryDao().countEntriesInGroup(groupId);
            runOnUiThread(() -> {
                onPageLoaded(requestId, page);
                // This is set after onPageLoaded, which would otherwise stop paging on a short
                // custom page. It applies only while the request is still current.
                if (more && requestId == latestRequestTimestamp.get()) hasMoreData = true;
            });
        });
    }

    /** A page of a custom group's entries, as films or series. */
    public ArrayList<Object> customGroupPage(long groupId, boolean series, int offset) {
        // All entries are read for each page and then sliced to [offset, offset + 40).
        ArrayList<?> entries = database.getCustomGroupEntryDao().getEntriesByGroup(groupId);
        ArrayList<Object> page = new ArrayList<>();
        for (int i = offset; i < entries.size() && i < offset + PAGE_SIZE; i++) {
            // The entry's contentId is narrowed to int to match findOneInRange.
            int id = (int) ((com.albevo.wave_iptv.entity.CustomGroupEntryEntity) entries.get(i)).contentId;
            Object item = series ? database.getSerieDao().findOneInRange(id, userId, playlistId)
                    : database.getFilmDao().findOneInRange(id, userId, playlistId);
            // A missing row shortens this page; it does not pull an entry forward from the next
            // slice.
            if (item != null) page.add(item);
        }
        return page;
    }

    @Override
    public void onItemClicked(Object item) {
        openItem(item);
    }

    /** A film opens its details, a series its seasons. */
    public void openItem(Object item) {
        if (item instanceof FilmEntity) {
            new FilmActionTask(this, (FilmEntity) item, 0).run();
        } else if (item instanceof SerieEntity) {
            new SerieTask(this, (SerieEntity) item, 0).run();
        }
    }

    /** The series details. */
    public void openSerieDetails(SerieEntity serie) {
        Intent intent = new Intent(this, SerieDetailsActivity.class);
        // SerieEntity travels whole as an extra, which this putExtra overload allows only for
        // Serializable or Parcelable types.
        intent.putExtra("selected_serie", serie);
        startWithAccount(intent);
    }

    /** The account reaches get_series_info and get_vod_info through the extras the films screen got, else the active playlist's. */
    public void startWithAccount(Intent intent) {
        for (String key : new String[]{"serverUrl", "username", "password"}) {
            // Only extras this screen actually received are copied.
            if (getIntent().getStringExtra(key) != null) intent.putExtra(key, getIntent().getStringExtra(key));
        }
        if (intent.hasExtra("serverUrl")) {
            startActivity(intent);
            return;
        }
        runInBackground(() -> {
            com.albevo.wave_iptv.entity.PlaylistEntity playlist = database.getPlaylistDao().getPlaylistById(playlistId);
            // An unknown playlist still starts the screen, just without an account.
            // FilmDetailsActivity then skips its get_vod_info request.
            if (playlist != null) {
                intent.putExtra("serverUrl", playlist.getServerUrl());
                intent.putExtra("username", playlist.getUsername());
                intent.putExtra("password", playlist.getPassword());
            }
            runOnUiThread(() -> startActivity(intent));
        });
    }

    public void openFilm(FilmEntity film) {
        Intent intent = new Intent(this, FilmDetailsActivity.class);
        // Only the film id travels. The details screen falls back to the session for the user and
        // playlist ids.
        intent.putExtra("filmId", film.id);
        startWithAccount(intent);
    }

    public void showDescription(Object item) {
        // An item that is neither a film nor a series, or one with no description, shows an empty
        // message.
        String text = item instanceof FilmEntity ? ((FilmEntity) item).description : item instanceof SerieEntity ? ((SerieEntity) item).description : null;
        new AlertDialog.Builder(this).setMessage(text == null ? "" : text).setPositiveButton(R.string.btn_ok, null).show();
    }

    public void showActions(Object item) {
        openItem(item);
    }

    public void animateFocus(View view, boolean hasFocus) {
        // Gaining focus grows the card by 8% over 150 ms; losing focus returns it to scale 1.0.
        float scale = hasFocus ? 1.08f : 1.0f;
        view.animate().scaleX(scale).scaleY(scale).setInterpolator(DECELERATE_INTERPOLATOR).setDuration(150).start();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        animateFocus(view, hasFocus);
    }

    /** History and favourites: clear, or show all / films / series (FilterDialogClickListener). */
    public void showFilterDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_films_filter, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // History numbers its choices 2, 3 and 4, and favourites 5, 6 and 7, for all, films and
        // series. Clear is 0 for history and 1 for favourites.
        int base = isHistoryGroup ? 2 : 5;
        Button clear = view.findViewById(R.id.films_filter_clear);
        clear.setText(isHistoryGroup ? R.string.films_filter_clear_history : R.string.films_filter_clear_favorites);
        clear.setOnClickListener(new FilterDialogClickListener(this, dialog, isHistoryGroup ? 0 : 1));
        view.findViewById(R.id.films_filter_all).setOnClickListener(new FilterDialogClickListener(this, dialog, base));
        view.findViewById(R.id.films_filter_films).setOnClickListener(new FilterDialogClickListener(this, dialog, base + 1));
        view.findViewById(R.id.films_filter_series).setOnClickListener(new FilterDialogClickListener(this, dialog, base + 2));
        // The callback is set only when a view has focus. It runs when the dialog is dismissed in
        // any way.
        if (getCurrentFocus() != null) sreFocusAfterFilter = new ResetFocusCallback(this, getCurrentFocus());
        dialog.setOnDismissListener(d -> {
            if (sreFocusAfterFilter != null) sreFocusAfterFilter.invoke();
        });
        dialog.show();
    }

    /** After ClearListTask: the special group is read again. */
    public void reloadSpecialGroup() {
        if (isFavoritesGroup || isHistoryGroup) {
            // The old list is cleared first so it does not stay visible while the new one loads.
            loadedItems.clear();
            refreshList();
            loadSpecialGroup();
        }
    }

    /** Custom groups are premium: the gate opens them (MultiTargetCallback 11) or shows the paywall. */
    public void openCustomGroups() {
        IptvUtils.showPremiumSectionPaywall(this, getString(R.string.custom_groups_header_title), new MultiTargetCallback(this, 11));
    }

    public static void runInBackground(Runnable task) {
        // Each task is wrapped in SafeRunnable with code 1 before it reaches the shared pool.
        BACKGROUND.execute(new SafeRunnable(task, 1));
    }
}
