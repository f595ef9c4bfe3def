/*
 * DiffUtil callback that compares two lists for RecyclerView updates, in two modes chosen by
 * variant. Mode 0 compares mixed media items, using a typed key for identity and equals for
 * contents. Any other mode compares UserEntity lists that show one extra row after the last user.
 * In that mode both sizes are reported one larger, and the position just past each list's end
 * stands for that row, which always matches itself.
 */
package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import java.util.ArrayList;
import java.util.Objects;

public final class ItemDiffCallback extends DiffUtil.Callback {
    public final int variant;
    /**
     * DiffUtil reads these lists while it computes the diff, so they must not change during that
     * time.
     */
    public final ArrayList oldList;
    public final ArrayList newList;

    public ItemDiffCallback(ArrayList oldList, ArrayList newList, int i) {
        this.variant = i;
        this.oldList = oldList;
        this.newList = newList;
    }

    /**
     * The type prefix keeps ids of different kinds apart: a film with id 5 gives "film_5" and a
     * channel with id 5 gives "channel_5", so the two never count as the same item. A
     * SearchResult's key is built from its own type and id fields, e.g. type "tv" and id "12" give
     * "tv_12". Unknown types fall back to their hashCode, so they match only objects with the same
     * hash. A null item throws NullPointerException.
     */
    public static String getItemKey(Object item) {
        if (item instanceof FilmEntity) return "film_" + ((FilmEntity) item).id;
        if (item instanceof SerieEntity) return "serie_" + ((SerieEntity) item).seriesId;
        if (item instanceof ChaineTVEntity) return "channel_" + ((ChaineTVEntity) item).id;
        if (item instanceof EPGEntity) return "program_" + ((EPGEntity) item).id;
        if (item instanceof SearchResult) {
            SearchResult result = (SearchResult) item;
            return result.type + "_" + result.id;
        }
        return "unknown_" + item.hashCode();
    }

    @Override
    public final int getOldListSize() {
        switch (this.variant) {
            case 0:
                return this.oldList.size();
            default:
                // Example: 3 users give an old size of 4, and position 3 is the extra row.
                return this.oldList.size() + 1;
        }
    }

    @Override
    public final int getNewListSize() {
        switch (this.variant) {
            case 0:
                return this.newList.size();
            default:
                return this.newList.size() + 1;
        }
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        switch (this.variant) {
            case 0:
                return this.oldList.get(oldItemPosition).equals(this.newList.get(newItemPosition));
            default:
                // The extra trailing position lies past the end of each list.
                boolean isOld = oldItemPosition >= this.oldList.size();
                // Example with 2 old and 3 new users: old position 2 and new position 3 are both
                // extra rows and compare equal. Old position 2 against new position 0 pairs the
                // extra row with a user, so they differ.
                boolean isNew = newItemPosition >= this.newList.size();
                if (!isOld && !isNew) {
                    UserEntity userEntity = (UserEntity) this.oldList.get(oldItemPosition);
                    UserEntity userEntity2 = (UserEntity) this.newList.get(newItemPosition);
                    // Contents match when id, name and avatar are all equal. Changes to other
                    // UserEntity fields do not trigger a rebind.
                    if (userEntity.getUserId() == userEntity2.getUserId() && Objects.equals(userEntity.getName(), userEntity2.getName()) && Objects.equals(userEntity.getAvatar(), userEntity2.getAvatar())) return true;
                } else if (isOld == isNew) return true;
                return false;
        }
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        switch (this.variant) {
            case 0:
                Object oldItem = this.oldList.get(oldItemPosition);
                Object newItem = this.newList.get(newItemPosition);
                // Identity uses only the typed key. An item whose fields changed but whose id
                // stayed the same still counts as the same item, and its contents are then checked
                // by areContentsTheSame.
                return getItemKey(oldItem).equals(getItemKey(newItem));
            default:
                boolean isOld = oldItemPosition >= this.oldList.size();
                boolean isNew = newItemPosition >= this.newList.size();
                if (!isOld && !isNew) {
                    UserEntity userEntity = (UserEntity) this.oldList.get(oldItemPosition);
                    UserEntity userEntity2 = (UserEntity) this.newList.get(newItemPosition);
                    // A matching user id is enough for identity. Name and avatar are left to
                    // areContentsTheSame.
                    if (userEntity.getUserId() == userEntity2.getUserId()) return true;
                } else if (isOld == isNew) return true;
                return false;
        }
    }
}
