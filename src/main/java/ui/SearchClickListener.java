package ui;

import android.app.AlertDialog;
import android.view.View;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.myapp.wave.R;

/**
 * Clicks of the search screen by kind: 0 the search trigger shows the input, 1 and 2 the input
 * (or the SearchView) opens the keyboard, 3 starts a voice search, 4 chooses the search mode
 * (title, description, both) and searches again under it.
 */
public final class SearchClickListener implements View.OnClickListener {
    private static final String[] MODES = {"title", "description", "all"};

    public final GlobalSearchActivity activity;
    public final int kind;

    public SearchClickListener(GlobalSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.showSearchInput();
                return;
            case 1:
            case 2:
                activity.showKeyboard();
                return;
            case 3:
                activity.requestVoiceSearch();
                return;
            default:
                String[] labels = {activity.getString(R.string.ui_titre), activity.getString(R.string.ui_description), activity.getString(R.string.ui_titre_desc)};
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.ui_mode_de_recherche)
                        .setSingleChoiceItems(labels, activity.getSearchModeIndex(), (dialog, which) -> {
                            dialog.dismiss();
                            activity.searchMode = MODES[which];
                            activity.updateSearchModeLabel();
                            activity.startSearch(activity.query);
                        })
                        .show();
        }
    }
}
