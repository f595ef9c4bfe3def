package ui;

import com.albevo.wave_iptv.GlobalSearchActivity;

/** Search screen runnables by kind: 0 the input has faded in, the keyboard opens; 3 a voice search starts. */
public final class SearchUiRunnable implements Runnable {
    public final GlobalSearchActivity activity;
    public final int kind;

    public SearchUiRunnable(GlobalSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        if (kind == 3) {
            activity.requestVoiceSearch();
        } else {
            activity.showKeyboard();
        }
    }
}
