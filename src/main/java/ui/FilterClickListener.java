package ui;

import android.view.View;
import android.widget.Button;

import com.albevo.wave_iptv.GlobalSearchActivity;

/**
 * A search filter button (0 all, 1 films, 2 series, 3 channels, 4 programmes): selects it and
 * searches the current query again under it.
 */
public final class FilterClickListener implements View.OnClickListener {
    private static final String[] FILTERS = {"all", "movies", "series", "channels", "programs"};

    public final GlobalSearchActivity activity;
    public final FilterSelector selector;
    public final int index;

    public FilterClickListener(GlobalSearchActivity activity, FilterSelector selector, int index) {
        this.activity = activity;
        this.selector = selector;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        selector.accept((Button) view);
        if (FILTERS[index].equals(activity.searchFilter)) {
            return;
        }
        activity.searchFilter = FILTERS[index];
        activity.startSearch(activity.query);
    }
}
