package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * UI-thread actions of the films screen. Kinds 3, 4, 6 (favourites) and 15, 18, 19 (history)
 * follow a change of the all/films/series filter: the special group is read again.
 */
public final class FilmsUiTask implements Runnable {
    public final FilmsActivity activity;
    public final int kind;

    public FilmsUiTask(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
            case 4:
            case 6:
            case 15:
            case 18:
            case 19:
                activity.reloadSpecialGroup();
                return;
            default:
                return;
        }
    }
}
