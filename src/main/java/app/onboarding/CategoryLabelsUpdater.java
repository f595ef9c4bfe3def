/*
 * Runnable that shows or hides the category rows of a layout. The categories header row is always
 * made visible, and the VOD, series and live rows follow the three flags given at construction.
 */
package app.onboarding;

import android.view.View;
import android.widget.FrameLayout;

import com.myapp.wave.R;

public final class CategoryLabelsUpdater implements Runnable {
    public final boolean showSeries;
    public final FrameLayout root;
    public final boolean showLive;
    public final boolean showVod;

    public CategoryLabelsUpdater(FrameLayout frameLayout, boolean showVod, boolean showSeries, boolean showLive) {
        root = frameLayout;
        this.showVod = showVod;
        this.showSeries = showSeries;
        this.showLive = showLive;
    }

    @Override
    public final void run() {
        View view = root;
        View findViewById = view.findViewById(R.id.tvCategoriesLabel);
        // Visibility is set on each label's parent, not on the label, so the whole row appears or
        // collapses; a missing label or a parent that is not a View is skipped.
        if (findViewById != null && (findViewById.getParent() instanceof View)) {
            ((View) findViewById.getParent()).setVisibility(View.VISIBLE);
        }
        // Hidden rows use GONE rather than INVISIBLE, so they take no space in the layout.
        View findViewById2 = view.findViewById(R.id.tvVodLabel);
        if (findViewById2 != null && (findViewById2.getParent() instanceof View)) {
            ((View) findViewById2.getParent()).setVisibility(showVod ? View.VISIBLE : View.GONE);
        }
        View findViewById3 = view.findViewById(R.id.tvSeriesLabel);
        if (findViewById3 != null && (findViewById3.getParent() instanceof View)) {
            ((View) findViewById3.getParent()).setVisibility(showSeries ? View.VISIBLE : View.GONE);
        }
        View findViewById4 = view.findViewById(R.id.tvLiveLabel);
        if (findViewById4 != null && (findViewById4.getParent() instanceof View)) {
            int visibility;
            if (showLive) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            ((View) findViewById4.getParent()).setVisibility(visibility);
        }
    }
}
