/*
 * Applies freshly loaded guide entries to rows already in the host's list adapter and notifies
 * only the rows whose program changed. The host supplies the activity and the adapter, items names
 * the channels to refresh, and epgByKey maps each channel's tvgId to its entry. Both paths read
 * the adapter's rows as channel states and find each requested channel by id. They then apply the
 * entry, or the null placeholder when none exists, and notify the row, shifted by one when a
 * header sits at position 0. They differ mainly in what they log.
 */
package app.ui;

import android.util.Log;

import androidx.recyclerview.widget.ListAdapter;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Mise à jour EPG des items de l'adaptateur porté par {@link ChannelFavManager}.
 *
 *  - {@link #EPG_RUNNABLE_LOAD_ALL_EPG_DETAILED} : mise à jour silencieuse des
 *    items visibles depuis les données EPG chargées.
 *  - autres valeurs : mise à jour Phase 2 après chargement de l'EPG détaillé.
 */
public final class EpgUpdateTask implements Runnable {

    /**
     * Kind 0 selects the silent refresh; every other value runs the phase-2 update.
     */
    static final int EPG_RUNNABLE_LOAD_ALL_EPG_DETAILED = 0;

    public final int kind;
    /** Gestionnaire hôte portant l'activité et l'adaptateur. */
    public final ChannelFavManager host;
    /** Items portant les données fraîches à appliquer. */
    public final ArrayList<ChannelProgramState> items;
    /** Map clé EPG → entité chargée. */
    public final HashMap<String, EPGEntity> epgByKey;

    /**
     * Only references are stored; items and epgByKey are read when run executes, so changes made
     * to them before then are seen.
     */
    public EpgUpdateTask(
            final ChannelFavManager host,
            final ArrayList<ChannelProgramState> items,
            final HashMap<String, EPGEntity> epgByKey,
            final int kind) {
        this.kind = kind;
        this.host = host;
        this.items = items;
        this.epgByKey = epgByKey;
    }

    @Override
    public void run() {
        switch (kind) {
            case EPG_RUNNABLE_LOAD_ALL_EPG_DETAILED -> runLoadAllEpgDetailed();
            default -> runPhase2UpdateUi();
        }
    }

    // -------------------------------------------------------------------------
    // Phase 2 : applique les détails EPG aux items de l'adaptateur puis le notifie.
    // -------------------------------------------------------------------------
    private void runPhase2UpdateUi() {
        VideoPlayerActivity_TV activity = host.activity;
        // A finishing or destroyed activity, or a null adapter, ends the run with no change, so a
        // task that runs late does nothing.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ListAdapter currentAdapter = host.adapter;
        if (currentAdapter == null) return;

        ArrayList<ChannelProgramState> currentAdapterAllItems =
                ChannelFavManager.toChannelStates(currentAdapter.getCurrentList());
        boolean actualUpdatesMade = false;

        for (ChannelProgramState chaineEpgMiseAJour : items) {
            ChannelProgramState itemInAdapter = null;
            int adapterPosition = -1;

            // Linear search by channel id where the first match wins; a requested channel no
            // longer in the list is skipped.
            for (int i = 0; i < currentAdapterAllItems.size(); i++) {
                if (currentAdapterAllItems.get(i).channel.id == chaineEpgMiseAJour.channel.id) {
                    itemInAdapter = currentAdapterAllItems.get(i);
                    adapterPosition = i;
                    break;
                }
            }

            if (itemInAdapter != null) {
                // The entry is looked up with the tvgId of the row in the list, not of the
                // requested item; a missing key takes the placeholder branch.
                String epgDataKey = itemInAdapter.channel.tvgId;
                EPGEntity epgEntity = epgByKey.get(epgDataKey);
                boolean itemChangedByEpg = false;

                if (epgEntity != null) {
                    String oldTitle = itemInAdapter.programTitle;
                    long oldStartTime = itemInAdapter.startTime;
                    itemInAdapter.applyEpg(epgEntity);
                    // Only a changed title or start time counts as a change, so a new end time
                    // alone does not notify the row.
                    if (!Objects.equals(oldTitle, itemInAdapter.programTitle) ||
                            oldStartTime != itemInAdapter.startTime) {
                        itemChangedByEpg = true;
                    }
                } else {
                    String nonDisponible = activity.getString(R.string.text_information_non_disponible);
                    // A row already showing the not-available text with start 0 counts as cleared,
                    // so runs without data do not keep notifying it.
                    if (!(nonDisponible.equals(itemInAdapter.programTitle) && itemInAdapter.startTime == 0)) {
                        itemInAdapter.applyEpg(null);
                        itemChangedByEpg = true;
                    }
                }

                if (itemChangedByEpg) {
                    // View type 0 at position 0 means a header is present; for example, a channel
                    // at index 2 of the snapshot is notified at position 3.
                    int headerOffset = currentAdapter.getItemViewType(0) == 0 ? 1 : 0;
                    int adapterNotifyPosition = adapterPosition + headerOffset;
                    // Positions outside the adapter's current count are logged and not notified.
                    if (adapterNotifyPosition >= 0 && adapterNotifyPosition < currentAdapter.getItemCount()) {
                        currentAdapter.notifyItemChanged(adapterNotifyPosition);
                        actualUpdatesMade = true;
                    } else {
                        Log.e("ChannelFavManager", "Phase 2: Position adaptateur invalide (" +
                                adapterNotifyPosition + ") pour " + itemInAdapter.channel.getDisplayName());
                    }
                }
            }
        }

        // The summary is logged only when no row was notified in this run.
        if (!actualUpdatesMade) {
            Log.d("ChannelFavManager", "Phase 2: EPG détaillés chargés, aucun changement majeur détecté pour les items (ou déjà à jour avec placeholders).");
        }
    }

    // -------------------------------------------------------------------------
    // Met à jour silencieusement les items visibles depuis les données EPG chargées.
    // -------------------------------------------------------------------------
    private void runLoadAllEpgDetailed() {
        VideoPlayerActivity_TV activity = host.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ListAdapter currentAdapter = host.adapter;
        if (currentAdapter == null) return;

        ArrayList<ChannelProgramState> currentAdapterAllItems =
                ChannelFavManager.toChannelStates(currentAdapter.getCurrentList());
        boolean anUpdateWasActuallyMade = false;

        for (ChannelProgramState itemAvecDonneesFraichesDeCeRun : items) {
            ChannelProgramState itemVisibleSurUi = null;
            int positionDansAdapter = -1;

            for (int i = 0; i < currentAdapterAllItems.size(); i++) {
                if (currentAdapterAllItems.get(i).channel.id == itemAvecDonneesFraichesDeCeRun.channel.id) {
                    itemVisibleSurUi = currentAdapterAllItems.get(i);
                    positionDansAdapter = i;
                    break;
                }
            }

            if (itemVisibleSurUi != null) {
                String epgKey = itemVisibleSurUi.channel.tvgId;
                EPGEntity epgData = epgByKey.get(epgKey);

                if (epgData != null) {
                    String oldTitle = itemVisibleSurUi.programTitle;
                    long oldStartTimestamp = itemVisibleSurUi.startTime;

                    itemVisibleSurUi.applyEpg(epgData);

                    // Same change test as phase 2: only the title or the start time triggers a
                    // notify.
                    if (!Objects.equals(oldTitle, itemVisibleSurUi.programTitle) ||
                            oldStartTimestamp != itemVisibleSurUi.startTime) {

                        int adapterItemViewType = currentAdapter.getItemViewType(0);
                        boolean hasHeaderInAdapter = (adapterItemViewType == 0);
                        int positionToNotify = positionDansAdapter + (hasHeaderInAdapter ? 1 : 0);

                        // An out-of-range position is skipped here without logging.
                        if (positionToNotify >= 0 && positionToNotify < currentAdapter.getItemCount()) {
                            currentAdapter.notifyItemChanged(positionToNotify);
                            anUpdateWasActuallyMade = true;
                        }
                    }
                } else {
                    // Vérifier si ce n'est pas déjà "Info non disponible" avec des timestamps invalides
                    // pour éviter de rafraîchir inutilement à chaque fois s'il n'y a jamais de données.
                    String nonDisponible = activity.getString(R.string.text_information_non_disponible);
                    // The same already-cleared test keeps rows that never get guide data from
                    // being refreshed on every run.
                    if (!(nonDisponible.equals(itemVisibleSurUi.programTitle) && itemVisibleSurUi.startTime == 0)) {
                        itemVisibleSurUi.applyEpg(null);
                        int adapterItemViewType = currentAdapter.getItemViewType(0);
                        boolean hasHeaderInAdapter = (adapterItemViewType == 0);
                        int positionToNotify = positionDansAdapter + (hasHeaderInAdapter ? 1 : 0);
                        if (positionToNotify >= 0 && positionToNotify < currentAdapter.getItemCount()) {
                            currentAdapter.notifyItemChanged(positionToNotify);
                            anUpdateWasActuallyMade = true;
                        }
                    }
                }
            }
        }

        // Logged only when at least one row was notified.
        if (anUpdateWasActuallyMade) {
            Log.d("ChannelFavManager", "[PERF] EPG silencieux: mises à jour appliquées");
        }
    }
}
