/*
 * Feeds a RecyclerView with a list of recently watched channels: a clear-history row first, then
 * up to ten channel rows showing logo, program title, time span and a live progress bar.
 * setChannels builds this mixed row list and hands it to ListAdapter's diffing. getItemViewType
 * and getItemId read the row at each position, and the bind methods send header rows to a click
 * and focus animation and channel rows to bindChannel. While the adapter exists or is attached, a
 * single-thread scheduler runs VisibleChannelsTask at once and then every 60 seconds.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.iptv.util.IptvUtils;
import app.iptv.util.ProgressWindow;
import androidx.collection.LruCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ChannelHistoryAdapter extends ListAdapter<HistoryListItem, RecyclerView.ViewHolder> {

    /**
     * Shared by every instance and passed to the ListAdapter constructor, so submitList compares
     * rows with it.
     */
    public static final DiffCallback DIFF_CALLBACK = new DiffCallback(0);

    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final AtomicBoolean started = new AtomicBoolean(false);
    public VideoPlayerActivity_TV activity;
    public final LruCache cache = new LruCache(20);
    @Nullable
    public RecyclerView recyclerView;
    /** The channel now playing, set by the player on each switch. */
    public ChaineTVEntity currentChannel;

    // Scheduler pour la mise à jour périodique de l'EPG et de la progression
    public ScheduledExecutorService epgScheduler;

    /**
     * Only dismissPopup reads it, and the field is cleared once a showing popup is dismissed.
     */
    public PopupWindow popupWindow;
    public ProgramClickHost popup;
    /**
     * Receives the clear-history request from the header row; it is set through
     * setOnChannelHistoryItemClickListener and checked for null on each click.
     */
    public ChannelHistoryClickListener listener;
    /** Set by the player with the list's listener; rows reach it through listener. */
    public ChannelHistoryClickListener itemActionListener;

    // -------------------------------------------------------------------
// 1️⃣  Constructeur & infrastructure
// -------------------------------------------------------------------

    public ChannelHistoryAdapter(@NonNull VideoPlayerActivity_TV act) {
        super(DIFF_CALLBACK);
        this.activity = act;
        // Stable ids come from getItemId. RecyclerView throws if this changes once the adapter has
        // observers, so it is set here before any attach.
        setHasStableIds(true);
        // Starts the refresh at construction, and onAttachedToRecyclerView starts it again.
        // startEpgUpdates stops any running scheduler first, so at most one is live.
        startEpgUpdates();
    }

    // -------------------------------------------------------------------
// 2️⃣  Création des ViewHolder
// -------------------------------------------------------------------

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is the clear-history row, as reported by getItemViewType; every other type,
        // including the default 1, inflates a channel row.
        if (viewType == 0) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.clear_history_item, parent, false);
            return new SimpleViewHolder(v);
        }
        // Sinon : ligne de chaîne
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.channel_history_item, parent, false);
        return new EpgViewHolder(v);
    }

    // -------------------------------------------------------------------
