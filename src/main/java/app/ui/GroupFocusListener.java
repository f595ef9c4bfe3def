package app.ui;

import android.view.View;

/** Focus on a films drawer row marks it selected and remembers its group id. */
public final class GroupFocusListener implements View.OnFocusChangeListener {
    public final Object adapter;
    public final Object holder;
    public final long groupId;

    public GroupFocusListener(Object adapter, Object holder, long groupId) {
        this.adapter = adapter;
        this.holder = holder;
        this.groupId = groupId;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        view.setSelected(hasFocus);
        if (hasFocus && adapter instanceof FilmsGroupsAdapter) {
            ((FilmsGroupsAdapter) adapter).selectedGroupId = groupId;
        }
    }
}
