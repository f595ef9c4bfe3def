/*
 * Provides RecyclerView's DiffUtil with item comparisons for several lists, with the list chosen
 * by mode: 0 history rows, 1 channels, 2 dates, 3 selection states, 4 groups, 5 EPG entries, and
 * any other value EpgProgram items. areItemsTheSame decides whether two objects are the same row,
 * mostly by id. areContentsTheSame decides whether what is displayed changed. For history and
 * favourite rows, getChangePayload returns the PAYLOAD_PROGRESS_UPDATE marker when only progress
 * moved, so the adapter can tell that case apart from a full change. The casts assume each list
 * holds the object type that matches its mode.
 */
package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Extends the raw ItemCallback, so every parameter is an Object and each branch casts it to its
 * list's type.
 */
public final class DiffCallback extends DiffUtil.ItemCallback {

    /**
     * Fixed per instance, so one callback serves one list type.
     */
    public final int mode;

    public DiffCallback(int mode) {
        this.mode = mode;
    }

    /**
     * Per mode, compares the fields that are displayed. areItemsTheSame below compares identity instead.
     */
    @Override
    public final boolean areContentsTheSame(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                HistoryListItem item = (HistoryListItem) obj;
                HistoryListItem item2 = (HistoryListItem) obj2;
                boolean same;
                // All headers compare equal. Channel rows match on programme title, start and end
                // time and progress, so a progress-only change returns false.
                if (item instanceof HistoryHeaderItem) {
                    same = item2 instanceof HistoryHeaderItem;
                } else {
                    if (item instanceof HistoryChannelItem && item2 instanceof HistoryChannelItem) {
                        ChannelHistoryItem channelHistoryItem = ((HistoryChannelItem) item).item;
                        // A channel row whose item is null is never content-equal to anything, not
                        // even to another row with a null item.
                        if (channelHistoryItem != null) {
                            ChannelHistoryItem channelHistoryItem2 = ((HistoryChannelItem) item2).item;
                            // Objects.equals treats two null titles as equal, while the times and
                            // progress are compared with ==.
                            if (channelHistoryItem2 != null && Objects.equals(channelHistoryItem.programTitle, channelHistoryItem2.programTitle) && channelHistoryItem.startTime == channelHistoryItem2.startTime && channelHistoryItem.endTime == channelHistoryItem2.endTime && channelHistoryItem.progress == channelHistoryItem2.progress) {
                                return true;
                            }
                        }
                    }
                    same = false;
                }
                return same;
            }
            case 1: {
                ChaineTVEntity chaineTVEntity = (ChaineTVEntity) obj;
                ChaineTVEntity chaineTVEntity2 = (ChaineTVEntity) obj2;
                String name = chaineTVEntity.getNom();
                String name2 = chaineTVEntity2.getNom();
                // Null-safe equality: two null names count as equal, and a null name against a
                // non-null name does not.
                boolean nameEquals = name != null ? name.equals(name2) : name2 == null;
                String logoUrl = chaineTVEntity.logoUrl;
                boolean logoEquals = logoUrl == null ? chaineTVEntity2.logoUrl == null : logoUrl.equals(chaineTVEntity2.logoUrl);
                // Only the name and logo URL decide equality here, so a change in any other
                // channel field does not mark the row as changed.
                return nameEquals && logoEquals;
            }
            case 2:
                // A date is both its identity and its content, so this test is also used in
                // areItemsTheSame.
                return ((LocalDate) obj).equals((LocalDate) obj2);
            case 3: {
                SelectionState item = (SelectionState) obj;
                SelectionState item2 = (SelectionState) obj2;
                boolean same;
                // All NoSelection entries compare equal to one another.
                if (item instanceof NoSelection) {
                    same = item2 instanceof NoSelection;
                } else if ((item instanceof FavoriteItem) && (item2 instanceof FavoriteItem)) {
                    // Favourite rows rely on the equals of ChannelProgramState to decide what
                    // counts as a change.
                    same = ((FavoriteItem) item).state.equals(((FavoriteItem) item2).state);
                } else {
                    same = false;
                }
                return same;
            }
            case 4: {
                GroupEntity groupEntity = (GroupEntity) obj;
                GroupEntity groupEntity2 = (GroupEntity) obj2;
                // The displayed name falls back to the original name when no custom name is set.
                // For example, a custom name of null with original News, against a custom name of
                // Info, compares News with Info and reports a change. A new order or a visibility
                // change does the same.
                String customName = groupEntity.getCustomName() != null ? groupEntity.getCustomName() : groupEntity.getOriginalName();
                String customName2 = groupEntity2.getCustomName() != null ? groupEntity2.getCustomName() : groupEntity2.getOriginalName();
                return customName.equals(customName2) && groupEntity.getOrder() == groupEntity2.getOrder() && groupEntity.isVisible() == groupEntity2.isVisible();
            }
            case 5: {
                EPGEntity ePGEntity = (EPGEntity) obj;
                EPGEntity ePGEntity2 = (EPGEntity) obj2;
                String title = ePGEntity.title;
                boolean titleEquals = title != null ? title.equals(ePGEntity2.title) : ePGEntity2.title == null;
                String description = ePGEntity.desc;
                boolean descriptionEquals = description != null ? description.equals(ePGEntity2.desc) : ePGEntity2.desc == null;
                String imageUrl = ePGEntity.imageUrl;
                boolean imageEquals = imageUrl != null ? imageUrl.equals(ePGEntity2.imageUrl) : ePGEntity2.imageUrl == null;
                // Only title, description and image URL decide content equality; the id is checked
                // in areItemsTheSame.
                return titleEquals && descriptionEquals && imageEquals;
            }
            default:
                // Default relies entirely on EpgProgram.equals.
                return ((EpgProgram) obj).equals((EpgProgram) obj2);
        }
    }

    /**
     * DiffUtil consults contents and payload only for pairs that this method reports as the same
     * item.
     */
    @Override
    public final boolean areItemsTheSame(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                HistoryListItem item = (HistoryListItem) obj;
                HistoryListItem item2 = (HistoryListItem) obj2;
                int viewType = item.getViewType();
                int viewType2 = item2.getViewType();
                boolean same = false;
                // Items with different view types never match, which keeps a header from pairing
                // with a channel row.
                if (viewType == viewType2) {
                    if (item instanceof HistoryHeaderItem) {
                        same = item2 instanceof HistoryHeaderItem;
                    } else if (item instanceof HistoryChannelItem && item2 instanceof HistoryChannelItem) {
                        ChannelHistoryItem channelHistoryItem = ((HistoryChannelItem) item).item;
                        if (channelHistoryItem != null) {
                            ChannelHistoryItem channelHistoryItem2 = ((HistoryChannelItem) item2).item;
                            if (channelHistoryItem2 != null) {
                                ChaineTVEntity chaineTVEntity = channelHistoryItem.channel;
                                if (chaineTVEntity != null) {
                                    ChaineTVEntity chaineTVEntity2 = channelHistoryItem2.channel;
                                    // Channel rows are identified by the channel id, so the same
                                    // channel with a new programme is the same item with changed
                                    // contents. A missing item or channel never matches.
                                    if (chaineTVEntity2 != null && chaineTVEntity.id == chaineTVEntity2.id) {
                                        same = true;
                                    }
                                }
                            }
                        }
                    }
                }
                return same;
            }
            case 1:
                return ((ChaineTVEntity) obj).id == ((ChaineTVEntity) obj2).id;
            case 2:
                return ((LocalDate) obj).equals((LocalDate) obj2);
            case 3: {
                SelectionState item = (SelectionState) obj;
                SelectionState item2 = (SelectionState) obj2;
                int viewType = item.getViewType();
                int viewType2 = item2.getViewType();
                boolean same = false;
                if (viewType == viewType2) {
                    if (item instanceof NoSelection) {
                        same = item2 instanceof NoSelection;
                    } else if ((item instanceof FavoriteItem) && (item2 instanceof FavoriteItem)) {
                        ChannelProgramState channelProgramState = ((FavoriteItem) item).state;
                        ChannelProgramState channelProgramState2 = ((FavoriteItem) item2).state;
                        ChaineTVEntity chaineTVEntity = channelProgramState.channel;
                        if (chaineTVEntity != null) {
                            ChaineTVEntity chaineTVEntity2 = channelProgramState2.channel;
                            // Favourites are identified by channel id in the same way, after the
                            // view-type check.
                            if (chaineTVEntity2 != null && chaineTVEntity.id == chaineTVEntity2.id) {
                                same = true;
                            }
                        }
                    }
                }
                return same;
            }
            case 4:
                // Groups are identified by getId alone, so renaming or reordering a group keeps
                // its identity.
                return ((GroupEntity) obj).getId() == ((GroupEntity) obj2).getId();
            case 5:
                return ((EPGEntity) obj).id == ((EPGEntity) obj2).id;
            default:
                // Default identity is the programme id.
                return ((EpgProgram) obj).id.equals(((EpgProgram) obj2).id);
        }
    }

    /**
     * Called for pairs that are the same item but differ in contents. A null return lets
     * RecyclerView rebind the row in full.
     */
    @Override
    public Object getChangePayload(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                HistoryListItem item = (HistoryListItem) obj;
                HistoryListItem item2 = (HistoryListItem) obj2;
                String payload = null;
                // For example, the same programme with progress going from 40 to 41 yields the
                // payload. A different title, start or end time yields null.
                if (item instanceof HistoryChannelItem && item2 instanceof HistoryChannelItem) {
                    ChannelHistoryItem channelHistoryItem = ((HistoryChannelItem) item).item;
                    if (channelHistoryItem != null) {
                        ChannelHistoryItem channelHistoryItem2 = ((HistoryChannelItem) item2).item;
                        // 只有进度变化时返回局部刷新的 payload
                        if (channelHistoryItem2 != null && Objects.equals(channelHistoryItem.programTitle, channelHistoryItem2.programTitle) && channelHistoryItem.startTime == channelHistoryItem2.startTime && channelHistoryItem.endTime == channelHistoryItem2.endTime && channelHistoryItem.progress != channelHistoryItem2.progress) {
                            payload = "PAYLOAD_PROGRESS_UPDATE";
                        }
                    }
                }
                return payload;
            }
            case 3: {
                SelectionState item = (SelectionState) obj;
                SelectionState item2 = (SelectionState) obj2;
                if ((item instanceof FavoriteItem) && (item2 instanceof FavoriteItem)) {
                    ChannelProgramState channelProgramState = ((FavoriteItem) item).state;
                    ChannelProgramState channelProgramState2 = ((FavoriteItem) item2).state;
                    // Favourites apply the same rule and also require the same channel id.
                    if (channelProgramState.channel.id == channelProgramState2.channel.id && Objects.equals(channelProgramState.programTitle, channelProgramState2.programTitle) && channelProgramState.startTime == channelProgramState2.startTime && channelProgramState.endTime == channelProgramState2.endTime && channelProgramState.progress != channelProgramState2.progress) {
                        return "PAYLOAD_PROGRESS_UPDATE";
                    }
                }
                return null;
            }
            default:
                // The remaining modes use the ItemCallback default, which returns null.
                return super.getChangePayload(obj, obj2);
        }
    }
}
