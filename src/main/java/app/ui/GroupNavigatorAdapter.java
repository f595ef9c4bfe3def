/*
 * Shows the channel groups in the TV player's group navigator and tracks one highlighted row in
 * selectedPosition, where -1 means none. setSelectedPosition and setSelectedPositionByGroupId
 * change that field, post GroupPositionRunnable work to the main thread for the old and new rows,
 * and then rebind the whole list; bindGroup draws the highlight from the same field and attaches
 * click, focus and key listeners to the row. When a new list is committed, the selected row is
 * scrolled into place through StickyFocusLinearLayoutManager, at once if its holder exists or by
 * posting to the RecyclerView otherwise. recyclerView is set on attach and cleared on detach, when
 * queued mainHandler callbacks are dropped too.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import java.util.List;

/**
 * Adaptateur pour la navigation directe entre groupes de chaînes
 */
public final class GroupNavigatorAdapter extends ListAdapter<GroupEntity, RecyclerView.ViewHolder> {

	/**
	 * Used as the inflation context in onCreateViewHolder.
	 */
	public final VideoPlayerActivity_TV context;
	public final VideoPlayerActivity_TV host;

	/**
	 * Adapter index of the highlighted group, or -1 for none. Submitting a new list does not
	 * change it.
	 */
	public int selectedPosition = -1;
	public RecyclerView recyclerView;
	public Runnable pendingRunnable;
	/**
	 * Callbacks queued on this handler are removed on detach. setSelectedPosition posts through
	 * new Handler instances instead, so its posts are not covered by that removal.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public GroupNavigatorAdapter(VideoPlayerActivity_TV context, DiffCallback diffCallback, VideoPlayerActivity_TV host) {
		super(diffCallback);
        this.context = context;
		this.host = host;
    }
	
	/**
	 * Fait défiler la liste jusqu'à la position sélectionnée
	 */
	@Override
	public final void onCurrentListChanged(List<GroupEntity> previousList, List<GroupEntity> currentList) {
		// Nothing to scroll when no group is selected or the adapter is not attached.
		if (selectedPosition != -1 && recyclerView != null) {
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
			// A row that is not laid out has no holder, so the scroll is deferred by posting it to
			// the RecyclerView's message queue.
			if (holder instanceof GroupViewHolder4) {
				centerViewHolder((GroupViewHolder4) holder);
			} else {
				recyclerView.post(new GroupPositionRunnable(this, selectedPosition, 4));
			}
		}
	}
	
	public final void centerViewHolder(GroupViewHolder4 viewHolder) {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// Scrolling relies on scrollToPositionSticky, so with any other layout manager the call
		// does nothing.
		if (!(layoutManager instanceof StickyFocusLinearLayoutManager)) {
			return;
		}

		int adapterPosition = viewHolder.getBindingAdapterPosition();
		// NO_POSITION means the holder is not bound to a current adapter item, for example while
		// it is being removed.
		if (adapterPosition == RecyclerView.NO_POSITION) {
			return;
		}

		((StickyFocusLinearLayoutManager) layoutManager).scrollToPositionSticky(recyclerView, adapterPosition);
	}
	
	/**
	 * Linear search over the current list; the first group with the id is returned, or null if
	 * none matches.
	 */
	public final GroupEntity findGroupById(long groupId) {
		for (GroupEntity group : getCurrentList()) {
			if (group.getId() == groupId) {
				return group;
			}
		}
		return null;
	}
	
