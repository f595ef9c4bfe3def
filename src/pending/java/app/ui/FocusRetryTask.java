/*
 * Waits for a list row's view holder to be bound before handing it to a callback, by reposting
 * itself on the list view. It looks the target id up in the shared holders map. When the retry
 * budget runs out, it gives focus to the list if the list lacks it and clears the matching pending
 * focus request.
 */
package app.ui;

import java.util.HashMap;

public final class FocusRetryTask implements Runnable {
    public final FocusableListState owner;
    public final long targetId;
    public final ChannelCallback callback;
    /**
     * One-element array so the count survives across reposts of this same instance and stays
     * visible to the code that created it.
     */
    public final int[] attempts;
    public final int focusIndex;

    public FocusRetryTask(FocusableListState state, long targetId, ChannelCallback callback, int[] attempts, int focusIndex) {
        this.owner = state;
        this.targetId = targetId;
        this.callback = callback;
        this.attempts = attempts;
        this.focusIndex = focusIndex;
    }

    @Override
    public final void run() {
        FocusableListState state = this.owner;
        HashMap views = state.holders;
        long targetId = this.targetId;
        SectionGroupViewHolder viewHolder = (SectionGroupViewHolder) views.get(targetId);

        if (viewHolder != null) {
            this.callback.onHolderReady(viewHolder);
            return;
        }

        // Retry every 40 ms, at most 10 times, until the holder is bound
        int[] attempts = this.attempts;
        int count = attempts[0];
        if (count < 10) {
            attempts[0] = count + 1;
            // The same instance is reposted; with the counter starting at 0 the lookup runs 11
            // times over about 400 ms before giving up.
            state.listView.postDelayed(this, 40L);
        } else {
            if (!state.listView.hasFocus()) {
                state.listView.requestFocus();
                // The pending id is cleared only while it still names this target and index, so a
                // newer focus request made meanwhile is left alone.
                if (state.pendingFocusId == targetId && state.pendingFocusIndex == this.focusIndex) {
                    state.pendingFocusId = -1L;
                }
            } else {
                if (state.pendingFocusId == targetId && state.pendingFocusIndex == this.focusIndex) {
                    state.pendingFocusId = -1L;
                }
            }
        }
    }
}
