/*
 * Lists the channels of one group in a RecyclerView navigator and keeps one selected row
 * highlighted and scrolled into view. setSelectedPosition stores the new index, posts
 * SelectionNotifier runnables for the old and new rows, then calls scrollToPosition. The
 * RecyclerView reference is held only between attach and detach, and the scroll helpers do nothing
 * while it is null. Partial binds carrying SELECTION_CHANGED refresh just the highlight, so moving
 * the selection does not reload names or logos.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import java.util.List;

public final class ChannelNavigatorAdapter extends ListAdapter<ChaineTVEntity, RecyclerView.ViewHolder> {
    public final VideoPlayerActivity_TV activity;
    public final VideoPlayerActivity_TV player;
    public RecyclerView recyclerView;
    /**
     * Index of the highlighted row; -1, the value of RecyclerView.NO_POSITION, means none.
     */
    public int selectedPosition = -1;
    public long selectedId = -1L;
    /** The group whose channels are listed; -1 while none is loaded. */
    public long groupId = -1L;

    /**
     * Main-thread handler whose pending callbacks are dropped on detach; setSelectedPosition posts
     * through its own new Handler instances, which that cleanup does not reach.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable clearSelectionRunnable;


    public ChannelNavigatorAdapter(@NonNull VideoPlayerActivity_TV activity,
                                   @NonNull DiffCallback diffCallback,
                                   @NonNull VideoPlayerActivity_TV player) {
        super(diffCallback);
        this.activity = activity;
        this.player = player;
    }

    /**
     * After each new list is committed the stored index is scrolled to again; the index is kept as
     * a number, not looked up by channel, so it may now point at a different channel.
     */
    @Override
    public void onCurrentListChanged(@NonNull List<ChaineTVEntity> previousList, @NonNull List<ChaineTVEntity> currentList) {
        if (selectedPosition != -1) {
            scrollToPosition(selectedPosition);
        }
    }
    
    /**
     * Returns null instead of throwing for an index outside 0 to size minus one, e.g. -1 or size.
     */
    public ChaineTVEntity getChannel(int position) {
        if (position >= 0 && position < getCurrentList().size()) {
            return getItem(position);
        }
        return null;
    }

    /**
     * A holder already laid out at the position is scrolled to at once; otherwise a
     * SelectionNotifier is posted to the RecyclerView so it runs after the current message.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null && position != RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder instanceof ChannelViewHolder2) {
                scrollToViewHolder((ChannelViewHolder2) viewHolder);
            } else {
                recyclerView.post(new SelectionNotifier(this, position, 0));
            }
        }
    }

    /**
     * Scrolls only under StickyFocusLinearLayoutManager and only for a holder that has a binding
     * position; another layout manager, or a holder being removed, makes the call a no-op.
     */
    public void scrollToViewHolder(ChannelViewHolder2 holder) {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof StickyFocusLinearLayoutManager)) {
            return;
        }

        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        StickyFocusLinearLayoutManager stickyLayoutManager = (StickyFocusLinearLayoutManager) layoutManager;
        stickyLayoutManager.scrollToPositionSticky(recyclerView, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.item_channel_tv_navigator, parent, false);

        ChannelViewHolder2 holder = new ChannelViewHolder2(itemView);
        holder.logo = itemView.findViewById(R.id.channel_logo);
        holder.name = itemView.findViewById(R.id.channel_name);
        holder.timeshiftIcon = itemView.findViewById(R.id.timeshift_icon);

        // A marquee needs a single line with horizontal scrolling enabled, so these three settings
        // go together.
        holder.name.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        holder.name.setHorizontallyScrolling(true);
        holder.name.setSingleLine(true);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindChannel((ChannelViewHolder2) holder, position);
    }

    /**
     * An empty payload list means a full bind; SELECTION_CHANGED only toggles the highlight; any
     * other payload goes to the base adapter, which does a full bind through the two-argument
     * method.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        ChannelViewHolder2 channelHolder = (ChannelViewHolder2) holder;
        if (payloads.isEmpty()) {
            bindChannel(channelHolder, position);
        } else {

            if (payloads.contains("SELECTION_CHANGED")) {

                channelHolder.setSelectedState(position == selectedPosition);
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }

    public void bindChannel(ChannelViewHolder2 holder, int position) {
        ChaineTVEntity channel = getItem(position);
        holder.getClass();

        String channelName = channel.getNom();
        holder.name.setText(channelName);

        if (holder.timeshiftIcon != null) {
            // tvArchive above 0 shows the timeshift icon; 0 or a negative value hides it with
            // GONE.
            boolean hasTimeshift = channel.tvArchive > 0;
            holder.timeshiftIcon.setVisibility(hasTimeshift ? View.VISIBLE : View.GONE);
        }

        boolean isSelected = (position == selectedPosition);
        holder.setSelectedState(isSelected);

        // ic_channels is shown while the logo loads and stays if the load fails.
        Glide.with(activity).load(channel.logoUrl)
                .placeholder(R.drawable.ic_channels).error(R.drawable.ic_channels).into(holder.logo);

        // Listeners are set again on every bind because holders are recycled and each listener is
        // built around the holder it serves.
        holder.itemView.setOnClickListener(new ViewClickListener(this, holder, 3));

        holder.itemView.setOnFocusChangeListener(new ChannelFocusListener(this, holder, 0));

        holder.itemView.setOnKeyListener(new ChannelKeyListener(this, holder, 0));
    }

    /**
     * The same index does nothing, and an index below -1 or at or past the list size clears the
     * selection; otherwise the old and new rows are posted and the view scrolls. Moving from 2 to
     * 5 in a 10-item list posts mode 3 for row 2 and mode 4 for row 5, then scrolls to 5. Passing
     * -1 from 3 takes this normal path too: it posts mode 3 for row 3 and mode 4 for -1, with no
     * scroll.
     */
    public void setSelectedPosition(int newPosition) {
        if (newPosition == this.selectedPosition || newPosition < -1) {
            if (newPosition < -1 && this.selectedPosition != RecyclerView.NO_POSITION) {
                int oldPosition = this.selectedPosition;
                this.selectedPosition = RecyclerView.NO_POSITION;
                // SelectionNotifier runnables are posted to the main looper, so they run after
                // this call returns rather than inside it.
                new Handler(Looper.getMainLooper()).post(new SelectionNotifier(this, oldPosition, 1));
            }
            return;
        }
        if (newPosition >= getCurrentList().size()) {
            if (this.selectedPosition != RecyclerView.NO_POSITION) {
                 int oldPosition = this.selectedPosition;
                 this.selectedPosition = RecyclerView.NO_POSITION;
                 new Handler(Looper.getMainLooper()).post(new SelectionNotifier(this, oldPosition, 2));
            }
            return;
        }

        int oldPosition = this.selectedPosition;
        this.selectedPosition = newPosition;

        if (oldPosition != RecyclerView.NO_POSITION) {
            new Handler(Looper.getMainLooper()).post(new SelectionNotifier(this, oldPosition, 3));
        }
        new Handler(Looper.getMainLooper()).post(new SelectionNotifier(this, this.selectedPosition, 4));
        android.util.Log.d("ChannelNavigatorAdapter", "setSelectedPosition: Nouvelle position = " + newPosition);
        if (this.selectedPosition != RecyclerView.NO_POSITION) {
            scrollToPosition(this.selectedPosition);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Only the view this adapter last attached to is forgotten, so detaching from another
        // RecyclerView keeps the current reference.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }

        // Nettoyage des handlers
        if (clearSelectionRunnable != null) {
            handler.removeCallbacks(clearSelectionRunnable);
            clearSelectionRunnable = null;
        }
        handler.removeCallbacksAndMessages(null);
    }
}
