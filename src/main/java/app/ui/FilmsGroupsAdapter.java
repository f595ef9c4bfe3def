/*
 * Backs a RecyclerView of film and series groups on the films screen. The constructor strips null
 * entries from the group list. Binding then fills each row with the custom or original name, an
 * accent strip for custom groups, and a VOD or series count read from FilterConfig. Item ids and
 * view types are both derived from group ids, and the two lookup helpers map a group id back to a
 * row. Click, focus and key listeners are rebuilt on every bind, and each holds a reference to
 * this adapter.
 */
package app.ui;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;


public final class FilmsGroupsAdapter extends RecyclerView.Adapter {
    /**
     * Every reader casts entries to GroupEntity, so any other element type fails when it is
     * accessed.
     */
    public ArrayList groups;
    public Long selectedGroupId = null;
    public final FilmsActivity context;
    public final Object listener;
    public final FilmsActivity activity;
    public final boolean focusSelection;
    public final boolean intMode;

    /**
     * Two FilmsActivity references are kept: the first is used to inflate rows. arrayList must be
     * non-null, since sanitizeGroups calls isEmpty on it and its size is logged. The logged count
     * is the raw size, taken before nulls are removed.
     */
    public FilmsGroupsAdapter(FilmsActivity filmsActivity, FilmsActivity filmsActivity2, ArrayList arrayList, Object databaseHolder) {
        context = filmsActivity;
        activity = filmsActivity2;
        groups = sanitizeGroups(arrayList);
        listener = databaseHolder;

        // Mode intégré et focus selection activés
        intMode = true;
        focusSelection = true;
        Log.d("FilmsGroupsAdapter", "FilmsGroupsAdapter créé - Mode intégré: " + intMode + ", Focus selection: " + focusSelection + ", Nombre de groupes: " + arrayList.size());
    }

