/*
 * RecyclerView adapter with two layouts chosen by the constructor. Kind 0 lists the channel groups
 * held by a GroupListFragment, with stable ids and one selected row. Kind 1 lists timeline labels
 * for the EPG guide at a fixed item width. Selection changes use a SELECTION payload so only the
 * indicator and selected state are rebound. In kind 1 the selectedPosition field carries the
 * width, so the selection methods apply only to kind 0.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EPGGuideActivity;
import com.albevo.wave_iptv.GroupListFragment;

import common.KeyBuilder;

import java.util.ArrayList;
import java.util.List;

public final class GroupAdapter extends RecyclerView.Adapter {
    public final int kind;
    /**
     * GroupListFragment for kind 0, ArrayList of label strings for kind 1; every cast depends on
     * kind.
     */
    public final Object data;
    /**
     * Kind 0: selected row, or -1 for none.
     */
    public int selectedPosition;

    public GroupAdapter(GroupListFragment fragment) {
        this.kind = 0;
        this.data = fragment;
        this.selectedPosition = -1;
        this.setHasStableIds(true);
    }

    public GroupAdapter(ArrayList list, EPGGuideActivity ePGGuideActivity) {
        this.kind = 1;
        this.data = list;
        // For the timeline this field holds the item width (200dp in pixels)
        float mDensity = ePGGuideActivity.getResources().getDisplayMetrics().density;
        // Density 2.0 gives 400 px; the value becomes each timeline item's layout width in the
        // kind 1 bind.
        this.selectedPosition = (int) (200.0f * mDensity);
    }

    /**
     * Rebinds old and new rows with the SELECTION payload; -1 on either side means no row to
     * refresh, so going from -1 to 3 refreshes only row 3.
     */
    public void setSelectedPosition(int position) {
        int previousSelected = this.selectedPosition;
        this.selectedPosition = position;
        SelectionMode payload = SelectionMode.SELECTION;
        if (previousSelected != -1) {
            this.notifyItemChanged(previousSelected, (Object) payload);
        }
        if (this.selectedPosition != -1) {
            this.notifyItemChanged(this.selectedPosition, (Object) payload);
        }
    }

    @Override
    public final int getItemCount() {
        switch (this.kind) {
            case 0:
                return ((GroupListFragment) this.data).groups.size();
            default:
                return ((ArrayList) this.data).size();
        }
    }

    @Override
    public long getItemId(int position) {
        switch (this.kind) {
            case 0:
                // -1 equals RecyclerView.NO_ID, returned for a position outside the group list.
                if (position < 0 || position >= ((GroupListFragment) this.data).groups.size()) {
                    return -1L;
                }
                return ((ChannelGroupItem) ((GroupListFragment) this.data).groups.get(position)).id;
            default:
                // Kind 1 never enables stable ids, so the default id is used.
                return super.getItemId(position);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.kind) {
            case 0:
                GroupViewHolder2 groupViewHolder = (GroupViewHolder2) holder;
                ChannelGroupItem channelGroupItem = (ChannelGroupItem) ((GroupListFragment) this.data).groups.get(position);
                // Full bind sets the texts, the selection look and fresh listeners; listeners are
                // set again on every bind because holders are reused across rows.
                boolean isSelected = (position == this.selectedPosition);
                groupViewHolder.getClass();
                String name = channelGroupItem.name;
                groupViewHolder.nameView.setText(name);
                groupViewHolder.countView.setText(String.valueOf(channelGroupItem.count));
                groupViewHolder.selectionIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                groupViewHolder.itemView.setSelected(isSelected);
                groupViewHolder.itemView.setOnFocusChangeListener(new ItemFocusAction(groupViewHolder, 9));
                groupViewHolder.itemView.setOnClickListener(new com.google.android.material.datepicker.l_2(groupViewHolder, 6));
                groupViewHolder.itemView.setOnLongClickListener(new LongClickHandler(groupViewHolder, 2));
                groupViewHolder.itemView.setOnKeyListener(new ParseTargets(groupViewHolder, 10));
                return;
            default:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                String kf = (String) ((ArrayList) this.data).get(position);
                titleViewHolder.title.setText(kf);
                ViewGroup.LayoutParams layoutParams = titleViewHolder.itemView.getLayoutParams();
                // Width comes from the density-based value computed in the kind 1 constructor.
                layoutParams.width = this.selectedPosition;
                titleViewHolder.itemView.setLayoutParams(layoutParams);
                return;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        switch (this.kind) {
            case 0:
                GroupViewHolder2 groupViewHolder = (GroupViewHolder2) holder;
                // Without the SELECTION payload the default path runs, which falls back to the
                // full bind.
                if (payloads.isEmpty() || !payloads.contains(SelectionMode.SELECTION)) {
                    super.onBindViewHolder(groupViewHolder, position, payloads);
                    return;
                }
                // Partial bind touches only the indicator and selected state, leaving texts and
                // listeners as they were.
                boolean isSelected = (position == this.selectedPosition);
                groupViewHolder.getClass();
                groupViewHolder.selectionIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                groupViewHolder.itemView.setSelected(isSelected);
                return;
            default:
                super.onBindViewHolder(holder, position, payloads);
                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (this.kind) {
            case 0:
                // Kind 0 inflates item_group and gives the holder this adapter; kind 1 inflates
                // item_timeline and looks up its time text view here.
                return new GroupViewHolder2(this, KeyBuilder.inflate(parent, R.layout.item_group, parent, false));
            default:
                TitleViewHolder titleViewHolder = new TitleViewHolder(KeyBuilder.inflate(parent, R.layout.item_timeline, parent, false));
                titleViewHolder.title = (TextView) titleViewHolder.itemView.findViewById(R.id.timeTextView);
                return titleViewHolder;
        }
    }
}
