/*
 * Does the work of the channel-visibility list screen in three modes that share the fragment's
 * state. Mode 0 hides or shows every listed channel in the database and in channelEntries. It then
 * posts mode 2 to the UI thread, which refreshes the adapter, toast, counter and focus and clears
 * toggleInProgress. Mode 1 builds the channel list from favorites, from a custom group's entries
 * or from a normal group, sorts it, and posts it to the UI through UiTask. In mode 1 the hidden
 * field means favorites mode instead of visibility.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVDao;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;
import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.CustomGroupEntryDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ChannelVisibilityLoader implements Runnable {
    public final int mode;
    public final ChannelVisibilityListFragment fragment;
    /**
     * Holds the target visibility in modes 0 and 2; in mode 1 it says whether favorites are
     * loaded.
     */
    public final boolean hidden;

    public ChannelVisibilityLoader(ChannelVisibilityListFragment channelVisibilityListFragment, boolean hidden, int mode) {
        this.mode = mode;
        this.fragment = channelVisibilityListFragment;
        this.hidden = hidden;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ChannelVisibilityListFragment fragment = this.fragment;
                try {
                    boolean favoritesMode = fragment.favoritesMode;
                    ArrayList<ChannelEntry> entries = fragment.channelEntries;
                    boolean hidden = this.hidden;
                    // Only a normal group is updated by its group id; favorites and custom groups
                    // are written one channel at a time, by channel id with profile and playlist.
                    if (!favoritesMode && !fragment.customGroupMode) {
                        // The whole group is updated with a single query
                        fragment.chaineTVDao.setGroupHidden(fragment.profileId, fragment.playlistId, fragment.groupId, hidden);
                        for (ChannelEntry item : entries) {
                            item.hidden = hidden;
                        }
                    } else {
                        for (ChannelEntry item : entries) {
                            item.hidden = hidden;
                            ChaineTVDao dao = fragment.chaineTVDao;
                            long profileId = fragment.profileId;
                            long playlistId = fragment.playlistId;
                            dao.setChannelHidden(profileId, item.id, playlistId, hidden);
                        }
                    }
                    // The cache is invalidated after the writes, whether or not the fragment is
                    // still attached.
                    fragment.invalidateCache();
                    // A detached fragment cannot reach its activity, so the in-progress flag is
                    // cleared here instead of in mode 2.
                    if (fragment.isAdded()) {
                        // Mode 2 is created with the same hidden value, so its toast matches the
                        // change just written.
                        fragment.requireActivity().runOnUiThread(new ChannelVisibilityLoader(fragment, hidden, 2));
                        return;
                    }
                    fragment.toggleInProgress = false;
                    return;
                }
                catch (Exception ex) {
                    // A failed write is logged, and the UI is handed to ChannelVisibilityTask mode
                    // 1, or the flag is cleared when the fragment is detached. Entries set before
                    // the failure keep their new value.
                    Log.e("ContentValues", "handleToggleAll: unable to toggle visibility for group=" + fragment.groupId, ex);
                }
                if (fragment.isAdded()) {
                    fragment.requireActivity().runOnUiThread(new ChannelVisibilityTask(fragment, 1));
                } else {
                    fragment.toggleInProgress = false;
                }
                return;
            }
            case 1: {
                ChannelVisibilityListFragment fragment = this.fragment;
                fragment.getClass();
                boolean favorites = this.hidden;
                GroupEntity group = null;
                // Group metadata is needed only outside favorites mode, to tell custom groups
                // apart; a failed lookup is logged and treated as a normal group.
                if (!favorites) {
                    try {
                        GroupDao groupDao = fragment.groupDao;
                        if (groupDao != null) {
                            group = groupDao.findById(fragment.groupId);
                        }
                    } catch (Exception e) {
                        Log.w("ContentValues", "loadChannels: unable to load group metadata for id=" + fragment.groupId, e);
                    }
                }
                // A group counts as custom only outside favorites mode, when its metadata loaded
                // and is marked custom.
                boolean usesCustomEntries = !favorites && group != null && group.isCustom;

                List<ChannelEntry> entries;
                if (favorites) {
                    ChaineFavoriteDao favoriteDao = fragment.chaineFavoriteDao;
                    // Favorites need the DAO and both the profile and playlist ids set (not -1);
                    // otherwise the list is empty.
                    if (favoriteDao != null && fragment.profileId != -1L && fragment.playlistId != -1L) {
                        ArrayList<ChaineTVEntity> channels = favoriteDao.getFavorites(fragment.profileId, fragment.playlistId);
                        ArrayList<ChannelEntry> res = new ArrayList<>(channels.size());
                        // Favorites keep the DAO's order, because both positions are set to the
                        // running index 0, 1, 2 and so on.
                        int index = 0;
                        for (ChaineTVEntity channel : channels) {
                            String label = channel.getDisplayName();
                            boolean usesTvgLogo = channel.getLogoUrl() != null && !channel.getLogoUrl().isEmpty();
                            Long groupId = channel.groupId;
                            res.add(new ChannelEntry(channel.id, groupId != null ? groupId.longValue() : -1L, channel.name, label, channel.hidden, index, index, usesTvgLogo, null));
                            index++;
                        }
                        entries = res;
                    } else {
                        entries = Collections.emptyList();
                    }
                } else if (usesCustomEntries) {
                    CustomGroupEntryDao customGroupEntryDao = fragment.customGroupEntryDao;
                    List<CustomGroupEntryEntity> customEntries;
                    if (customGroupEntryDao != null) {
                        customEntries = customGroupEntryDao.getEntriesForGroup(fragment.groupId);
                    } else {
                        customEntries = Collections.emptyList();
                    }
                    ArrayList<ChannelEntry> res = new ArrayList<>(customEntries.size());
                    int index = 0;
                    for (CustomGroupEntryEntity customEntry : customEntries) {
                        // Keeps only entries of content type LIVE, in any letter case, whose
                        // playlist is 0 or the current playlist.
                        if (customEntry == null || !"LIVE".equalsIgnoreCase(customEntry.contentType)) {
                            continue;
                        }
                        long playlistId = customEntry.playlistId;
                        if (playlistId != 0L && playlistId != fragment.playlistId) {
                            continue;
                        }
                        ChaineTVDao dao = fragment.chaineTVDao;
                        // Looks up the channel within the current profile and playlist first, then
                        // by id alone.
                        ChaineTVEntity channel = dao.findChannel((int) customEntry.contentId, fragment.profileId, fragment.playlistId);
                        if (channel == null) {
                            channel = fragment.chaineTVDao.findById((int) customEntry.contentId);
                        }
                        if (channel != null) {
                            int position = customEntry.position;
                            // A negative stored position is replaced by the running index, which
                            // counts every entry that passed both filters, whether or not its
                            // channel was found. For example, a third passing entry with position
                            // -1 gets 2.
                            if (position < 0) {
                                position = index;
                            }
                            String label = channel.getDisplayName();
                            boolean usesTvgLogo = channel.getLogoUrl() != null && !channel.getLogoUrl().isEmpty();
                            Long groupId = channel.groupId;
                            res.add(new ChannelEntry(channel.id, groupId != null ? groupId.longValue() : -1L, channel.name, label, channel.hidden, position, position, usesTvgLogo, customEntry.id));
                        }
                        index++;
                    }
                    // Custom entries are sorted with ChannelEntrySortKey(1), and normal groups
                    // with key 0.
                    Collections.sort(res, Comparator.comparingInt(new ChannelEntrySortKey(1)));
                    entries = res;
                } else {
                    ArrayList<ChaineTVEntity> channels = fragment.chaineTVDao.getChannelsForGroup(fragment.profileId, fragment.playlistId, fragment.groupId);
                    ArrayList<ChannelEntry> res = new ArrayList<>(channels.size());
                    for (ChaineTVEntity channel : channels) {
                        String label = channel.getDisplayName();
                        boolean usesTvgLogo = channel.getLogoUrl() != null && !channel.getLogoUrl().isEmpty();
                        Long groupId = channel.groupId;
                        Integer position = channel.position;
                        Integer originalPosition = channel.originalPosition;
                        // A missing position or original position becomes Integer.MAX_VALUE.
                        res.add(new ChannelEntry(channel.id, groupId != null ? groupId.longValue() : -1L, channel.name, label, channel.hidden,
                                position != null ? position.intValue() : Integer.MAX_VALUE,
                                originalPosition != null ? originalPosition.intValue() : Integer.MAX_VALUE, usesTvgLogo, null));
                    }
                    Collections.sort(res, Comparator.comparingInt(new ChannelEntrySortKey(0)));
                    entries = res;
                }
                // If the fragment was detached while loading, the result is dropped.
                if (fragment.isAdded()) {
                    // usesCustomEntries is passed to UiTask together with the list.
                    fragment.requireActivity().runOnUiThread(new UiTask(fragment, usesCustomEntries, entries, 1));
                }
                return;
            }
            // Mode 2 runs on the UI thread after a successful toggle-all and finishes it.
            default: {
                ChannelVisibilityListFragment fragment = this.fragment;
                fragment.adapter.notifyDataSetChanged();
                // The toast text follows the visibility value that was just applied.
                Toast.makeText(fragment.requireContext(), this.hidden ? R.string.toast_channels_hidden : R.string.toast_channels_shown, 0).show();
                fragment.toggleInProgress = false;
                fragment.updateToggleState();
                fragment.updateCounter();
                fragment.toggleAllButton.requestFocus();
                fragment.restoreFocus();
                return;
            }
        }
    }
}
