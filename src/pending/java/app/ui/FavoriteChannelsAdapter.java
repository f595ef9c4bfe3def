/*
 * RecyclerView adapter over the channels list owned by a FavoriteChannelsFragment, used to pick
 * and reorder favourite channels. Each row shows the channel name, or its id when the name is
 * null, plus a 1-based position and a marker on the fragment's selectedPosition. toggleSelection
 * selects a row. Choosing the selected row again deselects it, and if moveItem changed the order
 * in the meantime it first calls preloadRange. The fragment's selectedPosition and orderChanged
 * fields form the selection state that this adapter and GroupManagementFragment share.
 */
package app.ui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.SessionManager2;
import app.util.KeyBuilder;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.FavoriteChannelsFragment;
import com.albevo.wave_iptv.GroupManagementFragment;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FavoriteChannelsAdapter extends RecyclerView.Adapter {
    public final FavoriteChannelsFragment fragment;

    public FavoriteChannelsAdapter(FavoriteChannelsFragment favoriteChannelsFragment) {
        super();
        this.fragment = favoriteChannelsFragment;
        // Item ids come from the channel id, so RecyclerView can keep each row's view while rows
        // move.
        setHasStableIds(true);
    }

    public static void moveItem(FavoriteChannelsAdapter favoriteChannelsAdapter, int i, int i2) {
        // Negative, out-of-range or equal positions leave the list unchanged.
        if (i < 0 || i2 < 0) {
            return;
        }
        FavoriteChannelsFragment favoriteChannelsFragment = favoriteChannelsAdapter.fragment;
        ArrayList arrayList = favoriteChannelsFragment.channels;
        if (i >= arrayList.size() || i2 >= arrayList.size() || i == i2) {
            return;
        }
        // The entry is removed, then inserted at the target. Example: moving 1 to 3 in A,B,C,D
        // gives A,C,D,B.
        arrayList.add(i2, (ChaineTVEntity) arrayList.remove(i));
        favoriteChannelsAdapter.notifyItemMoved(i, i2);
        favoriteChannelsFragment.selectedPosition = i2;
        // Marks the order as changed, so deselecting later triggers preloadRange.
        favoriteChannelsFragment.orderChanged = true;
        // Every row between the two positions shows a new number, so the whole span is refreshed;
        // moving 1 to 3 refreshes 3 rows starting at 1.
        favoriteChannelsAdapter.notifyItemRangeChanged(Math.min(i, i2), Math.abs(i - i2) + 1);
        favoriteChannelsAdapter.notifyItemChanged(i2);
        favoriteChannelsFragment.rootView.post(new androidx.media3.exoplayer.audio.b_2(favoriteChannelsAdapter, i2, 5));
    }

    public static void toggleSelection(FavoriteChannelsAdapter favoriteChannelsAdapter, int i) {
        boolean z = false;
        if (i == -1) {
            return;
        }
        FavoriteChannelsFragment favoriteChannelsFragment = favoriteChannelsAdapter.fragment;
        // Choosing the already selected row ends the selection.
        if (favoriteChannelsFragment.selectedPosition == i) {
            if (favoriteChannelsFragment.orderChanged) {
                favoriteChannelsAdapter.preloadRange();
            }
            favoriteChannelsFragment.selectedPosition = -1;
            favoriteChannelsFragment.orderChanged = false;
            favoriteChannelsAdapter.notifyItemChanged(i);
            GroupManagementFragment groupManagementFragment = favoriteChannelsFragment.groupFragment;
            if (groupManagementFragment != null) {
                groupManagementFragment.setSelectionActive(false);
                return;
            }
            return;
        }
        int i2 = favoriteChannelsFragment.selectedPosition;
        favoriteChannelsFragment.selectedPosition = i;
        favoriteChannelsFragment.orderChanged = false;
        // The previously selected row, if any, is redrawn without its marker.
        if (i2 != -1) {
            favoriteChannelsAdapter.notifyItemChanged(i2);
        }
        favoriteChannelsAdapter.notifyItemChanged(i);
        GroupManagementFragment groupManagementFragment2 = favoriteChannelsFragment.groupFragment;
        if (groupManagementFragment2 != null) {
            if (favoriteChannelsFragment.selectedPosition != -1) {
                z = true;
            }
            groupManagementFragment2.setSelectionActive(z);
        }
    }

    public final void preloadRange() {
        FavoriteChannelsFragment favoriteChannelsFragment = this.fragment;
        // The user and playlist ids are read from SessionManager2 here and passed to the
        // background task below.
        long userId = SessionManager2.getInstance(favoriteChannelsFragment.requireContext()).getUserId();
        long playlistId = SessionManager2.getInstance(favoriteChannelsFragment.requireContext()).getPlaylistId();
        // A new single-thread executor runs this one task; shutdown lets that queued task finish
        // while refusing new ones.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new androidx.media3.exoplayer.source.preload.i_2(2, userId, playlistId, this));
        executorService.shutdown();
    }

    @Override
    public final int getItemCount() {
        return this.fragment.channels.size();
    }

    @Override
    public final long getItemId(int i) {
        ArrayList arrayList = this.fragment.channels;
        // Positions out of range get NO_ID instead of throwing.
        return (i < 0 || i >= arrayList.size()) ? RecyclerView.NO_ID : ((ChaineTVEntity) arrayList.get(i)).id;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GroupViewHolder3 groupViewHolder3 = (GroupViewHolder3) viewHolder;
        ChaineTVEntity chaineTVEntity = (ChaineTVEntity) this.fragment.channels.get(i);
        // A channel with a null name is shown by its numeric id.
        String name = chaineTVEntity.name == null ? String.valueOf(chaineTVEntity.id) : chaineTVEntity.name;
        groupViewHolder3.groupName.setText(name);
        groupViewHolder3.itemCount.setVisibility(0);
        // Numbers are 1-based, so row 0 shows 1.
        groupViewHolder3.itemCount.setText(String.valueOf(i + 1));
        FavoriteChannelsFragment favoriteChannelsFragment = groupViewHolder3.owner.fragment;
        boolean z = i == favoriteChannelsFragment.selectedPosition;
        // 0 and 8 are View.VISIBLE and View.GONE; the marker and the selected state follow
        // selectedPosition.
        groupViewHolder3.selectedMarker.setVisibility(z ? 0 : 8);
        groupViewHolder3.itemView.setSelected(z);
        groupViewHolder3.itemView.setOnFocusChangeListener(new ItemFocusAction(groupViewHolder3, 7));
        groupViewHolder3.itemView.setOnClickListener(new com.google.android.material.datepicker.l_2(groupViewHolder3, 4));
        groupViewHolder3.itemView.setOnKeyListener(new ParseTargets(groupViewHolder3, 6));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new GroupViewHolder3(this, KeyBuilder.inflate(viewGroup, R.layout.item_group, viewGroup, false));
    }
}
