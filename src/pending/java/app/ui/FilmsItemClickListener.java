/*
 * Opens the clicked item of a FilmsRow in FilmsActivity, reached through the click target of the
 * row's host.
 */
package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

public final class FilmsItemClickListener implements OnRowItemClickListener, OnRowListener {
    public final FilmsRow row;

    public FilmsItemClickListener(FilmsRow row) {
        this.row = row;
    }

    public FilmsItemClickListener(FilmsRow row, RowOptions options) {
        this.row = row;
    }

    @Override
    public void onItemClicked(int position) {
        FilmsRow filmsRow = this.row;
        Object item = filmsRow.items.getItem(position);
        // Positions with no item are ignored.
        if (item != null) {
            ClickTarget clickTarget = filmsRow.host.clickTarget;
            ((FilmsActivity) clickTarget.owner).openItem(item);
        }
    }
}
