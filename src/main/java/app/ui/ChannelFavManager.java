package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SessionManager2;
import app.iptv.util.DateUtils;
import app.iptv.util.IptvUtils;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.myapp.wave.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The live player's favourite channels: the panel that slides in over the player (its list, with
 * a clear-all row and each favourite's programme on air and progress), the favourite toggle of the
 * current channel, and the timer that keeps the programmes and progress bars current while the
 * panel is open. The lists load on a background executor; the favourites are those of the active
 * profile and playlist.
 */
public final class ChannelFavManager {
    private static final String TAG = "ChannelFavManager";
    /** Programmes and progress bars are refreshed this often while the panel is open. */
    private static final long PROGRESS_PERIOD_MS = 30_000L;

    /** The title of a favourite whose guide has nothing on air. */
    static volatile String unavailableTitle;

    public final VideoPlayerActivity_TV activity;
    public final Context context;
    public final ChannelBrowserCallbacks host;
    public final ViewGroup rootView;
    public final ControllerBinding binding;
    public final AppDatabase database;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService updateScheduler = Executors.newSingleThreadScheduledExecutor();
    public final FavoritesAdapter adapter;

    /** The overlay added to rootView; content is its panel, null until attach(). */
    public View overlayView;
    public View content;
    public View panelView;
    public View contentView;
    public View loadingView;
    public View emptyView;
    public RecyclerView recyclerView;
    public Animation slideInAnimation;

    /** The panel is open: the progress timer only works then. */
    public volatile boolean isActive;
    /** The current channel is a favourite (the toggle button's state). */
    public boolean isFavorite;
    public boolean emptyHandlingEnabled = true;
    public boolean reloadWhenEmpty;
    public boolean initialLoadDone;
    public boolean favoritesPreloaded;
    public boolean loaded;
    public boolean loading;

    public ChannelFavManager(VideoPlayerActivity_TV activity, ViewGroup rootView, ControllerBinding binding) {
        this.activity = activity;
        this.context = activity;
        this.host = new ChannelBrowserCallbacks(activity);
        this.rootView = rootView;
        this.binding = binding;
        this.database = AppDatabase.getInstance(activity);
        this.adapter = new FavoritesAdapter(activity, this);
        unavailableTitle = activity.getString(R.string.text_information_non_disponible);
    }

    /** Adds the (hidden) panel over the player and preloads the favourites, so it opens at once. */
    public void attach() {
        overlayView = LayoutInflater.from(activity).inflate(R.layout.channel_favorites_panel, rootView, false);
        rootView.addView(overlayView);
        panelView = overlayView.findViewById(R.id.favoritesPanel);
        content = panelView;
        loadingView = overlayView.findViewById(R.id.favoritesLoading);
        emptyView = overlayView.findViewById(R.id.favoritesEmpty);
        recyclerView = overlayView.findViewById(R.id.favoritesRecyclerView);
        contentView = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        slideInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
        loading = true;
        executor.execute(new FavoriteChannelTask(this, 3));
        refreshFavoriteState();
    }

    /** The profile's favourites key: user (profile) and playlist of the session. */
    private long userId() {
        return SessionManager2.getInstance(activity.getApplicationContext()).getProfileId();
    }

    private long playlistId() {
        return SessionManager2.getInstance(activity.getApplicationContext()).getPlaylistId();
    }