    /**
     * Nettoie rapidement une liste brute de groupes en supprimant les entrées nulles.
     */
    public static java.util.ArrayList sanitizeGroups(java.util.ArrayList original) {
        // An empty input returns a new empty list rather than the original instance.
        if (original.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        // The copy is presized to the input. Example: [A, null, B] gives [A, B] with dropped = 1,
        // which is then logged.
        java.util.ArrayList clean = new java.util.ArrayList<>(original.size());
        int dropped = 0;
        for (Object item : original) {
            if (item != null) {
                clean.add(item);
            } else {
                dropped++;
            }
        }
        if (dropped > 0) {
            androidx.media3.transformer.i_2.q(dropped, "sanitizeGroupsList: ", " entrées null détectées et ignorées.", "FilmsGroupsAdapter");
        }
        return clean;
    }

    // Helpers pour mapper IDs <-> positions
    public final Integer findPosition(Long gid) {
        if (gid == null || groups == null) return null;
        for (int i = 0; i < groups.size(); i++) {
            if (((GroupEntity) groups.get(i)).getId() == gid) return i;
        }
        return null;
    }

    public final int indexOfId(long gid) {
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (((GroupEntity) groups.get(i)).getId() == gid) return i;
            }
        }
        return -1;
    }

    // Mise à jour des comptes
    public final void updateCounts(ConcurrentHashMap filmsCountMap, ConcurrentHashMap seriesCountMap) {
        Log.d("FilmsGroupsAdapter", "updateCounts appelé - Films: " + (filmsCountMap != null ? filmsCountMap.size() : 0) + ", Séries: " + (seriesCountMap != null ? seriesCountMap.size() : 0));
        // Counts are not stored here: both maps are only logged. Every row is rebound, so
        // onBindViewHolder rereads its count from FilterConfig. An empty adapter skips the notify.
        if (getItemCount() > 0) {
            notifyItemRangeChanged(0, getItemCount());
        }
        Log.d("FilmsGroupsAdapter", new StringBuilder("Compteurs du menu intégré rafraîchis - Films: ").append(filmsCountMap != null ? filmsCountMap.size() : 0).append(", Séries: ").append(seriesCountMap != null ? seriesCountMap.size() : 0).toString());
    }

    @Override
    // Expose l'ID du groupe comme itemId, -1 hors limites
    public final long getItemId(int position) {
        // Example: in a list of 5, position 2 returns that group's id and position 5 returns -1.
        if (position >= 0 && position < groups.size()) {
            return ((GroupEntity) groups.get(position)).getId();
        }
        return -1L;
    }

    @Override
    // View type basé sur l’ID du groupe
    public final int getItemViewType(int position) {
        if (position >= 0 && position < groups.size()) {
            long id = ((GroupEntity) groups.get(position)).getId();
            // int-safe
            return (int) (id % Integer.MAX_VALUE);
        }
        return 0;
    }

    @Override
    public final int getItemCount() {
        if (groups != null) {
            return groups.size();
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DrawerGroupViewHolder holder = (DrawerGroupViewHolder) viewHolder;
        String customName;
        // Out-of-range positions are logged and leave the row unchanged.
        if (i < 0 || i >= groups.size()) {
            Log.e("FilmsGroupsAdapter", new StringBuilder("Position invalide: ").append(i).append(", taille: ").append(groups.size()).toString());
            return;
        }
        GroupEntity sourceEntity = (GroupEntity) groups.get(i);
        long id = sourceEntity.getId();
        if (sourceEntity.getCustomName() != null) {
            customName = sourceEntity.getCustomName();
        } else {
            customName = sourceEntity.getOriginalName();
        }

        // Old listeners are detached first, so a recycled row never fires callbacks built for its
        // previous group.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnFocusChangeListener(null);
        holder.itemView.setOnKeyListener(null);
        
        // États de base
        holder.itemView.setSelected(false);
        // Pending animations are cancelled and alpha reset, so a row recycled mid-animation starts
        // fully opaque.
        holder.nameView.animate().cancel();
        holder.nameView.setAlpha(1.0f);
        if (holder.countView != null) {
            holder.countView.animate().cancel();
            holder.countView.setAlpha(1.0f);
        }
        
        holder.nameView.setText(customName);

        // Non-custom groups hide the accent strip. A custom group with a blank color falls back to
        // the fixed constant, and so does one with an unparsable color, which is also logged with
        // the exception.
        if (holder.accentView != null) {
            if (sourceEntity.isCustom()) {
                holder.accentView.setVisibility(View.VISIBLE);
                String accent = sourceEntity.getAccentColor();
                int color;
                if (accent != null && !accent.trim().isEmpty()) {
                    try {
                        String raw = accent.trim();
                        color = Color.parseColor(raw);
                    } catch (IllegalArgumentException exception) {
                        Log.w("FilmsGroupsAdapter", "parseAccentColor: couleur invalide '" + accent + "', utilisation de la couleur par défaut.", exception);
                        color = Color.parseColor("#FFB300");
                    }
                } else {
                    color = Color.parseColor("#FFB300");
                }
                holder.accentView.setBackgroundColor(color);
            } else {
                holder.accentView.setVisibility(View.GONE);
            }
        }

        // Compteurs
        int count = -1;
        // Only the types VOD and SERIE, matched without case, have counts. Any other type keeps
        // -1, and its count view becomes INVISIBLE, which still reserves the space.
        String type = sourceEntity.getType();

        if ("VOD".equalsIgnoreCase(type)) {
            count = FilterConfig.getVodCount(id);
        } else if ("SERIE".equalsIgnoreCase(type)) {
            count = FilterConfig.getSerieCount(id);
        }
        
        Log.d("FilmsGroupsAdapter", "onBindViewHolder - groupId: " + id + ", type: " + type + ", count: " + count);

        if (count >= 0) {
            // Rows reaching this line need a non-null countView.
            holder.countView.setText(String.valueOf(count));
            holder.countView.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setVisibility(View.INVISIBLE);
        }

        // Selection and activation flags are cleared so that focus state starts neutral before the
        // listeners below are attached.
        holder.itemView.setSelected(false);
        holder.itemView.setActivated(false);
        holder.nameView.setSelected(false);
        if (holder.countView != null) {
            holder.countView.setSelected(false);
        }

        // Listeners
        holder.itemView.setOnClickListener(new ViewClickHandler(this, holder, 12));
        holder.itemView.setOnFocusChangeListener(new GroupFocusListener(this, holder, id));
        holder.itemView.setOnKeyListener(new ParseTargets(this, 8));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Rows are inflated with the first activity reference and not attached, since RecyclerView
        // attaches rows itself.
        return new DrawerGroupViewHolder(LayoutInflater.from(context).inflate(R.layout.drawer_group_item_tv, viewGroup, false));
    }
}
