/*
 * Tells the search grid how many columns each result takes. Rows of view type 2 or 3 fill the
 * whole row using the layout's span count; all others take one column.
 */
package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

import com.albevo.wave_iptv.GlobalSearchActivity;

import ui.SearchGridLayoutManager;

public final class SearchSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final GlobalSearchActivity activity;
    public final SearchGridLayoutManager layoutConfig;

    public SearchSpanSizeLookup(GlobalSearchActivity globalSearchActivity, SearchGridLayoutManager searchLayoutConfig) {
        super();
        this.activity = globalSearchActivity;
        this.layoutConfig = searchLayoutConfig;
    }

    @Override
    public final int getSpanSize(int i) {
        GlobalSearchAdapter globalSearchAdapter = this.activity.resultsAdapter;
        // Until the results adapter exists, every position takes one column.
        if (globalSearchAdapter == null) {
            return 1;
        }
        int itemViewType = globalSearchAdapter.getItemViewType(i);
        // View types 2 and 3 span the whole row
        if (itemViewType != 2 && itemViewType != 3) {
            return 1;
        }
        return this.layoutConfig.getSpanCount();
    }
}
