/*
 * Binds one section group as a header, with name and count text, above a nested item list. It
 * drives focus and scrolling inside that list and across neighbouring groups of the outer list
 * held by FocusableListState. Focus requests retry after 80 ms while the target view is
 * unavailable. scheduleSelection keeps at most one delayed ScrollRunnable as a 1200 ms fallback,
 * and clearPendingScroll cancels it. focusedPosition is the shared cursor: scrollToItem and
 * focusFirstFocusable update it, copy it onto selectedGroup and refresh the count text, and
 * restoreScrollPosition scrolls back to it.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.l0;
import com.albevo.wave_iptv.utils.recyclerview.TopSnappingSmoothScroller;

import app.update.EpgProgressHandler;

import com.myapp.wave.R;
import com.albevo.wave_iptv.utils.StickyLinearLayoutManager;
import com.albevo.wave_iptv.utils.recyclerview.TopSnappingLinearLayoutManager;

import java.util.Collections;

public final class SectionGroupViewHolder extends RecyclerView.ViewHolder {

    public static final int DEFAULT_INDEX = 0;

    public final TextView nameView;
    public final TextView countView;
    public SectionItemAdapter sectionData;
    public SectionItemListener itemListener;
    public SourceKey selectedGroup;

    public final RecyclerView itemList;
    public final StickyLinearLayoutManager layoutManager;
    public final ChildAttachListener attachListener;

    public final FocusableListState adapter;

    public long pendingId = -1L;
    public int focusedPosition = DEFAULT_INDEX;
    public boolean focusPending = false;
    public int lastRequestedPosition = -1;
    /**
     * pendingChildPosition and pendingGroupPosition record the target of an armed fallback;
     * clearPendingScroll resets both to -1.
     */
    public int pendingChildPosition = -1;
    public int pendingGroupPosition = -1;
    /**
     * This is the item index to focus when focus moves into a group; -1 makes moveFocusByOffset
     * use the group's saved position instead.
     */
    public int requestedItemIndex = DEFAULT_INDEX;
    public ScrollRunnable pendingScroll;
    public long lastEventTime = 0L;
    public long lastMoveTime = 0L;
    public int eventCount = 0;
    public int moveCount = 0;

    public SectionGroupViewHolder(FocusableListState adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        this.nameView = itemView.findViewById(R.id.tvSectionGroupName);
        this.countView = itemView.findViewById(R.id.tvSectionGroupCount);
        this.itemList = itemView.findViewById(R.id.rvSectionItems);

        itemView.getContext();
        this.layoutManager = new StickyLinearLayoutManager();
        // Both values are clamped before they are assigned: 0.5 stays 0.5 inside [0, 1], and the
        // hysteresis clamp of 0 yields 0.
        layoutManager.triggerRatio = Math.max(0.0F, Math.min(1.0F, 0.5F));
        layoutManager.hysteresis = Math.max(0, 0);

        itemList.setLayoutManager(layoutManager);
        itemList.setHasFixedSize(true);
        // With FOCUS_AFTER_DESCENDANTS, recyclerView.requestFocus() first offers focus to the
        // children and keeps it only if none accepts, which the fallback paths depend on.
        itemList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        itemList.setFocusable(true);
        itemList.setFocusableInTouchMode(false);
        itemList.setLayoutAnimation(null);
        itemList.setItemAnimator(null);
        itemList.setClipToPadding(false);
        itemList.setClipChildren(false);

        itemList.setOnFocusChangeListener(new FocusListener(this, 0));

        attachListener = new ChildAttachListener(this, 0);
        itemList.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Tries to focus the view at itemIndex. An attempt of -1 means focus only; any other value is
     * dispatched as the selection once focus lands or the retries give up. localeCode is compared
     * against 12 as the retry limit.
     */
    public final void requestFocusAt(int itemIndex, int attempt, final int localeCode) {
        View targetView = null;

        RecyclerView recyclerView = this.itemList;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();

        // Falls back to this holder's own StickyLinearLayoutManager when the list reports none.
        if (manager == null) {
            manager = this.layoutManager;
            if (manager != null) {
                manager = this.layoutManager;
            }
        }

        if (manager != null) {
            targetView = manager.s(itemIndex);
        }

        boolean success = (targetView != null);
        FocusableListState adapter = this.adapter;

        if (success) {
            targetView.requestFocus();

            int pending = this.lastRequestedPosition;
            // Only an absent or matching outstanding request is cleared, so focusing an older
            // index leaves a newer request marked as pending.
            if (pending == -1 || pending == itemIndex) {
                this.focusPending = false;
                this.lastRequestedPosition = -1;
            }

            // When focus succeeds directly, the 1200 ms fallback is cancelled before dispatching,
            // so the delayed runnable cannot fire afterwards.
            if (attempt != -1) {
                clearPendingScroll();
                FocusableListState.dispatchSelection(adapter, pendingId, attempt);
            }
            return;
        }

        if (attempt != -1) {
            // stop retrying after 12 attempts
            if (localeCode >= 12) {
                // On giving up, the delayed fallback is cancelled and the selection is dispatched
                // now so the caller is not left waiting. Focus then goes to the first focusable
                // child, or to the list itself if there is none.
                clearPendingScroll();
                FocusableListState.dispatchSelection(adapter, pendingId, attempt);
                this.focusPending = false;
                if (!focusFirstFocusable()) {
                    recyclerView.requestFocus();
                }
                return;
            }
            // Before the 80 ms retry, the target is recorded and the 1200 ms fallback is armed, so
            // a slow layout still ends in a scheduled action.
            pendingGroupPosition = itemIndex;
            pendingChildPosition = attempt;
            scheduleSelection(attempt);
            recyclerView.postDelayed(new DelayedFocusTask(this, itemIndex, attempt, localeCode, 0), 80L);
        } else if (localeCode < 12) {
            recyclerView.postDelayed(new DelayedFocusTask(this, itemIndex, attempt, localeCode, 1), 80L);
        } else {
            this.focusPending = false;
            if (!focusFirstFocusable()) {
                recyclerView.requestFocus();
            }
        }
    }

    public final void clearPendingScroll() {
        pendingChildPosition = -1;
        pendingGroupPosition = -1;
        if (pendingScroll != null) {
            itemList.removeCallbacks(pendingScroll);
            pendingScroll = null;
        }
    }

    /**
     * Returns whether any view took focus. It first tries the view obtained for focusedPosition,
     * if that view is focusable. Otherwise it takes the first focusable attached child in child
     * order. It returns false when no attached child is focusable, and callers then focus the list
     * itself.
     */
    public final boolean focusFirstFocusable() {
        RecyclerView rv = itemList;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        View preferred = null;

        if (lm != null) {
            preferred = lm.s(focusedPosition);
            if (preferred != null && preferred.isFocusable()) {
                preferred.requestFocus();
                return true;
            }
        }

        int count = rv.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = rv.getChildAt(i);
            if (child == null || !child.isFocusable()) {
                continue;
            }
            int pos = RecyclerView.L(child);
            // A child whose position is -1 still receives focus, but focusedPosition, the group
            // and the count text are left unchanged.
            if (pos != -1) {
                focusedPosition = pos;
                SourceKey group = selectedGroup;
                if (group != null) {
                    group.setFocusedPosition(pos);
                }
                updateCountText(pos);
            }
            child.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to itemPosition, clamped into the loaded items, and scrolls there. A
     * focusAttempt other than -1 is the selection to dispatch once focus settles.
     */
    public final void scrollToItem(final int itemPosition, final int focusAttempt) {
        if (sectionData == null) {
            if (focusAttempt != -1) {
                FocusableListState.dispatchSelection(adapter, pendingId, focusAttempt);
            }
            return;
        }

        int size = sectionData.items.size();
        final RecyclerView recyclerView = itemList;

        if (size == 0) {
            SourceKey group = selectedGroup;
            // An empty group that can grow asks the loader for more unless a load is already
            // running, and arms the 1200 ms fallback for the requested selection.
            if (group != null && group.hasMore) {
                if (!group.loading) {
                    adapter.loader.loadMore(group);
                }
                if (focusAttempt != -1) {
                    pendingGroupPosition = itemPosition;
                    pendingChildPosition = focusAttempt;
                    scheduleSelection(focusAttempt);
                }
            } else {
                if (focusAttempt != -1) {
                    clearPendingScroll();
                    FocusableListState.dispatchSelection(adapter, pendingId, focusAttempt);
                }
                recyclerView.requestFocus();
            }
        } else {

            int limit = size - 1;
            // For example, with 5 loaded items a request for 9 becomes 4, and a request for -3
            // becomes 0.
            int target = Math.max(0, Math.min(itemPosition, limit));

            focusedPosition = target;

            SourceKey group = selectedGroup;
            if (group != null) {
                group.setFocusedPosition(target);
            }
            updateCountText(target);

            recyclerView.w0();

            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

            if (lm != null && lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                int first = llm.f1();
                int last  = llm.g1();
                // Scrolling happens only when target falls outside [first, last]; an index already
                // inside that range keeps the current scroll offset.
                boolean offScreen = (target < first || target > last);

                if (offScreen) {
                    if (lm instanceof StickyLinearLayoutManager) {
                        ((StickyLinearLayoutManager) lm).scrollToPositionSticky(recyclerView, target);
                    } else {
                        llm.H0(target);
                    }
                }
            }

            if (focusAttempt != -1) {
                pendingGroupPosition = target;
                pendingChildPosition = focusAttempt;
                scheduleSelection(focusAttempt);
            } else {
                clearPendingScroll();
            }

            // Focus is posted rather than requested now, so it runs after this call returns and
            // after any work already queued on the list.
            recyclerView.post(new PositionFocusTask(this, target, focusAttempt, 1));
        }
    }

    /**
     * Moves focus from this group to the group direction rows away in the outer list. Returns true
     * when the key is consumed, which includes while another group switch is pending or when the
     * target lies past either end. Returns false when the holder is unbound, has no parent list,
     * or the target group is empty.
     */
    public final boolean moveFocusByOffset(int direction) {
        FocusableListState adapter = this.adapter;

        boolean isSelecting = (adapter.pendingGroupId != -1L);
        if (isSelecting) {
            return true;
        }

        int pos = getBindingAdapterPosition();
        if (pos == -1) {
            return false;
        }

        int targetPos = pos + direction;
        // Out-of-range moves are consumed so focus stays put; for example, direction -1 from
        // position 0 gives -1 and returns true.
        if (targetPos < 0 || targetPos >= adapter.groups.size()) {
            return true;
        }

        ViewParent parent = this.itemView.getParent();
        while (parent != null && !(parent instanceof RecyclerView)) {
            parent = parent.getParent();
        }

        final RecyclerView parentRv = (parent instanceof RecyclerView) ? (RecyclerView) parent : null;
        if (parentRv == null) {
            return false;
        }

        // Mettre à jour l'ancien groupe
        SourceKey oldGroup = this.selectedGroup;
        if (oldGroup != null) {
            oldGroup.setFocusedPosition(this.focusedPosition);
        }

        SourceKey newGroup = (SourceKey) adapter.groups.get(targetPos);
        // An empty target group cannot take focus yet: a load starts if more items exist and none
        // is running, and false reports the move as unhandled.
        if (Collections.unmodifiableList(newGroup.items).isEmpty()) {
            boolean canFocusEmpty = (newGroup.hasMore && !newGroup.loading);
            if (canFocusEmpty) {
                adapter.loader.loadMore(newGroup);
            }
            return false;
        }

        parentRv.w0();

        RecyclerView hostView = adapter.hostList;
        TopSnappingLinearLayoutManager topSnapLm = null;
        if (hostView != null) {
            RecyclerView.LayoutManager lm = hostView.getLayoutManager();
            if (lm instanceof TopSnappingLinearLayoutManager) {
                topSnapLm = (TopSnappingLinearLayoutManager) lm;
            }
        }

        RecyclerView.LayoutManager parentLm = parentRv.getLayoutManager();
        // A top-snapping host gets a smooth scroll aimed at targetPos, followed by a posted
        // runnable given the same manager, list and position; other managers use their own direct
        // call with targetPos.
        if (topSnapLm != null) {
            l0 scroller = new TopSnappingSmoothScroller(topSnapLm, parentRv.getContext(), 1);
            scroller.a = targetPos;
            topSnapLm.S0(scroller);
            final int finalTargetPos = targetPos;
            parentRv.post(new androidx.activity.o_2(topSnapLm, parentRv, finalTargetPos, 19));
        } else if (parentLm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) parentLm).H0(targetPos);
        } else {
            parentRv.o0(targetPos);
        }

        int itemIdx = this.requestedItemIndex;
        int focusIndex = DEFAULT_INDEX;

        // The focus index comes from requestedItemIndex when it is not -1, otherwise from the
        // saved position floored at 0, otherwise 0; both non-zero cases go through
        // resolveFocusIndex.
        if (!Collections.unmodifiableList(newGroup.items).isEmpty()) {
            if (itemIdx != -1) {
                focusIndex = FocusableListState.resolveFocusIndex(newGroup, itemIdx);
            } else if (newGroup.hasSavedPosition) {
                focusIndex = FocusableListState.resolveFocusIndex(newGroup, Math.max(0, newGroup.savedPosition));
            }
        }

        // Setting pendingGroupId makes further moves return true at the top until it is reset to
        // -1. The incremented requestCounter gives this move its own code, which is passed to both
        // the focus task and the retry runnable.
        adapter.pendingGroupId = newGroup.id;
        int reqCode = ++adapter.requestCounter;

        // Lancer la logique de request focus retardée
        EpgProgressHandler task = new EpgProgressHandler(this, newGroup, reqCode, focusIndex);
        View hostContent = adapter.hostList;
        if (hostContent != null) {
            hostContent.post(new FocusRetryTask(adapter, adapter.pendingGroupId, task, new int[]{DEFAULT_INDEX}, reqCode));
        }

        return true;
    }

    /**
     * Re-scrolls the nested list to the cursor. An empty list goes to 0 with sticky scrolling.
     * Otherwise focusedPosition is clamped into range, so 7 with 3 items becomes 2, and a
     * ScrollRunnable is posted with it.
     */
    public final void restoreScrollPosition() {
        if (sectionData == null || layoutManager == null) {
            return;
        }

        final RecyclerView recyclerView = itemList;
        int size = sectionData.items.size();

        if (size == 0) {
            StickyLinearLayoutManager lm = layoutManager;
            lm.scrollToPositionSticky(recyclerView, 0);
            return;
        }

        int target = focusedPosition;
        final int finalIndex = Math.max(0, Math.min(target, size - 1));
        recyclerView.post(new ScrollRunnable(this, finalIndex, 1));
    }

    /**
     * Keeps at most one fallback: any earlier ScrollRunnable is removed, then the new one is
     * posted 1200 ms out and stored so clearPendingScroll can cancel it.
     */
    public final void scheduleSelection(int position) {
        final RecyclerView recyclerView = this.itemList;
        ScrollRunnable pending = this.pendingScroll;

        if (pending != null) {
            recyclerView.removeCallbacks(pending);
        }

        final ScrollRunnable scroller = new ScrollRunnable(this, position, 0);
        this.pendingScroll = scroller;
        recyclerView.postDelayed(scroller, 1200L);
    }

    /**
     * Formats the 1-based position and a total into grouped_section_count. The total is the
     * group's totalCount when positive, otherwise its item count, and never drops below the loaded
     * count. For example, 20 loaded with totalCount 150 at position 4 shows 5 and 150.
     */
    public final void updateCountText(int currentPosition) {
        TextView countView = this.countView;
        if (countView == null) {
            return;
        }

        SectionItemAdapter data = this.sectionData;
        int loadedCount = 0;
        if (data != null) {
            loadedCount = data.items.size();
        } else {
            SourceKey group = this.selectedGroup;
            if (group != null) {
                loadedCount = group.items.size();
            }
        }

        SourceKey group = this.selectedGroup;
        int totalCount = 0;
        if (group != null) {

            int t = group.totalCount;
            totalCount = (t > 0) ? t : group.items.size();
        }

        if (totalCount <= 0) {
            totalCount = Math.max(totalCount, loadedCount);
        }

        int shownPosition = 0;
        if (loadedCount > 0) {

            // The shown position is capped at the total: with 20 items and no larger total,
            // position 30 shows 20, and with nothing loaded it stays 0.
            int displayTotal = Math.max(totalCount, 1);
            shownPosition = Math.min(
                    Math.max(currentPosition, 0) + 1,
                    displayTotal
            );
        }

        totalCount = Math.max(totalCount, loadedCount);
        if (totalCount == 0 && shownPosition > 0) {
            totalCount = shownPosition;
        }

        FocusableListState adapter = this.adapter;
        Object[] args = new Object[]{
                Integer.valueOf(shownPosition),
                Integer.valueOf(totalCount)
        };
        String text = adapter.context.getString(R.string.grouped_section_count, args);
        countView.setText(text);
    }
}
