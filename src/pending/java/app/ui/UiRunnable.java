/*
 * Runnable whose mode selects one step of the channel visibility screen, all working on the same
 * fragment and its items list. Modes 0 and 2 do database work through the fragment's DAOs, update
 * the items in place and call notifyChannelsChanged. They then post a new UiRunnable to the
 * activity's UI thread with a success or error mode. Success modes 3 and 5 rebuild or redraw the
 * list and refresh the menu and buttons, while 1, 4, 6 and 8 show the same error toast. Mode 7
 * hides the progress indicator, 9 refreshes the list, and any other mode refreshes the menu
 * labels.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVDao;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;
import com.albevo.wave_iptv.ChannelVisibilitySortViewModel;
import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.CustomGroupEntryDao;

import java.util.ArrayList;
import java.util.Collections;

public final class UiRunnable implements Runnable {
    /**
     * Chosen from the constants below; any value without a case runs the default branch.
     */
    public final int mode;
    public final ChannelVisibilityListFragment fragment;

    /** TYPES DE RUNNABLE **/
    private static final int V_RESET_CHANNEL_ORDER = 0;
    private static final int V_CHANGE_CHANNEL_VISIBILITY_FAILED = 1;
    private static final int S_RESET_CHANNEL_NAMES = 2;
    private static final int S_RESET_CHANNEL_NAMES_SUCCESS = 3;
    private static final int S_RESET_CHANNEL_NAMES_ERROR = 4;
    private static final int V_RESET_CHANNELS_SUCCESS = 5;
    private static final int V_RESET_CHANNELS_ERROR = 6;
    private static final int HIDE_PROGRESS = 7;
    private static final int V_CHANGE_CHANNEL_VISIBILITY_ERROR = 8;
    private static final int REFRESH_LIST = 9;

    public UiRunnable(ChannelVisibilityListFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void run() {
    switch (mode) {
        case V_RESET_CHANNEL_ORDER:
            // Travail en arrière-plan : remet l'ordre d'origine des chaînes
            try {
                // The fragment's own list object is sorted and edited in place, so the fragment
                // sees the reset order directly.
                ArrayList<ChannelVisibilityItem> items = fragment.items;
                if (fragment.favoritesMode) {
                    // In favourites mode, each item's originalOrder is written through favoriteDao
                    // and copied to displayOrder; without a DAO only the in-memory order changes.
                    Collections.sort(items, new androidx.media3.datasource.cache.a_2(12));
                    if (fragment.favoriteDao != null) {
                        for (ChannelVisibilityItem item : items) {
                            int order = item.originalOrder;
                            ChaineFavoriteDao favoriteDao = fragment.favoriteDao;
                            long userId = fragment.userId;
                            long playlistId = fragment.playlistId;
                            favoriteDao.updateDisplayOrder(item.id, order, userId, playlistId);
                            item.displayOrder = order;
                        }
                    } else {
                        for (ChannelVisibilityItem item : items) {
                            item.displayOrder = item.originalOrder;
                        }
                    }
                } else if (fragment.customGroupMode) {
                    // Negative originalOrder values take the item's index in the sorted list:
                    // sorted orders 3, -1, 5 become display orders 3, 1, 5.
                    Collections.sort(items, new androidx.media3.datasource.cache.a_2(13));
                    CustomGroupEntryDao entryDao = fragment.customGroupEntryDao;
                    int position = 0;
                    if (entryDao != null) {
                        for (ChannelVisibilityItem item : items) {
                            int order = item.originalOrder;
                            // Ordre inconnu : on garde la position dans la liste
                            if (order < 0) {
                                order = position;
                            }
                            // Items without a customEntryId get the new order only in memory.
                            Long entryId = item.customEntryId;
                            if (entryId != null) {
                                fragment.customGroupEntryDao.updateSortOrder(order, entryId);
                            }
                            item.displayOrder = order;
                            position++;
                        }
                    } else {
                        for (ChannelVisibilityItem item : items) {
                            int order = item.originalOrder;
                            if (order < 0) {
                                order = position;
                            }
                            item.displayOrder = order;
                            position++;
                        }
                    }
                } else {
                    // Other lists reset their order with one DAO call for the whole group before
                    // the in-memory copy is sorted and updated.
                    fragment.chaineTVDao.resetDisplayOrder(fragment.userId, fragment.playlistId, fragment.groupId);
                    Collections.sort(items, new androidx.media3.datasource.cache.a_2(14));
                    for (ChannelVisibilityItem item : items) {
                        item.displayOrder = item.originalOrder;
                    }
                }
                fragment.notifyChannelsChanged();
                // requireActivity throws when the fragment is detached, so the follow-up is posted
                // only while the fragment is added and is otherwise dropped.
                if (fragment.isAdded()) {
                    fragment.requireActivity().runOnUiThread(new UiRunnable(fragment, V_RESET_CHANNELS_SUCCESS));
                }
            } catch (Exception e) {
                Log.e("ContentValues", "performResetOrder error", e);
                if (fragment.isAdded()) {
                    fragment.requireActivity().runOnUiThread(new UiRunnable(fragment, V_RESET_CHANNELS_ERROR));
                }
            }
            break;
        case V_CHANGE_CHANNEL_VISIBILITY_FAILED:
            // The toast is shown first, then isToggling is cleared and the menu refreshed before
            // focus goes back to channelList.
            Toast.makeText(fragment.requireContext(), R.string.toast_channel_toggle_error, Toast.LENGTH_SHORT).show();
            //Reinitialise le statut du basculement
            fragment.isToggling = false;
            fragment.updateMenuState();
            fragment.updateMenuLabels();
            fragment.channelList.requestFocus();
            break;
        case S_RESET_CHANNEL_NAMES:
            // Travail en arrière-plan : remet les noms d'origine des chaînes
            try {
                ArrayList<ChannelVisibilityItem> items = fragment.items;
                // In custom group mode, each channel's custom name is set to null one by one;
                // otherwise resetCustomNames clears the whole group in one call.
                if (fragment.customGroupMode) {
                    for (ChannelVisibilityItem item : items) {
                        String name = item.originalName;
                        // A null originalName becomes an empty string, so displayName is never
                        // left null.
                        if (name == null) {
                            name = "";
                        }
                        item.displayName = name;
                        item.isRenamed = false;
                        ChaineTVDao chaineTVDao = fragment.chaineTVDao;
                        long userId = fragment.userId;
                        long playlistId = fragment.playlistId;
                        // Arguments go in the order name, userId, channel id, playlistId.
                        chaineTVDao.updateCustomName(null, userId, item.id, playlistId);
                    }
                } else {
                    fragment.chaineTVDao.resetCustomNames(fragment.userId, fragment.playlistId, fragment.groupId);
                    for (ChannelVisibilityItem item : items) {
                        String name = item.originalName;
                        if (name == null) {
                            name = "";
                        }
                        item.displayName = name;
                        item.isRenamed = false;
                    }
                }
                fragment.notifyChannelsChanged();
                if (fragment.isAdded()) {
                    fragment.requireActivity().runOnUiThread(new UiRunnable(fragment, S_RESET_CHANNEL_NAMES_SUCCESS));
                }
            } catch (Exception e) {
                Log.e("ContentValues", "performResetNames error", e);
                if (fragment.isAdded()) {
                    fragment.requireActivity().runOnUiThread(new UiRunnable(fragment, S_RESET_CHANNEL_NAMES_ERROR));
                }
            }
            break;
        case S_RESET_CHANNEL_NAMES_SUCCESS:
                    // Runs after a successful name reset: the adapter redraws, and the menu and
                    // buttons reflect the cleared names.
                    fragment.adapter.notifyDataSetChanged();
                    fragment.updateMenuState();
                    fragment.updateMenuLabels();
                    fragment.updateSortButton();
                    fragment.updateResetButtons();
                break;
        case S_RESET_CHANNEL_NAMES_ERROR:
                Toast.makeText(fragment.requireContext(), R.string.toast_channel_toggle_error, Toast.LENGTH_SHORT).show();
                break;
        case V_RESET_CHANNELS_SUCCESS: {
                // Obtenir le mode de tri actuel pour reconstruire la liste UI.
                ChannelVisibilitySortViewModel model = fragment.sortViewModel;
                ChannelSortMode currentMode = ChannelSortMode.NONE;
                if (model != null) {
                    // Reads the sort mode stored for this groupId; NONE is kept when there is no
                    // view model.
                    ChannelSortMode value = (ChannelSortMode) model.getSortMode(fragment.groupId).getValue();
                    // Fallback vers NONE si le mode est null
                    if (value != null) {
                        currentMode = value;
                    }
                }

                // Rebuilds the UI list under the current sort mode, so the reset order is shown
                // with that sort applied.
                fragment.applySortMode(currentMode, false);

                // Mise à jour des boutons du menu.
                fragment.updateMenuState();
                fragment.updateMenuLabels();
                fragment.updateSortButton();
                fragment.updateResetButtons();
                break;
        }
        case V_RESET_CHANNELS_ERROR:
                Toast.makeText(fragment.requireContext(), R.string.toast_channel_toggle_error, Toast.LENGTH_SHORT).show();
                break;
        case HIDE_PROGRESS:
            // Hides the progress indicator only; no other state changes.
            fragment.showProgress(false);
                break;
        case V_CHANGE_CHANNEL_VISIBILITY_ERROR:
                // Modes 1, 4, 6 and 8 share this toast text; only mode 1 also resets the toggling
                // state and focus.
                Toast.makeText(fragment.requireContext(), R.string.toast_channel_toggle_error, Toast.LENGTH_SHORT).show();
                break;
        case REFRESH_LIST:
                fragment.refreshList();
                break;
        default:
                // Assure que les libellés du menu sont corrects
                fragment.updateMenuState();
                fragment.updateMenuLabels();
            break;
    }


    }
}
