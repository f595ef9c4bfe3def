package app.diagnostics;

import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * The diagnostics dialog's scroll buttons: kind 0 scrolls the report one page up, kind 1 one page
 * down.
 */
public final class ScrollClickListener implements View.OnClickListener {
    public final ImageLoader collector;
    public final NestedScrollView scrollView;
    public final int kind;

    public ScrollClickListener(ImageLoader collector, NestedScrollView scrollView, int kind) {
        this.collector = collector;
        this.scrollView = scrollView;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (scrollView != null) {
            scrollView.pageScroll(kind == 0 ? View.FOCUS_UP : View.FOCUS_DOWN);
        }
    }
}