// 3️⃣  Liaison ViewHolder → données
// -------------------------------------------------------------------

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A position outside the current list, or a null row, is skipped, which covers a stale
        // position after the list was replaced.
        if (position < 0 || position >= getCurrentList().size()) return;
        HistoryListItem row = getCurrentList().get(position);
        if (row == null) return;

        // Holder and row types must both match; a mismatched pair is left unbound rather than
        // cast.
        if (holder instanceof SimpleViewHolder && row instanceof HistoryHeaderItem) {
            SimpleViewHolder clearHolder = (SimpleViewHolder) holder;
            clearHolder.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onClearHistoryRequested();
            });
            // Focus scales the row to 110% over 150 ms and raises alpha from 0.6 to 1; losing
            // focus reverses both.
            clearHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                v.animate().scaleX(hasFocus ? 1.1f : 1f)
                        .scaleY(hasFocus ? 1.1f : 1f)
                        .setDuration(150)
                        .start();
                v.setAlpha(hasFocus ? 1f : 0.6f);
            });
        } else if (holder instanceof EpgViewHolder && row instanceof HistoryChannelItem) {
            ChannelHistoryItem item = ((HistoryChannelItem) row).item;
            if (item != null) bindChannel((EpgViewHolder) holder, item);
        }
    }

    /* ---------- Bind ViewHolder ---------- */
    @Override
    public void onBindViewHolder(
            @NonNull RecyclerView.ViewHolder holder,
            int position,
            @NonNull List<Object> payloads) {

        // RecyclerView calls this overload, so header and channel rows are bound here with the
        // same bounds and null guard as the two-argument version.
        if (position < 0 || position >= getCurrentList().size()) return;

        HistoryListItem row = getCurrentList().get(position);
        if (row == null) return;

        // Ligne « Effacer l'historique »
        if (holder instanceof SimpleViewHolder && row instanceof HistoryHeaderItem) {
            SimpleViewHolder clearHolder = (SimpleViewHolder) holder;
            clearHolder.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onClearHistoryRequested();
            });
            clearHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                v.animate().scaleX(hasFocus ? 1.1f : 1f)
                        .scaleY(hasFocus ? 1.1f : 1f)
                        .setDuration(150)
                        .start();
                v.setAlpha(hasFocus ? 1f : 0.6f);
            });
            return;
        }

        // Channel row logic
        if (!(holder instanceof EpgViewHolder) || !(row instanceof HistoryChannelItem)) return;

        ChannelHistoryItem item = ((HistoryChannelItem) row).item;
        if (item == null) return;

        // An empty payload list means RecyclerView wants a full bind.
        if (payloads.isEmpty()) {
            bindChannel((EpgViewHolder) holder, item);
            return;
        }

        // Only the first PAYLOAD_PROGRESS_UPDATE payload is acted on, and then the method returns.
        // If no payload matches, the loop ends in a full rebind.
        for (Object p : payloads) {
            if ("PAYLOAD_PROGRESS_UPDATE".equals(p)) {

                EpgViewHolder h = (EpgViewHolder) holder;
                Context ctx = h.itemView.getContext();

                if (ctx == null) {
                    // No progress bar visible
                    h.progressBar.setVisibility(View.GONE);
                    h.itemView.setSelected(false);
                    return;
                }

                // The window is recomputed from the item's start and end times at this moment, so
                // the bar follows the clock rather than the cached item.progress.
                ProgressWindow window = ProgressWindow.of(ctx, item.startTime, item.endTime);

                // Only update active && valid windows
                if (window != null && window.active && window.isValid()) {

                    item.progress = window.percent;  // cache real time progress
                    h.progressBar.setProgress(window.percent);
                    h.progressBar.setVisibility(View.VISIBLE);
                    h.itemView.setSelected(true);

                } else {
                    // Not currently playing, skip
                    h.progressBar.setVisibility(View.GONE);
                    h.itemView.setSelected(false);
                }

                return;
            }
        }

        // Rebind full channel if not progress
        bindChannel((EpgViewHolder) holder, item);
    }

    public void bindChannel(EpgViewHolder h, ChannelHistoryItem item) {
        if (item == null) return;
        final ChaineTVEntity c = item.channel;
        if (c == null) return;

        // Glide and the time formatter use the activity as context and fall back to the row's own
        // context when activity is null.
        Context ctx = activity != null ? activity : h.itemView.getContext();

        h.channelName.setText(c.getNom());

        // Logo
        final ImageView img = h.logo;
        // Placeholder and error share one drawable, so a loading, failed or absent logo looks the
        // same; a null or empty URL sets it directly without Glide.
        if (c.logoUrl != null && !c.logoUrl.isEmpty()) {
            Glide.with(ctx)
                    .load(c.logoUrl)
                    .placeholder(R.drawable.programguide_icon_placeholder)
                    .error(R.drawable.programguide_icon_placeholder)
                    .into(img);
        } else {
            img.setImageResource(R.drawable.programguide_icon_placeholder);
        }

        // Program title
        h.programTitle.setText(item.programTitle);

        // COMPUTED ONLY 1x
        ProgressWindow window = ProgressWindow.of(ctx, item.startTime, item.endTime);

        // PROGRAM TIME
        TextView timeTv = h.programTime;
        // One window drives the time label, the bar and the selected state below, so the three
        // agree; a missing or invalid window hides the time label.
        if (window == null || !window.isValid()) {
            timeTv.setVisibility(View.GONE);
        } else {
            // Formatage en réutilisant le StringBuilder du holder
            SimpleDateFormat fmt = h.timeFormat;
            // The holder's formatter is reused across binds, so its zone is reset to the device
            // default before each use.
            fmt.setTimeZone(TimeZone.getDefault());

            StringBuilder sb = h.builder;
            // Clearing the reused builder keeps text from an earlier bind out of this label, which
            // reads start, a spaced dash, then end.
            sb.setLength(0);

            String start = IptvUtils.formatCatchupTime(ctx, item.startTime, fmt);
            String end   = IptvUtils.formatCatchupTime(ctx, item.endTime,   fmt);

            timeTv.setText(sb.append(start).append(" - ").append(end).toString());
            timeTv.setVisibility(View.VISIBLE);
        }

        // PROGRESSBAR — visible seulement si le programme est en cours
        ProgressBar pb = h.progressBar;

        if (window == null || !window.isValid()) {
            pb.setProgress(0);
            pb.setVisibility(View.GONE);
        } else if (window.active) {
            item.progress = window.percent;  // cache real progression
            pb.setProgress(window.percent);
            pb.setVisibility(View.VISIBLE);

        } else {
            pb.setProgress(0);
            pb.setVisibility(View.GONE);
        }

        // Sélection visuelle si le programme est en cours
        h.itemView.setSelected(window != null && window.active);

        // Listeners are replaced on every bind, so a recycled holder acts on the item it now
        // shows.
        h.itemView.setOnClickListener(new ChannelHistoryClickListener2(this, item, 0));
        h.itemView.setOnLongClickListener(new ItemLongClickAction(this, item, 0));
        h.itemView.setOnFocusChangeListener(new ItemFocusAction(h, 1));
    }

    @Override
    public int getItemCount() {
        return getCurrentList().size();
    }

    @Override
    public long getItemId(int position) {
        // Header rows, out-of-range positions and rows without a channel all report -1
        // (RecyclerView.NO_ID); only channel rows get the channel id.
        long id = -1L;
        if (position >= 0 && position < getCurrentList().size()) {
            HistoryListItem row = getCurrentList().get(position);
            if (row instanceof HistoryHeaderItem) {
                return -1L;
            }
            if (row instanceof HistoryChannelItem) {
                ChannelHistoryItem item = ((HistoryChannelItem) row).item;
                if (item != null && item.channel != null) {
                    id = item.channel.id;
                }
            }
        }
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        // Defaults to 1, the channel-row type, when the position is out of range or the row is
        // null; otherwise the row decides.
        int viewType = 1;
        if (position >= 0 && position < getCurrentList().size()) {
            HistoryListItem row = getCurrentList().get(position);
            if (row != null) {
                viewType = row.getViewType();
            }
        }
        return viewType;
    }

    // -------------------------------------------------------------------