	public final void bindGroup(GroupViewHolder4 holder, int position) {
		GroupEntity group = getItem(position);
		// A non-null custom name takes priority over the original name.
		String name = group.getCustomName() != null ?
			group.getCustomName() : group.getOriginalName();
		Log.d("GroupNavigatorAdapter", "Full Bind: position=" + position + ", group=" + name + ", ID=" + group.getId());
		holder.groupName.setText(name);
		holder.setSelectedState(position == selectedPosition);
		// New listener objects are set on each full bind, replacing those from an earlier bind of
		// a recycled view.
		holder.itemView.setOnClickListener(new ViewClickHandler(this, holder, 19));
		holder.itemView.setOnFocusChangeListener(new GroupFocusListener(this, holder, 4));
		holder.itemView.setOnKeyListener(new GroupKeyListener(this, holder, 7));
	}

/**
 * Met à jour la position sélectionnée
 */
	public final void setSelectedPosition(int position) {
		// Setting the current value again is a no-op, so nothing is posted and no rebind happens.
		if (position == selectedPosition) {
			return;
		}
		// Anything below -1, or at or past the list size, clears the selection instead of moving
		// it; -1 itself is not caught here and goes through the normal path.
		if (position < -1) {
			if (selectedPosition != -1) {
				int old = selectedPosition;
				selectedPosition = -1;
				new Handler(Looper.getMainLooper()).post(new GroupPositionRunnable(this, old, 0));
			}
			return;
		}
		// Example with 10 groups and row 3 selected: setSelectedPosition(10) sets the field to -1
		// and posts an update for row 3 only.
		if (position >= getCurrentList().size()) {
			if (selectedPosition != -1) {
				int old = selectedPosition;
				selectedPosition = -1;
				new Handler(Looper.getMainLooper()).post(new GroupPositionRunnable(this, old, 1));
			}
			return;
		}
		
		// The old row is refreshed only if one was selected; the new row is always posted, even
		// when it is -1.
		int oldPosition = selectedPosition;
		selectedPosition = position;
		
		// Mettre à jour les anciens et nouveaux items
		if (oldPosition != -1) {
			int old = oldPosition;
			new Handler(Looper.getMainLooper()).post(new GroupPositionRunnable(this, old, 2));
		}
		int nv = selectedPosition;
		new Handler(Looper.getMainLooper()).post(new GroupPositionRunnable(this, nv, 3));
		Log.d("GroupNavigatorAdapter", "setSelectedPosition: Nouvelle position = " + position);
		// notifyDataSetChanged rebinds every row in full, on top of the posted per-row updates.
		notifyDataSetChanged();
	}
	
/**
 * Sélectionne un groupe par son ID
 */
	public final void setSelectedPositionByGroupId(long groupId) {
		// The first matching id wins; an id that is not found leaves the selection as it was.
		for (int i = 0; i < getCurrentList().size(); i++) {
			if (getCurrentList().get(i).getId() == groupId) {
				setSelectedPosition(i);
				return;
			}
		}
		Log.w("GroupNavigatorAdapter", "setSelectedPositionByGroupId: Groupe ID " + groupId + " non trouvé dans la liste");
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindGroup((GroupViewHolder4) holder, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		GroupViewHolder4 groupHolder = (GroupViewHolder4) holder;
		// An empty payload list means a full bind; SELECTION_CHANGED only refreshes the highlight
		// and leaves text and listeners alone.
		if (payloads.isEmpty()) {
			bindGroup(groupHolder, position);
		} else if (payloads.contains("SELECTION_CHANGED")) {
			// Mise à jour légère : élément sélectionné/déselectionné
			groupHolder.setSelectedState(position == selectedPosition);
		} else {
			// Other payloads go to the superclass version, which calls the two-argument
			// onBindViewHolder and so performs a full bind.
			super.onBindViewHolder(groupHolder, position, payloads);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context)
			.inflate(R.layout.item_channel_group_navigator, parent, false);

		// groupName is looked up once here and kept on the holder, so binds do not search the view
		// tree.
		GroupViewHolder4 holder = new GroupViewHolder4(view);

		// Configurer le texte pour le défilement horizontal quand nécessaire
		TextView groupName = view.findViewById(R.id.group_name);
		holder.groupName = groupName;

		// Activer le défilement horizontal
		groupName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Marquee ellipsizing together with single-line, horizontally scrolling text lets a long
		// group name scroll instead of wrapping.
		groupName.setHorizontallyScrolling(true);
		groupName.setSingleLine(true);

		return holder;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// The field is cleared only if it refers to the RecyclerView being detached.
		if (this.recyclerView == recyclerView) {
			this.recyclerView = null;
		}
		if (pendingRunnable != null) {
			mainHandler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
		// Removes every callback and message still queued on mainHandler.
		mainHandler.removeCallbacksAndMessages(null);
	}
	
}
