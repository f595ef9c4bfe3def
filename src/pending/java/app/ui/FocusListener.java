/*
 * Reacts to focus on views of a SectionGroupViewHolder. When a view gains focus, it posts a
 * SectionUpdateTask to the holder's itemList, with action 1 for variant 0 and action 2 for any
 * other variant. Losing focus does nothing.
 */
package app.ui;

import android.view.View;

public final class FocusListener implements View.OnFocusChangeListener {
    public final int variant;
    public final SectionGroupViewHolder holder;

    public FocusListener(SectionGroupViewHolder sectionGroupViewHolder, int i) {
        this.variant = i;
        this.holder = sectionGroupViewHolder;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.variant) {
            case 0:
                SectionGroupViewHolder sectionGroupViewHolder = this.holder;
                if (hasFocus) {
                    // post() runs the task later on the UI thread, after the current focus change
                    // has finished, instead of inside this callback.
                    sectionGroupViewHolder.itemList.post(new SectionUpdateTask(sectionGroupViewHolder, 1));
                    return;
                }
                return;
            default:
                SectionGroupViewHolder sectionGroupViewHolder2 = this.holder;
                if (hasFocus) {
                    sectionGroupViewHolder2.itemList.post(new SectionUpdateTask(sectionGroupViewHolder2, 2));
                    return;
                }
                return;
        }
    }
}
