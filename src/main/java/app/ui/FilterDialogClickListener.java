/*
 * Handles the buttons of the FilmsActivity dialogs, with switching_field choosing the action.
 * Cases 0 and 1 dismiss the dialog, show a toast and run a ClearListTask on a new single-thread
 * executor. Cases 2 to 4 set the history filter to "all", "films" or "series", and the remaining
 * cases set the favourites filter the same way. Each filter case dismisses the dialog and posts a
 * FilmsUiTask to the UI thread only when the value actually changed.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmsActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FilterDialogClickListener implements View.OnClickListener {
    /**
     * 0 clears history and 1 clears favourites; 2 to 4 pick the history filter; 5, 6 and any other
     * value pick the favourites filter.
     */
    public final int switching_field;
    public final FilmsActivity activity;
    public final AlertDialog dialog;

    public FilterDialogClickListener(FilmsActivity filmsActivity, AlertDialog alertDialog, int i) {
        this.switching_field = i;
        this.activity = filmsActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        FilmsActivity filmsActivity = this.activity;
        ExecutorService executorService;
        switch (this.switching_field) {
            case 0:
                this.dialog.dismiss();
                Toast.makeText(filmsActivity, filmsActivity.getString(R.string.toast_removing_history), Toast.LENGTH_SHORT).show();
                // The executor is also handed to ClearListTask (mode 1 here, mode 0 for
                // favourites), so the task holds the executor it runs on.
                executorService = Executors.newSingleThreadExecutor();
                CompletableFuture.runAsync(new ClearListTask(filmsActivity, executorService, 1), executorService);
                return;
            case 1:
                this.dialog.dismiss();
                Toast.makeText(filmsActivity, filmsActivity.getString(R.string.toast_removing_favorites), Toast.LENGTH_SHORT).show();
                executorService = Executors.newSingleThreadExecutor();
                CompletableFuture.runAsync(new ClearListTask(filmsActivity, executorService, 0), executorService);
                return;
            case 2: {
                // The old value is read before it is overwritten so the two can be compared.
                // Example: going from "films" to "all" posts FilmsUiTask 18, while "all" to "all"
                // only dismisses the dialog.
                String str = filmsActivity.lastHistoryVodSeriesFilterBehavior;
                filmsActivity.lastHistoryVodSeriesFilterBehavior = "all";
                this.dialog.dismiss();
                if (str.equals("all")) {
                    return;
                }
                filmsActivity.runOnUiThread(new FilmsUiTask(filmsActivity, 18));
                return;
            }
            case 3: {
                String str = filmsActivity.lastHistoryVodSeriesFilterBehavior;
                filmsActivity.lastHistoryVodSeriesFilterBehavior = "films";
                this.dialog.dismiss();
                if (str.equals("films")) {
                    return;
                }
                filmsActivity.runOnUiThread(new FilmsUiTask(filmsActivity, 19));
                return;
            }
            case 4: {
                String str = filmsActivity.lastHistoryVodSeriesFilterBehavior;
                filmsActivity.lastHistoryVodSeriesFilterBehavior = "series";
                this.dialog.dismiss();
                if (str.equals("series")) {
                    return;
                }
                filmsActivity.runOnUiThread(new FilmsUiTask(filmsActivity, 15));
                return;
            }
            case 5: {
                // Same pattern for the favourites filter, posting FilmsUiTask 3, 4 or 6 for all,
                // films and series.
                String str = filmsActivity.lastFavoritesVodSeriesFilterBehavior;
                filmsActivity.lastFavoritesVodSeriesFilterBehavior = "all";
                this.dialog.dismiss();
                if (str.equals("all")) {
                    return;
                }
                filmsActivity.runOnUiThread(new FilmsUiTask(filmsActivity, 3));
                return;
            }
            case 6: {
                String str = filmsActivity.lastFavoritesVodSeriesFilterBehavior;
                filmsActivity.lastFavoritesVodSeriesFilterBehavior = "films";
                this.dialog.dismiss();
                if (str.equals("films")) {
                    return;
                }
                filmsActivity.runOnUiThread(new FilmsUiTask(filmsActivity, 4));
                return;
            }
            default: {
                String str = filmsActivity.lastFavoritesVodSeriesFilterBehavior;
                filmsActivity.lastFavoritesVodSeriesFilterBehavior = "series";
                this.dialog.dismiss();
                if (str.equals("series")) {
                    return;
                }
                filmsActivity.runOnUiThread(new FilmsUiTask(filmsActivity, 6));
                return;
            }
        }
    }
}