    /** The visible favourite channels, in the user's order (background thread). */
    public ArrayList<ChaineTVEntity> loadFavorites() {
        ArrayList<ChaineTVEntity> channels = new ArrayList<>();
        long userId = userId();
        long playlistId = playlistId();
        if (userId == -1 || playlistId == -1) return channels;
        try {
            for (Object channel : database.getChaineFavoriteDao().getVisibleFavoriteChannels(userId, playlistId)) {
                if (channel != null) channels.add((ChaineTVEntity) channel);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors du chargement des favoris", e);
        }
        return channels;
    }

    /** Opens the panel and loads the favourites; position is the row to focus (-1: the first). */
    public void loadFavorites(int position) {
        showPanel();
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
        executor.execute(new FavoritesLoadTask(this, position, 0, System.currentTimeMillis()));
    }

    /** Reloads the favourites in the background and puts them in the list (after a change). */
    public void refreshFavorites(int position) {
        executor.execute(new FavoriteChannelTask(this, 6));
    }

    public void reload() {
        loadFavorites(-1);
    }

    /** No favourite left: the empty text takes the focus. */
    public void handleEmptyFavorites() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.requestFocus();
        }
    }

    /** The favourites panel key (remote command "favourites"): premium only, as the button. */
    public void showChannelUpDown() {
        IptvUtils.showPremiumSectionPaywall(activity, activity.getString(R.string.favoris), new TypedDelegate(this, 13));
    }

    private void showPanel() {
        if (overlayView != null) overlayView.setVisibility(View.VISIBLE);
        isActive = true;
        startProgressUpdates();
    }

    /** Hides the panel, stops its timer and gives the focus back to the player. */
    public void close() {
        isActive = false;
        stopProgressUpdates();
        if (overlayView != null) overlayView.setVisibility(View.GONE);
        if (activity.playerView != null) activity.playerView.setUseController(true);
        activity.restorePlayerFocus();
    }

    public void startProgressUpdates() {
        if (updateScheduler.isShutdown()) return;
        stopProgressUpdates();
        progressTask = updateScheduler.scheduleAtFixedRate(new FavoriteChannelTask(this, 1),
                PROGRESS_PERIOD_MS, PROGRESS_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    private java.util.concurrent.ScheduledFuture<?> progressTask;

    public void stopProgressUpdates() {
        if (progressTask != null) {
            progressTask.cancel(false);
            progressTask = null;
        }
    }

    /** Refreshes the programmes of the rows on screen (FavoriteChannelTask 5, on the UI thread). */
    public void updateProgress() {
        activity.runOnUiThread(new FavoriteChannelTask(this, 5));
    }

    /**
     * The programme on air now on each guide channel id given (background thread); ids with no
     * programme are left out.
     */
    public HashMap<String, EPGEntity> loadChannelDetails(List<String> epgIds) {
        HashMap<String, EPGEntity> programs = new HashMap<>();
        long playlistId = playlistId();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        for (String epgId : epgIds) {
            if (epgId == null) continue;
            try {
                EPGEntity program = database.getEpgDao().getCurrentProgram(playlistId, epgId, now);
                if (program != null) programs.put(epgId, program);
            } catch (Exception e) {
                Log.e(TAG, "EPG introuvable pour " + epgId, e);
            }
        }
        return programs;
    }

    /** Reads whether the current channel is a favourite (background), for the toggle button. */
    public void refreshFavoriteState() {
        ChaineTVEntity channel = activity.currentChannel;
        if (channel == null) return;
        long userId = userId();
        long playlistId = playlistId();
        executor.execute(() -> {
            boolean favorite = database.getChaineFavoriteDao().isFavoriteChannel(channel.id, userId, playlistId);
            activity.runOnUiThread(() -> isFavorite = favorite);
        });
    }

    public void addToFavorites() {
        setFavorite(true);
    }

    public void removeFromFavorites() {
        setFavorite(false);
    }

    private void setFavorite(boolean favorite) {
        ChaineTVEntity channel = activity.currentChannel;
        long userId = userId();
        long playlistId = playlistId();
        if (channel == null || userId == -1 || playlistId == -1) {
            Toast.makeText(activity, R.string.toast_impossible_de_modifier_les_favoris_info_manquante, Toast.LENGTH_SHORT).show();
            return;
        }
        executor.execute(() -> {
            boolean done = true;
            try {
                if (favorite) {
                    database.getChaineFavoriteDao().saveFavoriteChannel(new ChaineFavoriteEntity(userId, playlistId, channel.id));
                } else {
                    database.getChaineFavoriteDao().removeFavoriteChannel(channel.id, userId, playlistId);
                }
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors de la mise à jour des favoris", e);
                done = false;
            }
            boolean ok = done;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (!ok) {
                    Toast.makeText(activity, R.string.toast_error_updating_favorites, Toast.LENGTH_SHORT).show();
                    return;
                }
                isFavorite = favorite;
                Toast.makeText(activity, favorite ? R.string.text_ajoutee_aux_favoris : R.string.text_retiree_des_favoris, Toast.LENGTH_SHORT).show();
                refreshFavorites(-1);
            });
        });
    }

    /** Deletes every favourite of the profile and playlist (the clear-all row, once confirmed). */
    public void clearAllFavorites() {
        executor.execute(new FavoriteChannelTask(this, 0));
    }

    /** One row state per channel, with no programme yet. */
    public static ArrayList<ChannelProgramState> toProgramStates(List<ChaineTVEntity> channels) {
        ArrayList<ChannelProgramState> states = new ArrayList<>();
        for (ChaineTVEntity channel : channels) {
            if (channel != null) states.add(new ChannelProgramState(channel, unavailableTitle));
        }
        return states;
    }

    /** The channel states of the adapter's rows (the clear-all row left out), in order. */
    public static ArrayList<ChannelProgramState> toChannelStates(List<?> rows) {
        ArrayList<ChannelProgramState> states = new ArrayList<>();
        for (Object row : rows) {
            if (row instanceof FavoriteItem) {
                states.add(((FavoriteItem) row).state);
            } else if (row instanceof ChannelProgramState) {
                states.add((ChannelProgramState) row);
            }
        }
        return states;
    }
}
