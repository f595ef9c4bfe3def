/*
 * Handles the two click actions on a channel-history row, chosen by mode. Mode 0 plays the row's
 * channel: it filters the stored history down to channels that have a tvgId, points ChannelCache
 * at that list and at the channel's place in it, then asks the TV player activity to switch. Any
 * other mode deletes the row. It removes the row from the adapter's current list in place, or
 * rebuilds the whole list from stored history when the row is not found. In both cases it removes
 * the channel from the DatabaseHolder singleton and persists when that removal reports a change.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;
import java.util.List;

public final class ChannelHistoryClickListener2 implements View.OnClickListener {
    /**
     * Chooses the action in onClick: 0 plays the channel, and every other value removes it from
     * history.
     */
    public final int mode;
    public final ChannelHistoryAdapter host;
    public final ChannelHistoryItem item;

    public ChannelHistoryClickListener2(ChannelHistoryAdapter channelHistoryAdapter, ChannelHistoryItem channelHistoryItem, int mode) {
        this.mode = mode;
        this.host = channelHistoryAdapter;
        this.item = channelHistoryItem;
    }

    @Override
    public final void onClick(View v) {
        int n = 0;
        switch (this.mode) {
            case 0: {
                // With no listener set on the adapter the click does nothing; otherwise the
                // listener must be an EpgPopupHelper or the cast throws.
                ChannelHistoryClickListener channelHistoryClickListener = this.host.listener;
                if (channelHistoryClickListener == null) break;
                EpgPopupHelper epgPopupHelper = (EpgPopupHelper) channelHistoryClickListener;
                VideoPlayerActivity_TV videoPlayerActivity_TV = epgPopupHelper.activity;
                videoPlayerActivity_TV.hideProgressOverlay();
                ChaineTVEntity chaineTVEntity = this.item.channel;
                // A null channel stops here with an error message, with no switch and no cache
                // change.
                if (chaineTVEntity == null) {
                    androidx.media3.transformer.i_2.t(videoPlayerActivity_TV, R.string.toast_erreur_chane_slectionne_invalide, videoPlayerActivity_TV, 0);
                    return;
                }
                DatabaseHolder history = videoPlayerActivity_TV.categoryAdapter;
                if (history != null) {
                    ArrayList<ChaineTVEntity> historyChannels = history.getHistory();
                    // Only channels with a tvgId can be put into the zapping cache
                    ArrayList<ChaineTVEntity> validChannels = new ArrayList<>();
                    for (ChaineTVEntity entity : historyChannels) {
                        if (entity != null && entity.tvgId != null) {
                            validChannels.add(entity);
                            continue;
                        }
                        Log.w("VideoPlayerActivity_TV", new StringBuilder("ChannelHistory Click: Filtrage Cache - Chaîne historique ignorée car null ou tvgId null: ")
                                .append(entity != null
                                        ? VideoPlayerActivity_TV.getChannelName(entity) + " (ID: " + entity.id + ")"
                                        : "Objet ChaineTVEntity null").toString());
                    }
                    Long groupId;
                    // The cache is rebuilt only when the chosen channel has a tvgId and a positive
                    // groupId; otherwise it keeps its previous content while the switch below
                    // still happens.
                    if (chaineTVEntity.tvgId != null && (groupId = chaineTVEntity.groupId) != null && groupId > 0L) {
                        // Linear search for the chosen channel's id, leaving n at -1 when it is
                        // absent. For example, with kept ids [4, 9, 12] and channel 9, n becomes
                        // 1.
                        while (true) {
                            if (n >= validChannels.size()) {
                                n = -1;
                                break;
                            }
                            if (validChannels.get(n).id == chaineTVEntity.id) {
                                break;
                            }
                            n++;
                        }
                        // The cache is set only when the channel was found, so the stored index
                        // always points into the list stored with it.
                        if (n != -1) {
                            ChannelCache.setCurrentGroupName("Historique");
                            ChannelCache.setChannels(new ArrayList<>(validChannels));
                            ChannelCache.setCurrentIndex(n);
                        }
                    } else {
                        Log.w("VideoPlayerActivity_TV", "ChannelHistory Click: Chaîne sélectionnée ('" + VideoPlayerActivity_TV.getChannelName(chaineTVEntity) + "') a un tvgId ou groupId invalide. ChannelCache NON mis à jour avec la liste historique.");
                    }
                }
                // Runs whether or not the history holder exists and whether or not the cache was
                // updated.
                videoPlayerActivity_TV.switchToChannel(chaineTVEntity);
                break;
            }
            default: {
                ChannelHistoryAdapter channelHistoryAdapter = this.host;
                // The popup is dismissed before the removal, whichever branch follows.
                channelHistoryAdapter.dismissPopup();
                List<HistoryListItem> currentRows = channelHistoryAdapter.getCurrentList();
                int index = -1;
                // Only HistoryChannelItem rows are matched by channel id, so other row types are skipped.
                // this.item.channel must be non-null here.
                for (int i = 0; i < currentRows.size(); ++i) {
                    HistoryListItem row = currentRows.get(i);
                    if (!(row instanceof HistoryChannelItem)) continue;
                    ChannelHistoryItem historyItem = ((HistoryChannelItem) row).item;
                    if (historyItem == null || historyItem.channel == null || historyItem.channel.id != this.item.channel.id) continue;
                    index = i;
                    break;
                }
                if (index != -1) {
                    // A new list is built and submitted rather than editing the current one, which
                    // the adapter still holds.
                    ArrayList<HistoryListItem> newRows = new ArrayList<HistoryListItem>(currentRows);
                    newRows.remove(index);
                    channelHistoryAdapter.submitList(newRows);
                    Context context = channelHistoryAdapter.activity;
                    Toast.makeText(context, context.getString(R.string.toast_item_removed_from_history, this.item.channel.getDisplayName()), Toast.LENGTH_SHORT).show();
                    DatabaseHolder holder = DatabaseHolder.getInstance(channelHistoryAdapter.activity);
                    ChaineTVEntity channel = this.item.channel;
                    // Locking the shared holder keeps remove and persist together against other
                    // code that locks it; persist runs only when removeChannel reports a change.
                    synchronized (holder) {
                        if (channel != null && holder.removeChannel(channel)) {
                            holder.persist();
                        }
                    }
                    break;
                }
                // When the row is not found, the channel is still removed from storage, and then
                // the whole list is rebuilt from stored history.
                Log.w("ChannelHistoryAdapter", "Item non trouvé pour suppression in-place, fallback sur reload complet");
                DatabaseHolder holder = DatabaseHolder.getInstance(channelHistoryAdapter.activity);
                ChaineTVEntity channel = this.item.channel;
                synchronized (holder) {
                    if (channel != null && holder.removeChannel(channel)) {
                        holder.persist();
                    }
                }
                // Each stored history channel becomes a fresh ChannelHistoryItem; if reading or
                // wrapping fails, the list is emptied rather than left stale.
                try {
                    ArrayList<ChannelHistoryItem> items = new ArrayList<>();
                    for (ChaineTVEntity entry : DatabaseHolder.getInstance(channelHistoryAdapter.activity).getHistory()) {
                        items.add(new ChannelHistoryItem(entry));
                    }
                    channelHistoryAdapter.setChannels(items);
                }
                catch (Exception e) {
                    Log.e("ChannelHistoryAdapter", "Erreur lors de la recréation de l'historique", e);
                    channelHistoryAdapter.setChannels(new ArrayList<>());
                }
            }
        }
    }
}
