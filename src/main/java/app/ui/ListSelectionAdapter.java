/*
 * Drives two kinds of selectable lists: tab names (kind 0) and avatar images (kind 1). The
 * constructor used decides the kind, and it never changes afterwards. Both kinds keep one
 * selectedPosition and redraw the old and new rows when it changes. The host field is shared: for
 * tabs it holds the attached RecyclerView used to scroll to the selection, and for avatars it
 * holds the Context that Glide loads with, set when a holder is created. owner keeps the listener
 * passed to the constructor.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import adapters.AvatarChoiceViewHolder;
import adapters.AvatarSelectionListener;

import java.util.ArrayList;
import java.util.List;

public final class ListSelectionAdapter extends RecyclerView.Adapter {
    /**
     * 0 means tab names and 1 means avatar drawable ids; every overridden method branches on it.
     */
    public final int kind;
    /**
     * Tabs start with position 0 selected; avatars start at -1, meaning nothing is selected.
     */
    public int selectedPosition;
    public final List items;
    public final Object owner;
    public Object host;

    public ListSelectionAdapter(List<String> list, TabSelectionListener listener) {
        this.kind = 0;
        this.selectedPosition = 0;
        this.items = list;
        // The listener is cast to Fragment, so a listener that is not a Fragment throws
        // ClassCastException here.
        this.owner = (Fragment) listener;
    }

    public void setSelectedPosition(int i) {
        // Out-of-range positions are ignored. Example: moving from 2 to 5 redraws rows 2 and 5,
        // then scrolls to 5 if the list is attached.
        if (i >= 0 && i < this.items.size()) {
            int i2 = this.selectedPosition;
            this.selectedPosition = i;
            notifyItemChanged(i2);
            notifyItemChanged(this.selectedPosition);
            RecyclerView recyclerView = (RecyclerView) this.host;
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(this.selectedPosition);
            }
        }
    }

    public ListSelectionAdapter(ArrayList arrayList, AvatarSelectionListener avatarSelectionListener) {
        this.kind = 1;
        this.selectedPosition = -1;
        // The avatar list is copied, so later changes to the caller's list do not reach the
        // adapter.
        this.items = new ArrayList(arrayList);
        this.owner = avatarSelectionListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        switch (this.kind) {
            case 0:
                super.onAttachedToRecyclerView(recyclerView);
                // Only tab mode keeps the RecyclerView, for use by setSelectedPosition.
                this.host = recyclerView;
                break;
            default:
                super.onAttachedToRecyclerView(recyclerView);
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (this.kind) {
            case 0:
                View tabView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tab_group_management, viewGroup, false);
                TabViewHolder tabViewHolder = new TabViewHolder(tabView);
                tabViewHolder.tabText = (TextView) tabView.findViewById(R.id.tabTextView);
                return tabViewHolder;
            default:
                // Avatar mode stores the parent's Context in host here, before onBindViewHolder
                // reads it for Glide.
                this.host = viewGroup.getContext();
                return new AvatarChoiceViewHolder(this, LayoutInflater.from((Context) this.host).inflate(R.layout.item_avatar, viewGroup, false));
        }
    }

    @Override
    public final int getItemCount() {
        switch (this.kind) {
            case 0:
                return this.items.size();
            default:
                return ((ArrayList) this.items).size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        switch (this.kind) {
            case 0:
                TabViewHolder tabViewHolder = (TabViewHolder) holder;
                tabViewHolder.tabText.setText((CharSequence) this.items.get(i));
                // The selected tab gets the indicator as its foreground and the accent colour; the
                // other tabs lose the foreground, which recycled holders need.
                boolean z = this.selectedPosition == i;
                Context context = tabViewHolder.itemView.getContext();
                if (z) {
                    tabViewHolder.tabText.setForeground(ContextCompat.getDrawable(context, R.drawable.selected_indicator));
                    tabViewHolder.tabText.setTextColor(ContextCompat.getColor(context, R.color.Settings_accent_color));
                } else {
                    tabViewHolder.tabText.setForeground(null);
                    tabViewHolder.tabText.setTextColor(ContextCompat.getColor(context, R.color.Settings_text_secondary));
                }
                // ViewClickHandler mode 18 receives this adapter and holder;
                // FocusAnimationListener mode 7 handles focus changes.
                tabViewHolder.itemView.setOnClickListener(new ViewClickHandler(this, tabViewHolder, 18));
                tabViewHolder.itemView.setOnFocusChangeListener(new FocusAnimationListener(7));
                return;
            default:
                AvatarChoiceViewHolder avatarChoiceViewHolder = (AvatarChoiceViewHolder) holder;
                // Avatar items are drawable resource ids, loaded through Glide with the Context
                // stored in host.
                Integer avatarRes = (Integer) ((ArrayList) this.items).get(i);
                boolean z2 = i == this.selectedPosition;
                RequestBuilder request = Glide.with((Context) avatarChoiceViewHolder.adapter.host).load(avatarRes);
                // Shared circle-crop options, built once and then locked
                ((RequestBuilder) request.apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_placeholder)).into(avatarChoiceViewHolder.avatarView);
                // Activation is set from whether this position is the selected one.
                avatarChoiceViewHolder.view.setActivated(z2);
                return;
        }
    }

    /** An avatar was clicked: it becomes the one selected and the listener hears its position. */
    public void notifyAvatarSelected(int position) {
        int previous = this.selectedPosition;
        this.selectedPosition = position;
        // A previous value of -1 means nothing was selected, so there is no old row to redraw.
        if (previous >= 0) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
        ((AvatarSelectionListener) this.owner).onAvatarSelected(position);
    }
}
