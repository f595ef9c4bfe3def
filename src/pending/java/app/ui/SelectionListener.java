/*
 * Scrolls a section view holder to the target item only while the list state's active group and
 * position still match those given at construction. A callback that has gone stale does nothing.
 */
package app.ui;

public final class SelectionListener implements ChannelCallback {
    public final FocusableListState state;
    public final long groupId;
    public final int position;
    public final int target;

    public SelectionListener(FocusableListState focusableListState, long j, int i, int i2) {
        this.state = focusableListState;
        this.groupId = j;
        this.position = i;
        this.target = i2;
    }

    @Override
    public final void onEvent(SectionGroupViewHolder sectionGroupViewHolder) {
        FocusableListState focusableListState = this.state;
        if (focusableListState.activeGroupId == this.groupId && focusableListState.activePosition == this.position) {
            sectionGroupViewHolder.scrollToItem(this.target, this.position);
        }
    }
}
