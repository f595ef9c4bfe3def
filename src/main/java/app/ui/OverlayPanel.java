package app.ui;

import android.view.View;

/** A side panel laid over the live player: visible while its view shows, hidden on request. */
public final class OverlayPanel {
    public final View view;

    public OverlayPanel(View view) {
        this.view = view;
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }
}