// 4️⃣  Gestion du popup & du clic
// -------------------------------------------------------------------

    public void dismissPopup() {
        // Only a showing popup is dismissed and dropped; a non-null popup that is not showing
        // stays referenced.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Avant de mettre la liste à jour, on ajoute en première position l’item
     * « Effacer l'historique », suivi d'au plus 10 chaînes.
     */
    public void setChannels(ArrayList<ChannelHistoryItem> items) {
        // The header is always added first, so an empty input still yields a one-row list holding
        // only the clear-history entry.
        ArrayList<HistoryListItem> rows = new ArrayList<>();
        rows.add(new HistoryHeaderItem());                 // 1️⃣ item « Effacer l'historique »
        if (!items.isEmpty()) {
            // Input past the first 10 is dropped; for example, 14 history items give 11 rows, the
            // header plus 10 channels.
            int limit = Math.min(items.size(), 10);
            for (int i = 0; i < limit; i++) {
                rows.add(new HistoryChannelItem(items.get(i)));
            }
        }
        // ListAdapter applies the diff asynchronously, so getCurrentList may still return the old
        // rows right after this call.
        submitList(rows);   // DiffUtil travaille sur la liste mixte
    }

    public void startEpgUpdates() {
        stopEpgUpdates(); // S'assurer qu'il n'y a pas d'autres schedulers actifs

        // A new scheduler is made on each start because an executor cannot be restarted after
        // shutdown.
        epgScheduler = Executors.newSingleThreadScheduledExecutor();
        // Planifier la tâche de mise à jour périodique :
        // première exécution immédiate, puis toutes les 60 secondes.
        epgScheduler.scheduleAtFixedRate(new VisibleChannelsTask(this, 0), 0, 60, TimeUnit.SECONDS);
        Log.d("ChannelHistoryAdapter", "Executor de mise à jour EPG/Progression démarré.");
    }

    public void stopEpgUpdates() {
        if (epgScheduler != null && !epgScheduler.isShutdown()) {
            // shutdownNow interrupts a running refresh and drops pending runs. Nulling the field
            // lets a later start create a new scheduler and makes repeated stops no-ops.
            epgScheduler.shutdownNow();
            epgScheduler = null;
            Log.d("ChannelHistoryAdapter", "Executor de mise à jour EPG/Progression arrêté.");
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // Kept while attached and cleared again on detach.
        this.recyclerView = rv;
        startEpgUpdates(); // Redémarrer si l'adapter est réattaché
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        // No refresh runs while detached; a later attach restarts it.
        stopEpgUpdates(); // Arrêter les mises à jour quand la vue disparaît
        this.recyclerView = null;
    }


    public static void applyEpgTimes(ChannelHistoryItem item, EPGEntity epg) {
        final SimpleDateFormat fmt =
                new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault());
        // UTC is only the parser's default; the Z offset in each string sets the actual zone, so
        // the results are absolute epoch milliseconds.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date s = fmt.parse(epg.start);
            Date e = fmt.parse(epg.stop);
            // Title and both times are written together only when both timestamps parse. A parse
            // error is swallowed and the item keeps its previous values.
            if (s != null && e != null) {
                long sMillis = s.getTime();
                long eMillis = e.getTime();

                item.programTitle = epg.title;
                item.startTime = sMillis;
                item.endTime = eMillis;
                Log.d("ChannelHistoryAdapter", "Programme mis à jour: " + item.programTitle +
                        ", Début: " + new java.util.Date(item.startTime).toString() +
                        ", Fin: " + new java.util.Date(item.endTime).toString());
            }
        } catch (Exception ignored) {
        }
    }

    public void setOnChannelHistoryItemClickListener(ChannelHistoryClickListener l) {
        this.listener = l;
    }

}
