package app.ui;

import android.view.View;

/** Posted when a detail could not be read: hides the view (a row or container) that shows it. */
public final class HideLayoutRunnable implements Runnable {
    public final View view;
    public final int kind;

    public HideLayoutRunnable(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        view.setVisibility(View.GONE);
    }
}
