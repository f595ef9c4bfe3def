/*
 * Refreshes the program guide grid, passing null, whenever the playback-state callbacks signal
 * start; the stop callback does nothing.
 */
package app.ui;

import com.albevo.wave_iptv.ProgramGuideGridView;

public final class ProgramGuideListener implements PlaybackStateCallbacks {
    public final ProgramGuideGridView grid;

    public ProgramGuideListener(ProgramGuideGridView grid) {
        this.grid = grid;
    }

    @Override public final void start() {
        String str = ProgramGuideGridView.TAG;
        grid.refresh(null);
    }

    @Override public final void stop() {}
}
